/*
 * Stand-in for Sceneform's rotation (stubs/android; Sceneform, a renderer, is not served here): the
 * members the app calls.
 */
package com.google.ar.sceneform.math;

public class Quaternion {
	public float x, y, z, w = 1;

	public Quaternion() {
	}

	public void set(Quaternion q) {
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}

	/** The rotation by degrees about axis. */
	public static Quaternion axisAngle(Vector3 axis, float degrees) {
		Vector3 n = axis.normalized();
		double half = Math.toRadians(degrees) / 2;
		float s = (float)Math.sin(half);
		Quaternion q = new Quaternion();
		q.x = n.x * s;
		q.y = n.y * s;
		q.z = n.z * s;
		q.w = (float)Math.cos(half);
		return q;
	}

	/** The rotation b, then a. */
	public static Quaternion multiply(Quaternion a, Quaternion b) {
		Quaternion q = new Quaternion();
		q.x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
		q.y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
		q.z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
		q.w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
		return q;
	}

	@Override public String toString() {
		return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
	}
}
