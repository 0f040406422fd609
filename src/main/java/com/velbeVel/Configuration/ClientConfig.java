package com.velbeVel.Configuration;

import android.content.Context;

/**
 * An OpenVPN client configuration. Each setter overwrites the value set before it.
 */
public class ClientConfig {

    /**
     * The fields are appended as they stand, so an unset String comes out as the word "null" and
     * an unset int as 0.
     */
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    /** The mode line: "client" runs OpenVPN as a client. */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** The port of the remote end OpenVPN connects to. */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    /** The address of the remote end OpenVPN connects to. */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /** The netmask of the excluded route. */
    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    /** A network routed outside the VPN. */
    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * The configuration text, with the given CA certificate inline.
     */
    public StringBuilder createConfig(Context context, String cert) {
        StringBuilder config = new StringBuilder();
        // This field becomes a whole line of its own, so it must hold a complete directive.
        config.append(clientName).append('\n');
        config.append("dev tun\n");
        config.append("proto ").append(protocol).append('\n');
        config.append("remote ").append(ip).append(' ').append(localPort).append('\n');
        config.append("cipher ").append(cipherMethod).append('\n');
        // This directive is always written. True gives "comp-lzo yes" and false gives "comp-lzo
        // no".
        config.append("comp-lzo ").append(compression ? "yes" : "no").append('\n');
        // Replay protection stays on unless replay is false.
        if (!replay) {
            config.append("no-replay\n");
        }
        config.append("verb ").append(verbLevel).append('\n');
        config.append("route ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        // The added newline keeps </ca> on its own line when cert has no trailing newline.
        config.append("<ca>\n").append(cert).append("\n</ca>\n");
        // The builder itself is returned, so the caller can still append to it.
        return config;
    }
}
