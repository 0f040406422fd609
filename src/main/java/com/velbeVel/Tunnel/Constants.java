package com.velbeVel.Tunnel;

/**
 * Profiles are looked up by this name. Changing it leaves a profile saved under the old name
 * unfound.
 */
public class Constants {

    /** The name the connection's OpenVPN profile is saved under. */
    public static final String VPN_PROFILE_NAME = "ServerListProfile";
}
