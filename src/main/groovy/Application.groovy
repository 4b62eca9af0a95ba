/*
 * Starts the client: connects to the server that config.json names and runs while the session is
 * open.
 */
import services.Configuration

import socket.SimpleEchoSocket

class Application {

    static void main(String[] args) {
        SimpleEchoSocket socket = new SimpleEchoSocket(new URI(Configuration.getConfiguration().websocketUri))
        while (socket.getSession()) {
            sleep(500)
        }
    }
}
