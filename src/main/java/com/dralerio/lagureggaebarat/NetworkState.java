package com.dralerio.lagureggaebarat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

//network and storage state used to decide whether files may be downloaded and cached
final class NetworkState {

    private NetworkState() {
    }

    static boolean isConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as not connected.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //external storage, where the cache directory is, is mounted
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Depends on the connection only; storage must be checked separately with isStorageAvailable.
     */
    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
