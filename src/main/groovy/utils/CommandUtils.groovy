/*
 * Handles server commands that start with a slash. Only the ping command is recognised, and it is
 * simply logged.
 */
package utils

import javax.websocket.Session

class CommandUtils {
    public static String COMMAND_PING = "/ping"
    public static String COMMAND_PREFIX = "/"

    static void executeCommand(Session session, String command) {
        if (command && command.startsWith(COMMAND_PREFIX)) {
            // Commands other than "/ping" match no case and are silently ignored.
            switch (command) {
                case COMMAND_PING:
                    LogUtils.print("Received Ping from Server")
                    break
            }
        }
    }
}
