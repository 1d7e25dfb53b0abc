/*
 * Holds one server row. Name, address, port, player limit, password flag, ping and language are
 * fixed at construction. Player count, status and the queried flag can be changed afterwards, for
 * example once a query has answered. Nothing in the class checks the values it is given.
 */
package com.privavel.mobile.launcher.util;

/**
 * One entry of the server list: what the master list names and what a query reports. The first
 * constructor argument is read by no caller and is not kept.
 */
public class SAMPServerInfo {
    public enum Status {
        ONLINE, OFFLINE
    }

    private final int id;
    private final String serverName;
    private final String address;
    private final int port;
    /**
     * Not final, unlike the limit beside it, so that a query's count can replace the master
     * list's.
     */
    private int currentPlayerCount;
    private final int maxPlayerCount;
    /**
     * Kept as the int it was given; no mapping to a boolean is made.
     */
    private final int hasPassword;
    /**
     * After the constructor, this changes only through setServerStatus.
     */
    private Status serverStatus;
    private final int ping;
    private final String language;
    /**
     * Starts false; only setQueried changes it.
     */
    private boolean queried;

    /** serverStatus 1 is ONLINE, any other value OFFLINE. */
    public SAMPServerInfo(int type, int id, String serverName, String address, int port,
                          int currentPlayerCount, int maxPlayerCount, int hasPassword,
                          int serverStatus, int ping, String language) {
        this.id = id;
        this.serverName = serverName;
        this.address = address;
        this.port = port;
        this.currentPlayerCount = currentPlayerCount;
        this.maxPlayerCount = maxPlayerCount;
        this.hasPassword = hasPassword;
        this.serverStatus = serverStatus == 1 ? Status.ONLINE : Status.OFFLINE;
        this.ping = ping;
        this.language = language;
    }

    public int getId() {
        return id;
    }

    public String getServerName() {
        return serverName;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getCurrentPlayerCount() {
        return currentPlayerCount;
    }

    public void setCurrentPlayerCount(int currentPlayerCount) {
        this.currentPlayerCount = currentPlayerCount;
    }

    public int getMaxPlayerCount() {
        return maxPlayerCount;
    }

    public int getHasPassword() {
        return hasPassword;
    }

    public Status getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(Status serverStatus) {
        this.serverStatus = serverStatus;
    }

    public int getPing() {
        return ping;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getQueried() {
        return queried;
    }

    public void setQueried(boolean queried) {
        this.queried = queried;
    }
}
