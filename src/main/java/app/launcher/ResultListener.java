/*
 * Callback interface through which a single Result is delivered to onResult.
 */
package app.launcher;

public interface ResultListener {
    void onResult(Result result);
}
