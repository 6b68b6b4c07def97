/*
 * Request shape that adds an int sid to the inherited HttpReqBase fields.
 */
package me.zallefen.go.model;

public class HttpReqServer extends HttpReqBase {
    public int sid;
}
