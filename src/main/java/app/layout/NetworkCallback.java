package app.layout;

import android.net.ConnectivityManager;
import android.net.Network;

/** Checks the game data again when the network returns after a network error. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final UpdateManager manager;

    public NetworkCallback(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAvailable(Network network) {
        DownloadState state = manager.state;
        if (state.status == 8 && state.errorKind == 2) {
            manager.startFullCheck();
        }
    }
}
