package math;

/** The 3D map's vector: Sceneform's, with the axes under the names the map uses. */
public class Vector3 extends com.google.ar.sceneform.math.Vector3 {
	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		super(x, y, z);
	}

	public Vector3(com.google.ar.sceneform.math.Vector3 v) {
		super(v);
	}

	public static Vector3 xAxis() {
		return new Vector3(1, 0, 0);
	}

	public static Vector3 yAxis() {
		return new Vector3(0, 1, 0);
	}
}
