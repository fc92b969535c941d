/*
 * Declares one abstract operation, execute(), taking no arguments and returning nothing.
 */
package app.layout;

public abstract class Action {
    public abstract void execute();
}
