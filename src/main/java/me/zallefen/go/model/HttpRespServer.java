/*
 * Server-list response that adds a ServerData array, an enc value and a default_server int.
 */
package me.zallefen.go.model;

public class HttpRespServer extends HttpRespBase {
    public int enc;
    public ServerData[] server_infos;
    public int default_server;
}
