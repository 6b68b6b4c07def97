/*
 * One server entry with an id, a name, a URL, a country and an int is_vip value.
 */
package me.zallefen.go.model;

public class ServerData {
    public int server_id;
    public String server_name;
    public String server_url;
    public String country_name;
    public int    is_vip;
}
