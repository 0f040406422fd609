/*
 * One server entry parsed from the stored provisioning response. Every field except the selection
 * flag is fixed at construction, and that flag can be set directly or through setSelected.
 */
package com.velbeVel.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning response.
 */
public class ServerDetails {

    private final String name;
    private final String ip;
    private final int port;
    private final int protocol;
    /**
     * The list passed to the constructor is stored as it is, and getSniList returns that same
     * list, so a change made through either holder shows in both.
     */
    private final ArrayList<String> sniList;
    private final String certificate;
    public boolean isSelected;

    public ServerDetails(String name, String ip, int port, int protocol, ArrayList<String> sniList, String certificate) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    /** The CA certificate text that goes into the OpenVPN configuration. */
    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
