/*
 * Two static queries on an Android context. One tells whether the active network is connected. The
 * other gives an upper-case id of at most 12 characters taken from the install's Android id.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;

public final class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The phone id the DVRs know this install by: the last 12 hex digits of the install's Android
     * id, as a MAC address is written, or "" when there is none. Apps cannot read the Wi-Fi MAC.
     */
    public static String getMacAddress(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            return "";
        }
        // Example: a 16-character id keeps its last 12 characters, while an id of 12 or fewer is
        // kept whole. Locale.ROOT keeps the upper-casing free of locale rules.
        return id.substring(Math.max(0, id.length() - 12)).toUpperCase(Locale.ROOT);
    }
}
