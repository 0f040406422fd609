package com.velbeVel.utilities;

/**
 * Implemented by the screen that hosts the server list: shows the connection status to the user.
 */
public interface StatusManager {

    /**
     * The text replaces whatever was shown before.
     */
    void onStatusChanged(String status);
}
