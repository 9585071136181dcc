/*
 * Runnable for a deferred view update whose kind picks both the action and the type of target.
 * Kind 0 updates the path of a MapScrollViewController, and any other kind updates the scene held
 * by a SceneHolder through MapSceneController.
 */
package com.welriria.apis;

public final class PendingAction implements Runnable {
    public final int kind;
    public final Object target;

    public PendingAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MapScrollViewController) this.target).updatePath();
                return;
            case 1:
                MapSceneController.updateView(((SceneHolder) this.target).scene);
                return;
            default:
                MapSceneController.updateView(((SceneHolder) this.target).scene);
                return;
        }
    }

}
