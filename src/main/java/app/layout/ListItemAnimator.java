/*
 * Queues item animations for a list. Move and change requests are stored as pending ItemMoveInfo
 * and ChangeInfo records, with each view offset by translation so it is drawn at its old position.
 * d ends all work for one holder by resetting its translation and alpha, calling c, and dropping
 * it from every pending, batched and animating list; e does the same for all holders. f reports
 * whether any of these lists still holds work, and dispatchFinishedWhenDone checks it after each
 * holder is ended. prepareAnimation calls d, so any earlier state on a holder is cleared before a
 * new record is added.
 */
package app.layout;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;

public final class ListItemAnimator extends androidx.recyclerview.widget.j {
    /**
     * Created lazily from a default ValueAnimator and shared by all instances.
     */
    public static TimeInterpolator interpolator;
    /**
     * mPendingRemovals and mPendingAdditions hold holders, pendingMoves holds ItemMoveInfo and
     * pendingChanges holds ChangeInfo. additionLists, mMoveLists and changeLists hold batches of
     * those same element types, and the four *Animations lists hold holders whose view animations
     * e cancels.
     */
    public ArrayList mPendingRemovals;
    public ArrayList mPendingAdditions;
    public ArrayList pendingMoves;
    public ArrayList pendingChanges;
    public ArrayList additionLists;
    public ArrayList mMoveLists;
    public ArrayList changeLists;
    public ArrayList addAnimations;
    public ArrayList moveAnimations;
    public ArrayList removeAnimations;
    public ArrayList changeAnimations;
    public boolean isDispatching;

