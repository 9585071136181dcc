/*
 * Stand-in for Sceneform's model base (stubs/android; Sceneform, a renderer, is not served here).
 */
package com.google.ar.sceneform.rendering;

public class Renderable {
}
