/*
 * Which network is joined, and whether that worked, comes back only through OnCallback. onSuccess
 * runs after the process is bound, and onError runs when the request cannot be met. One shared
 * instance holds the ConnectivityManager and the live callback. connectWifi always calls
 * disconnectWifi first, so at most one request is registered at a time. disconnectWifi undoes both
 * the registration and the process binding.
 */
package com.lannotix.mobilecam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;

import com.evsalor.baseutil.network.OnCallback;
import com.lannotix.mobilecam.Log.AppLog;

/**
 * Joins the camera's Wi-Fi through a WifiNetworkSpecifier request and binds the process to it, so
 * that the camera's address is reached over that network.
 */
public class WifiNetworkSpecifierUtil {
    private static final String TAG = "WifiNetworkSpecifierUtil";
    /**
     * Created lazily under the class lock by getInstance, so every caller shares the two fields
     * below.
     */
    private static WifiNetworkSpecifierUtil instance;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while a request is registered. disconnectWifi treats it as the sign that there
     * is something to undo.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public static synchronized WifiNetworkSpecifierUtil getInstance() {
        if (instance == null) {
            instance = new WifiNetworkSpecifierUtil();
        }
        return instance;
    }

    public void connectWifi(Context context, String ssid, String password, final OnCallback callback) {
        // Drops any earlier request and binding first, so a second connect replaces the callback
        // instead of adding one.
        disconnectWifi();
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        // An empty password means an open network.
        if (password != null && !password.isEmpty()) {
            specifier.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                AppLog.i(TAG, "onAvailable " + ssid);
                // Binding the whole process makes every later connection of the app go over this
                // network. disconnectWifi undoes it by binding to null.
                connectivityManager.bindProcessToNetwork(network);
                callback.onSuccess();
            }

            @Override
            public void onUnavailable() {
                AppLog.e(TAG, "onUnavailable " + ssid);
                // The callback is not unregistered here, so networkCallback stays set until
                // disconnectWifi is called.
                callback.onError();
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
    }

    public void disconnectWifi() {
        // Returns at once when nothing is registered, which covers calling it twice and calling it
        // before any connectWifi while connectivityManager is still null.
        if (networkCallback == null) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(networkCallback);
        connectivityManager.bindProcessToNetwork(null);
        networkCallback = null;
    }
}