    /**
     * Cancels each holder's view animation without removing the holder from the list.
     */
    public static void cancelAll(ArrayList list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            ((androidx.recyclerview.widget.p) list.get(i)).itemView.animate().cancel();
        }
    }

    /**
     * A change between two holders offsets the new view onto the old one and records a ChangeInfo;
     * the same holder on both sides is handled as a move. If the new holder is ignored, the target
     * is the pre-layout position, so nothing moves.
     */
    @Override
    public final boolean a(androidx.recyclerview.widget.p oldHolder, androidx.recyclerview.widget.p newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        int fromLeft = preInfo.left;
        int fromTop = preInfo.top;
        int toLeft;
        int toTop;
        if (newHolder.shouldIgnore()) {
            toLeft = preInfo.left;
            toTop = preInfo.top;
        } else {
            toLeft = postInfo.left;
            toTop = postInfo.top;
        }
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromLeft, fromTop, toLeft, toTop);
        }
        // prepareAnimation calls d, which can reset the old view's translation and alpha, so they
        // are saved first and restored afterwards.
        float translationX = oldHolder.itemView.getTranslationX();
        float translationY = oldHolder.itemView.getTranslationY();
        float alpha = oldHolder.itemView.getAlpha();
        prepareAnimation(oldHolder);
        oldHolder.itemView.setTranslationX(translationX);
        oldHolder.itemView.setTranslationY(translationY);
        oldHolder.itemView.setAlpha(alpha);
        prepareAnimation(newHolder);
        // the new holder starts where the old one is, fully transparent
        newHolder.itemView.setTranslationX(-(int) (toLeft - fromLeft - translationX));
        newHolder.itemView.setTranslationY(-(int) (toTop - fromTop - translationY));
        newHolder.itemView.setAlpha(0.0f);
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.oldHolder = oldHolder;
        changeInfo.newHolder = newHolder;
        changeInfo.fromX = fromLeft;
        changeInfo.fromY = fromTop;
        changeInfo.toX = toLeft;
        changeInfo.toY = toTop;
        this.pendingChanges.add(changeInfo);
        return true;
    }

    @Override
    public final void d(androidx.recyclerview.widget.p holder) {
        ArrayList additionLists = this.additionLists;
        ArrayList moveLists = this.mMoveLists;
        ArrayList changeLists = this.changeLists;
        View view = holder.itemView;
        view.animate().cancel();
        ArrayList pendingMoves = this.pendingMoves;
        for (int index = pendingMoves.size() - 1; index >= 0; index--) {
            if (((ItemMoveInfo) pendingMoves.get(index)).holder == holder) {
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                c(holder);
                pendingMoves.remove(index);
            }
        }
        removeChangesFor(this.pendingChanges, holder);
        if (this.mPendingRemovals.remove(holder)) {
            view.setAlpha(1.0f);
            c(holder);
        }
        if (this.mPendingAdditions.remove(holder)) {
            view.setAlpha(1.0f);
            c(holder);
        }
        for (int index = changeLists.size() - 1; index >= 0; index--) {
            ArrayList changes = (ArrayList) changeLists.get(index);
            removeChangesFor(changes, holder);
            if (changes.isEmpty()) {
                changeLists.remove(index);
            }
        }
        // Each move batch drops only the first entry found for this holder, and a batch left empty
        // is removed from mMoveLists.
        for (int index = moveLists.size() - 1; index >= 0; index--) {
            ArrayList moves = (ArrayList) moveLists.get(index);
            int moveIndex = moves.size() - 1;
            while (moveIndex >= 0) {
                if (((ItemMoveInfo) moves.get(moveIndex)).holder != holder) {
                    moveIndex--;
                    continue;
                }
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                c(holder);
                moves.remove(moveIndex);
                if (moves.isEmpty()) {
                    moveLists.remove(index);
                }
                break;
            }
        }
        // ArrayList.remove drops one occurrence of the holder per addition batch, and a batch left
        // empty is removed as well.
        for (int index = additionLists.size() - 1; index >= 0; index--) {
            ArrayList additions = (ArrayList) additionLists.get(index);
            if (additions.remove(holder)) {
                view.setAlpha(1.0f);
                c(holder);
                if (additions.isEmpty()) {
                    additionLists.remove(index);
                }
            }
        }
        this.removeAnimations.remove(holder);
        this.moveAnimations.remove(holder);
        this.changeAnimations.remove(holder);
        this.addAnimations.remove(holder);
        dispatchFinishedWhenDone();
    }

    @Override
    public final void e() {
        ArrayList changeLists = this.changeLists;
        ArrayList additionLists = this.additionLists;
        ArrayList moveLists = this.mMoveLists;
        ArrayList pendingChanges = this.pendingChanges;
        ArrayList pendingAdditions = this.mPendingAdditions;
        ArrayList pendingRemovals = this.mPendingRemovals;
        ArrayList pendingMoves = this.pendingMoves;
        for (int index = pendingMoves.size() - 1; index >= 0; index--) {
            ItemMoveInfo moveInfo = (ItemMoveInfo) pendingMoves.get(index);
            View view = moveInfo.holder.itemView;
            view.setTranslationY(0.0f);
            view.setTranslationX(0.0f);
            c(moveInfo.holder);
            pendingMoves.remove(index);
        }
        for (int index = pendingRemovals.size() - 1; index >= 0; index--) {
            c((androidx.recyclerview.widget.p) pendingRemovals.get(index));
            pendingRemovals.remove(index);
        }
        for (int index = pendingAdditions.size() - 1; index >= 0; index--) {
            androidx.recyclerview.widget.p holder = (androidx.recyclerview.widget.p) pendingAdditions.get(index);
            holder.itemView.setAlpha(1.0f);
            c(holder);
            pendingAdditions.remove(index);
        }
        for (int index = pendingChanges.size() - 1; index >= 0; index--) {
            ChangeInfo changeInfo = (ChangeInfo) pendingChanges.get(index);
            androidx.recyclerview.widget.p oldHolder = changeInfo.oldHolder;
            if (oldHolder != null) {
                endChangeAnimation(changeInfo, oldHolder);
            }
            androidx.recyclerview.widget.p newHolder = changeInfo.newHolder;
            if (newHolder != null) {
                endChangeAnimation(changeInfo, newHolder);
            }
        }
        pendingChanges.clear();
        // The pending lists are empty by now, so a false f means no batch or animating holder
        // remains, and the rest is skipped.
        if (!f()) {
            return;
        }
        for (int index = moveLists.size() - 1; index >= 0; index--) {
            ArrayList moves = (ArrayList) moveLists.get(index);
            for (int moveIndex = moves.size() - 1; moveIndex >= 0; moveIndex--) {
                ItemMoveInfo moveInfo = (ItemMoveInfo) moves.get(moveIndex);
                View view = moveInfo.holder.itemView;
                view.setTranslationY(0.0f);
                view.setTranslationX(0.0f);
                c(moveInfo.holder);
                moves.remove(moveIndex);
                if (moves.isEmpty()) {
                    moveLists.remove(moves);
                }
            }
        }
        for (int index = additionLists.size() - 1; index >= 0; index--) {
            ArrayList additions = (ArrayList) additionLists.get(index);
            for (int additionIndex = additions.size() - 1; additionIndex >= 0; additionIndex--) {
                androidx.recyclerview.widget.p holder = (androidx.recyclerview.widget.p) additions.get(additionIndex);
                holder.itemView.setAlpha(1.0f);
                c(holder);
                additions.remove(additionIndex);
                if (additions.isEmpty()) {
                    additionLists.remove(additions);
                }
            }
        }
        for (int index = changeLists.size() - 1; index >= 0; index--) {
            ArrayList changes = (ArrayList) changeLists.get(index);
            for (int changeIndex = changes.size() - 1; changeIndex >= 0; changeIndex--) {
                ChangeInfo changeInfo = (ChangeInfo) changes.get(changeIndex);
                androidx.recyclerview.widget.p oldHolder = changeInfo.oldHolder;
                if (oldHolder != null) {
                    endChangeAnimation(changeInfo, oldHolder);
                }
                androidx.recyclerview.widget.p newHolder = changeInfo.newHolder;
                if (newHolder != null) {
                    endChangeAnimation(changeInfo, newHolder);
                }
                if (changes.isEmpty()) {
                    changeLists.remove(changes);
                }
            }
        }
        // The animating lists are only cancelled here, not emptied.
        cancelAll(this.removeAnimations);
        cancelAll(this.addAnimations);
        cancelAll(this.moveAnimations);
        cancelAll(this.changeAnimations);
        ArrayList finishedListeners = this.b;
        if (finishedListeners.size() > 0) {
            finishedListeners.get(0).getClass();
            throw new ClassCastException();
        }
        finishedListeners.clear();
    }

    @Override
    public final boolean f() {
        return (this.mPendingAdditions.isEmpty() && this.pendingChanges.isEmpty() && this.pendingMoves.isEmpty() && this.mPendingRemovals.isEmpty() && this.addAnimations.isEmpty() && this.removeAnimations.isEmpty() && this.moveAnimations.isEmpty() && this.changeAnimations.isEmpty() && this.mMoveLists.isEmpty() && this.additionLists.isEmpty() && this.changeLists.isEmpty()) ? false : true;
    }

    /**
     * Records a move and returns true, or returns false after calling c when there is nothing to
     * move.
     */
    public final boolean animateMove(androidx.recyclerview.widget.p holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // Starts from the position currently shown, including any running translation, which the
        // int cast truncates. fromX 50 with translationX -20 gives startX 30; with toX 80 the view
        // is offset by -50 and is still drawn at 30.
        int startX = fromX + ((int) holder.itemView.getTranslationX());
        int startY = fromY + ((int) holder.itemView.getTranslationY());
        // Runs after the translation has been read, because d inside it can reset the translation
        // to zero.
        prepareAnimation(holder);
        int deltaX = toX - startX;
        int deltaY = toY - startY;
        if (deltaX == 0 && deltaY == 0) {
            c(holder);
            return false;
        }
        if (deltaX != 0) {
            view.setTranslationX(-deltaX);
        }
        if (deltaY != 0) {
            view.setTranslationY(-deltaY);
        }
        ItemMoveInfo moveInfo = new ItemMoveInfo();
        moveInfo.holder = holder;
        moveInfo.fromX = startX;
        moveInfo.fromY = startY;
        moveInfo.toX = toX;
        moveInfo.toY = toY;
        this.pendingMoves.add(moveInfo);
        return true;
    }

    /**
     * Every call to prepareAnimation also runs d, so a holder is never left in two records at
     * once.
     */
    public final void prepareAnimation(androidx.recyclerview.widget.p holder) {
        if (interpolator == null) {
            interpolator = new ValueAnimator().getInterpolator();
        }
        holder.itemView.animate().setInterpolator(interpolator);
        d(holder);
    }

    /**
     * Does anything only when f reports that no work remains, and then empties the inherited b
     * list.
     */
    public final void dispatchFinishedWhenDone() {
        if (!f()) {
            ArrayList finishedListeners = this.b;
            if (finishedListeners.size() > 0) {
                finishedListeners.get(0).getClass();
                throw new ClassCastException();
            }
            finishedListeners.clear();
            return;
        }
    }

    /**
     * Ending one holder clears only its side of a record, so a ChangeInfo leaves the list once
     * both oldHolder and newHolder are null.
     */
    public final void removeChangesFor(ArrayList changes, androidx.recyclerview.widget.p item) {
        for (int i = changes.size() - 1; i >= 0; i--) {
            ChangeInfo changeInfo = (ChangeInfo) changes.get(i);
            if (endChangeAnimation(changeInfo, item) && changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                changes.remove(changeInfo);
            }
        }
    }

    /**
     * newHolder is checked before oldHolder, so when both refer to the same holder, one call
     * clears only newHolder. A holder matching neither side returns false and leaves its view
     * untouched.
     */
    public final boolean endChangeAnimation(ChangeInfo changeInfo, androidx.recyclerview.widget.p holder) {
        if (changeInfo.newHolder == holder) {
            changeInfo.newHolder = null;
        } else {
            if (changeInfo.oldHolder != holder) {
                return false;
            }
            changeInfo.oldHolder = null;
        }
        holder.itemView.setAlpha(1.0f);
        holder.itemView.setTranslationX(0.0f);
        holder.itemView.setTranslationY(0.0f);
        c(holder);
        return true;
    }
}
