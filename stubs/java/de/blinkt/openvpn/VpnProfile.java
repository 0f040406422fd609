/*
 * Stand-in for the OpenVPN engine's profile, written for this app because no registry serves the
 * engine: a parsed client configuration under a UUID of its own.
 */
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public String mName;
    public String mServerName;
    public String mServerPort;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
