package com.velbeVel.Provisioning;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the last provisioning response on the device, as its JSON text:
 * {"servers":[{"name":..,"ip":..,"port":..,"protocol":..,"sni":[..],"certificate":..}]}
 */
public class Information {

    /**
     * A stored response is found only under these two names. Changing either loses the list saved
     * under the old one.
     */
    private static final String PREF_NAME = "provisioning";
    private static final String KEY_RESPONSE = "response";

    /**
     * Stores a provisioning response. A response that does not parse throws and leaves the stored
     * one as it is.
     */
    public static void storeServerConfig(Context context, String response) throws JSONException {
        // The response is parsed only as a check. A throw here skips the write below.
        parse(response);
        // apply() writes to disk later, but later reads of these preferences see the new text at
        // once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_RESPONSE, response).apply();
    }

    /**
     * The server list of the stored response, or null when none is stored.
     */
    public static ServerConfig fetchServerConfig(Context context) {
        String response = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_RESPONSE, null);
        try {
            // Each call parses again, so it returns new objects with isSelected false.
            return response == null ? null : parse(response);
        } catch (JSONException e) {
            // Stored text that no longer parses counts as none stored.
            return null;
        }
    }

    private static ServerConfig parse(String response) throws JSONException {
        ServerConfig config = new ServerConfig();
        JSONArray servers = new JSONObject(response).getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // Every server needs all six keys. One missing key rejects the whole response, not
            // just that server.
            JSONArray sni = server.getJSONArray("sni");
            ArrayList<String> sniList = new ArrayList<>();
            for (int j = 0; j < sni.length(); j++) {
                sniList.add(sni.getString(j));
            }
            config.servers.add(new ServerDetails(server.getString("name"), server.getString("ip"), server.getInt("port"),
                    server.getInt("protocol"), sniList, server.getString("certificate")));
        }
        return config;
    }
}
