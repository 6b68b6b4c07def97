/*
 * Holds the public request fields that HttpReqServer inherits and extends.
 */
package me.zallefen.go.model;

public class HttpReqBase {
    public long time;
    public String ver;
    public String src;
    public String aid;
    public String mcc;
    public String cnl;
}
