/*
 * Receives one result, and that result is itself a Callback.
 */
package app.layout;

public interface Callback {
    void onResult(Callback result);
}
