package math;

import com.google.ar.sceneform.math.Quaternion;

/** The 3D map's rotation: Sceneform's, made from an angle in degrees about an axis. */
public class Transform extends Quaternion {
	private Transform() {
	}

	public Transform(float degrees, Vector3 axis) {
		set(Quaternion.axisAngle(axis, degrees));
	}

	/** The rotation b, then a. */
	public static Transform multiply(Transform a, Transform b) {
		Transform t = new Transform();
		t.set(Quaternion.multiply(a, b));
		return t;
	}
}
