/*
 * Checks that an unknown command leaves the session open and that /ping is logged.
 */
package socket

import org.junit.jupiter.api.Test

class SimpleEchoSocketTest extends ClientTest {

    @Test
    void logsPingAndIgnoresOtherCommands() {
        PrintServerStub.sendToAll('/unknown')
        PrintServerStub.sendToAll('/ping')
        assert eventually { output.toString().contains('Received Ping from Server') }
        assert socket.getSession().isOpen()
    }
}
