/*
 * Stand-in for the print server, which commands other machines and is not rebuilt here: a
 * websocket server on localhost at the port of config.json's websocketUri, serving its path. It
 * prints each text that a client sends, and sends each line typed on its standard input to every
 * connected client. It stops at the end of its input.
 */
import java.util.concurrent.ConcurrentHashMap

import javax.websocket.OnClose
import javax.websocket.OnMessage
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.ServerEndpoint

import org.glassfish.tyrus.server.Server

import services.Configuration

@ServerEndpoint('/{path}')
class PrintServerStub {
    static Set<Session> sessions = ConcurrentHashMap.newKeySet()

    @OnOpen
    void onOpen(Session session) {
        sessions.add(session)
    }

    @OnClose
    void onClose(Session session) {
        sessions.remove(session)
    }

    @OnMessage
    void onMessage(String text) {
        println(text)
    }

    static Server start(URI uri) {
        Server server = new Server(uri.host, uri.port, '/', null, PrintServerStub)
        server.start()
        return server
    }

    static void sendToAll(String line) {
        sessions.each { it.getBasicRemote().sendText(line) }
    }

    static void main(String[] args) {
        Server server = start(new URI(Configuration.getConfiguration().websocketUri))
        System.in.eachLine { sendToAll(it) }
        server.stop()
    }
}
