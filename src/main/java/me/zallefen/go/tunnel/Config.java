/*
 * Abstract base that holds one public server socket address for subclasses.
 */
package me.zallefen.go.tunnel;

import java.net.InetSocketAddress;

public abstract class Config {
    public InetSocketAddress ServerAddress;
}
