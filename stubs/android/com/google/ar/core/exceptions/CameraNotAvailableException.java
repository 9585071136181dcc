/*
 * Stand-in for ARCore's exception (stubs/android; ARCore is a device service, not served here):
 * what SceneView.resume declares. This stand-in never throws it.
 */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
	public CameraNotAvailableException() {
	}
}
