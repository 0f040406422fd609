/*
 * Wraps the private SharedPreferences file vpn_prefs, which holds the server name of the
 * connection, its state, a password flag and an end of validity. Each setter writes with apply, so
 * readers see the new value at once while the disk write happens later.
 */
package com.velbeVel.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbeVel.NewDashboard.ConnectActivity;

/**
 * The app's stored settings and connection state.
 */
public class PrefManager {

    private static final String PREF_NAME = "vpn_prefs";
    private static final String KEY_CONNECTION_WITH_SERVER = "connection_with_server";
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_PASSWORD_INVALID = "password_invalid";
    private static final String KEY_VALIDITY_END = "validity_end";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getConnectionWithServer() {
        // Returns an empty string, not null, when no server name was ever stored.
        return pref.getString(KEY_CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        pref.edit().putString(KEY_CONNECTION_WITH_SERVER, serverName).apply();
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // The state is stored by its enum name and reads as NOT_CONNECTED when nothing is stored.
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(pref.getString(KEY_CONNECTION_STATE,
                ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        pref.edit().putString(KEY_CONNECTION_STATE, state.name()).apply();
    }

    public boolean isPasswordInvalid() {
        return pref.getBoolean(KEY_PASSWORD_INVALID, false);
    }

    /**
     * The account's validity is expired unless a stored end of validity (ms since the epoch) lies
     * in the future.
     */
    public boolean isValidityExpired() {
        // With nothing stored, the default 0 is never after now, so the validity counts as
        // expired. An end one hour ahead makes this false.
        return pref.getLong(KEY_VALIDITY_END, 0) <= System.currentTimeMillis();
    }
}
