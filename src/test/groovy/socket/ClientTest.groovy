/*
 * Test helper: starts the stand-in print server of stubs/ and connects a SimpleEchoSocket to it
 * as the start class does, and captures what both print and log.
 */
package socket

import groovy.json.JsonOutput

import org.glassfish.tyrus.server.Server
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

import services.Configuration

abstract class ClientTest {
    static final URI SERVER_URI = new URI(Configuration.getConfiguration().websocketUri)
    static final ByteArrayOutputStream output = new ByteArrayOutputStream()

    Server server
    SimpleEchoSocket socket

    @BeforeEach
    void connect() {
        System.setOut(new PrintStream(output, true))
        server = PrintServerStub.start(SERVER_URI)
        socket = new SimpleEchoSocket(SERVER_URI)
        // The client may be connected before the server has registered its session to send to.
        eventually { !PrintServerStub.sessions.isEmpty() }
    }

    @AfterEach
    void disconnect() {
        server.stop()
    }

    static void send(Map message) {
        PrintServerStub.sendToAll(JsonOutput.toJson(message))
    }

    static boolean eventually(Closure<Boolean> condition) {
        for (int i = 0; i < 150 && !condition(); i++) {
            sleep(100)
        }
        return condition()
    }
}
