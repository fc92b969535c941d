/*
 * Listens to one view's property animation during an item change and, when it ends, restores the
 * view and reports the chosen holder to the ListItemAnimator. The phase field decides whether the
 * ChangeInfo's old or new holder is the one reported.
 */
package app.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

// Ends the change animation of either the old or the new holder of a ChangeInfo
public final class ItemAnimatorListener extends AnimatorListenerAdapter {
    public final int phase; // 0 = old holder, otherwise new holder
    public final ViewPropertyAnimator propertyAnimator;
    public final View itemView;
    public final ChangeInfo changeInfo;
    public final ListItemAnimator animatorHost;

    public ItemAnimatorListener(ListItemAnimator animator, ChangeInfo changeInfo, ViewPropertyAnimator propertyAnimator, View itemView, int phase) {
        this.phase = phase;
        this.animatorHost = animator;
        this.changeInfo = changeInfo;
        this.propertyAnimator = propertyAnimator;
        this.itemView = itemView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (phase) {
            case 0:
                // Detaching first keeps later animations on the same view's ViewPropertyAnimator
                // from calling this listener again. Alpha 1 and zero translation return the view
                // to its resting state before it is reused.
                propertyAnimator.setListener(null);
                itemView.setAlpha(1);
                itemView.setTranslationX(0);
                itemView.setTranslationY(0);
                androidx.recyclerview.widget.p viewHolder = changeInfo.oldHolder;
                animatorHost.endAnimation(viewHolder);
                // Removed before dispatchFinishedWhenDone so that call runs with this holder
                // already out of changeAnimations.
                animatorHost.changeAnimations.remove(changeInfo.oldHolder);
                animatorHost.dispatchFinishedWhenDone();
                break;
            default:
                // Same steps as phase 0, applied to newHolder.
                propertyAnimator.setListener(null);
                itemView.setAlpha(1);
                itemView.setTranslationX(0);
                itemView.setTranslationY(0);
                viewHolder = changeInfo.newHolder;
                animatorHost.endAnimation(viewHolder);
                animatorHost.changeAnimations.remove(changeInfo.newHolder);
                animatorHost.dispatchFinishedWhenDone();
                break;
        }
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        switch (phase) {
            case 0:
                androidx.recyclerview.widget.p viewHolder = changeInfo.oldHolder;
                // getClass() only forces a null check on the host; the selected holder is
                // otherwise unused.
                animatorHost.getClass();
                break;
            default:
                viewHolder = changeInfo.newHolder;
                animatorHost.getClass();
                break;
        }
    }
}
