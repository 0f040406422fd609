/*
 * Stand-in for the OpenVPN engine's configuration parser, written for this app because no
 * registry serves the engine: reads a configuration's options and inline blocks into a profile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Each option's arguments, or an inline block's text as its one argument; the last wins. */
    private final HashMap<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                for (String inner; (inner = in.readLine()) != null && !inner.trim().equals("</" + tag + ">"); ) {
                    block.append(inner).append('\n');
                }
                options.put(tag, Collections.singletonList(block.toString()));
            } else {
                // The engine's parser honours quotes; this one splits on whitespace only, and a
                // repeated option, such as several remotes, keeps just its last line.
                List<String> words = Arrays.asList(line.split("\\s+"));
                options.put(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) {
            throw new ConfigParseError("The configuration has no remote");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        profile.mServerPort = remote.size() > 1 ? remote.get(1) : "1194";
        return profile;
    }
}
