/*
 * Callback interface through which each game-data state of UpdateManager is delivered to onResult.
 */
package app.launcher;

import app.layout.DownloadState;

public interface ResultListener {
    void onResult(DownloadState result);
}
