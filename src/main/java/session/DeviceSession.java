package session;

/**
 * The signed-in session a device talks to its service with (none of the story devices opens
 * one here).
 */
public class DeviceSession {
}
