/*
 * Starts one batch of pending item animations for a ListItemAnimator, and mode picks whether the
 * batch holds move records, change records or bare view holders. Each item's view gets a
 * ViewPropertyAnimator with the owner's duration and a listener built from the owner, the holder
 * and the animator, and the holder is added to the owner's matching list of running animations.
 * After every item is started, the batch list is emptied and taken off the owner's list of pending
 * batches of that kind.
 */
package app.layout;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

public final class ItemAnimationDispatcher implements Runnable {
    // 0 = move, 1 = change, anything else = add
    public final int mode;
    public final ListItemAnimator owner;
    public final ArrayList params;

    public ItemAnimationDispatcher(ListItemAnimator owner, ArrayList params, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0: {
                ListItemAnimator animator = owner;
                ArrayList moving = params;
                for (Iterator moveIt = moving.iterator(); moveIt.hasNext(); ) {
                    ItemMoveInfo moveInfo = (ItemMoveInfo) moveIt.next();
                    RecyclerView.ViewHolder holder = moveInfo.holder;
                    int fromX = moveInfo.fromX;
                    int fromY = moveInfo.fromY;
                    int toX = moveInfo.toX;
                    int toY = moveInfo.toY;
                    View view = holder.itemView;
                    int deltaX = toX - fromX;
                    int deltaY = toY - fromY;
                    // Translation is animated back to zero only on an axis that moved, so the view
                    // slides from its current offset to its laid-out spot; for fromX 100 and toX
                    // 40, deltaX is -60 and translationX is driven to 0.
                    if (deltaX != 0) {
                        view.animate().translationX(0);
                    }
                    if (deltaY != 0) {
                        view.animate().translationY(0);
                    }
                    ViewPropertyAnimator animation = view.animate();
                    // The holder joins moveAnimations before start(), so the owner already counts
                    // it as running by the time the listener can fire.
                    animator.moveAnimations.add(holder);
                    animation.setDuration(animator.moveDuration)
                            .setListener(new MoveAnimatorListener(animator, holder, deltaX, view, deltaY, animation))
                            .start();
                }
                // The same list object is emptied and then removed from moveLists, so the batch is
                // no longer listed as pending.
                moving.clear();
                animator.moveLists.remove(moving);
                return;
            }
            case 1: {
                ListItemAnimator animator = owner;
                ArrayList changed = params;
                Iterator changeIt = changed.iterator();
                while (changeIt.hasNext()) {
                    ChangeInfo change = (ChangeInfo) changeIt.next();
                    ArrayList animations = animator.changeAnimations;
                    long duration = animator.changeDuration;
                    RecyclerView.ViewHolder oldHolder = change.oldHolder;
                    // Either holder of a change may be null, and that side is simply not animated.
                    View oldView = oldHolder == null ? null : oldHolder.itemView;
                    RecyclerView.ViewHolder newHolder = change.newHolder;
                    View newView = newHolder != null ? newHolder.itemView : null;
                    if (oldView != null) {
                        // The old view slides by the change offset while fading to 0; for fromX 10
                        // and toX 30 it ends at translationX 20, and the listener gets 0 to mark
                        // the old side.
                        ViewPropertyAnimator oldAnimation = oldView.animate().setDuration(duration);
                        animations.add(change.oldHolder);
                        oldAnimation.translationX(change.toX - change.fromX);
                        oldAnimation.translationY(change.toY - change.fromY);
                        oldAnimation.alpha(0).setListener(new ChangeAnimatorListener(animator, change, oldAnimation, oldView, 0)).start();
                    }
                    if (newView != null) {
                        ViewPropertyAnimator newAnimation = newView.animate();
                        animations.add(change.newHolder);
                        // The new view returns to zero translation and full opacity, and its
                        // listener gets 1 to mark the new side.
                        newAnimation.translationX(0).translationY(0).setDuration(duration).alpha(1)
                                .setListener(new ChangeAnimatorListener(animator, change, newAnimation, newView, 1)).start();
                    }
                }
                changed.clear();
                animator.changeLists.remove(changed);
                return;
            }
            default: {
                ListItemAnimator animator = owner;
                ArrayList adding = params;
                for (Iterator addIt = adding.iterator(); addIt.hasNext(); ) {
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) addIt.next();
                    View view = holder.itemView;
                    ViewPropertyAnimator animation = view.animate();
                    animator.addAnimations.add(holder);
                    // Added items only fade in to alpha 1, and their translation is left as it is.
                    animation.alpha(1).setDuration(animator.addDuration)
                            .setListener(new AddAnimatorListener(animator, holder, view, animation)).start();
                }
                adding.clear();
                animator.additionLists.remove(adding);
                return;
            }
        }
    }
}
