/*
 * A final, empty subclass of BaseFailure that adds no state or behavior.
 */
package app.layout;

public final class LauncherFailure extends BaseFailure {}
