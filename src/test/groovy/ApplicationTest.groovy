/*
 * Runs the real start class on its own thread against the stub server. It checks that the client
 * announces this computer's name, the client id and every configured device id, stays alive while
 * connected, and returns once the server stops.
 */
import groovy.json.JsonOutput

import org.glassfish.tyrus.server.Server
import org.junit.jupiter.api.Test

import socket.ClientTest

class ApplicationTest {

    @Test
    void announcesThisComputerAndEndsWhenTheServerCloses() {
        System.setOut(new PrintStream(ClientTest.output, true))
        Server server = PrintServerStub.start(ClientTest.SERVER_URI)
        Thread application = Thread.start { Application.main() }
        String announcement = JsonOutput.toJson([computerName: InetAddress.getLocalHost().getHostName(), clientId: 'client-1',
                deviceIdList: ['printer-1', 'located', 'missing', 'foxit', 'sumatra']])
        assert ClientTest.eventually { ClientTest.output.toString().contains(announcement) }
        assert application.alive
        server.stop()
        // Allows up to ten seconds for the session poll in main to see the closed session.
        application.join(10000)
        assert !application.alive
        assert ClientTest.output.toString().contains('closing websocket')
    }
}
