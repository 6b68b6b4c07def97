/*
 * Holds the response fields shared by subclasses: an int error and a text message.
 */
package me.zallefen.go.model;

public class HttpRespBase {
    public int error;
    public String message;
}
