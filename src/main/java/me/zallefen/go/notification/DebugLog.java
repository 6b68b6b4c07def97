/*
 * Logging entry point whose body does nothing with the message.
 */
package me.zallefen.go.notification;

public class DebugLog {

    public static void log( String msg )
    {
    }
}
