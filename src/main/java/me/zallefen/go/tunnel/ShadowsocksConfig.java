package me.zallefen.go.tunnel;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Server settings parsed from a server_url of the form ss://METHOD:PASSWORD@HOST:PORT.
 */
public class ShadowsocksConfig extends Config {
    public String method;
    public String password;

    public static ShadowsocksConfig parse(String serverUrl) {
        URI uri = URI.create(serverUrl);
        String userInfo = uri.getUserInfo();
        if (!"ss".equals(uri.getScheme()) || userInfo == null || uri.getPort() < 0) {
            throw new IllegalArgumentException("bad server url " + serverUrl);
        }
        ShadowsocksConfig config = new ShadowsocksConfig();
        int colon = userInfo.indexOf(':');
        config.method = userInfo.substring(0, colon);
        config.password = userInfo.substring(colon + 1);
        // Only the stream method ShadowsocksConnection speaks.
        if (!"aes-256-ctr".equals(config.method)) {
            throw new IllegalArgumentException("unsupported method " + config.method);
        }
        // Left unresolved: the name is looked up when a connection is made, off the main thread.
        config.ServerAddress = InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
        return config;
    }
}
