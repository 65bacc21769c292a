package com.soldaro.tmpush.mail;

/**
 * The parts of a store URI.
 */
public class ServerSettings {
    public final String type;
    public final String host;
    public final int port;
    public final String username;
    public final String password;

    public ServerSettings(String type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
