/*
 * Keeps a ghost view in a scene root's overlay in step with a visibility transition. At the end it
 * clears the original view's saved-overlay tag, removes the ghost and unregisters this listener.
 * Pause removes the ghost, and resume re-adds it or, if the ghost already has a parent, cancels
 * the transition.
 */
package app.launcher;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import vn.dornevio.game.R;

public final class OverlayTransitionListener extends SceneTransitionListenerAdapter {
    public final View ghostView;
    public final View originalView;
    public final ViewGroup sceneRoot;
    public final VisibilityTransition transition;

    public OverlayTransitionListener(VisibilityTransition transition, ViewGroup sceneRoot, View ghostView, View originalView) {
        this.transition = transition;
        this.sceneRoot = sceneRoot;
        this.ghostView = ghostView;
        this.originalView = originalView;
    }

    @Override
    public final void onTransitionEnd(SceneTransition transition) {
        this.originalView.setTag(R.id.save_overlay_view, null);
        this.sceneRoot.getOverlay().remove(this.ghostView);
        transition.removeListener(this);
    }

    @Override
    public final void onTransitionPause() {
        this.sceneRoot.getOverlay().remove(this.ghostView);
    }

    @Override
    public final void onTransitionResume() {
        View view = this.ghostView;
        if (view.getParent() == null) {
            this.sceneRoot.getOverlay().add(view);
        } else {
            // Here the ghost already sits in a view tree, so the transition is cancelled instead.
            // Every running animator is cancelled, the last entry first, and then every listener
            // is notified.
            SceneTransition transitionSet = this.transition;
            int size = transitionSet.runningAnimators.size();
            for (int i = size - 1; i >= 0; i--) {
                ((Animator) transitionSet.runningAnimators.get(i)).cancel();
            }
            ArrayList listeners = transitionSet.listeners;
            if (listeners != null && listeners.size() > 0) {
                // The callbacks run over a clone, so listeners that add or remove listeners during
                // onTransitionCancel do not disturb this loop.
                ArrayList listenersCopy = (ArrayList) transitionSet.listeners.clone();
                int count = listenersCopy.size();
                for (int j = 0; j < count; j++) {
                    ((SceneTransitionListener) listenersCopy.get(j)).onTransitionCancel();
                }
            }
        }
    }
}
