/*
 * Holds location details as plain strings, with no parsing of any field, loc included.
 */
package me.zallefen.go.model;

public class LocationInfo {
    public String ip;
    public String hostname;
    public String loc;
    public String country;
    public String region;
    public String city;
    public String postal;
    public String org;
}
