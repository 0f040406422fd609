/*
 * Stand-in for the OpenVPN engine's profile store, written for this app because no registry
 * serves the engine: profiles are kept in the app's files, their list in its preferences.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILES = "profiles";

    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet(KEY_PROFILES, new HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /** Nothing here records a connected profile across starts, so there is nothing to clear. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    /** Adds a profile in place of any of the same name. */
    public void addProfile(VpnProfile profile) {
        // The engine's addProfile only stores by UUID; this stub also drops any profile of the
        // same name.
        VpnProfile old = getProfileByName(profile.mName);
        if (old != null) {
            profiles.remove(old.getUUID().toString());
        }
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(KEY_PROFILES, new HashSet<>(profiles.keySet())).apply();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
