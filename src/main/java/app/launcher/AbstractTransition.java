/*
 * Abstract subclass of TransitionBase that adds no members or behaviour.
 */
package app.launcher;

public abstract class AbstractTransition extends TransitionBase {
}
