/*
 * Stand-in for Sceneform's vector (stubs/android; Sceneform, a renderer, is not served here): the
 * members the app calls.
 */
package com.google.ar.sceneform.math;

public class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vector3 right() {
		return new Vector3(1, 0, 0);
	}

	public static Vector3 up() {
		return new Vector3(0, 1, 0);
	}

	public Vector3 normalized() {
		float length = (float)Math.sqrt(x * x + y * y + z * z);
		return length == 0 ? new Vector3() : new Vector3(x / length, y / length, z / length);
	}

	@Override public String toString() {
		return "[x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
