/*
 * Final concrete subclass of ItemAnimatorBase that adds or overrides nothing.
 */
package app.layout;

public final class SimpleAnimator extends ItemAnimatorBase {
}
