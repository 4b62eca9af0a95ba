/*
 * Connects to a websocket server as soon as it is built, and once the connection opens it sends
 * this computer's name, client id and device ids. Incoming text is routed three ways: text
 * starting with the command prefix goes to CommandUtils, JSON whose topic is ON_FILE_SEND is saved
 * through a FileResource, and any other JSON becomes a PrintRequest for a PrinterResource. The
 * session field is set on open and cleared on close, and sendMessage depends on it being set.
 */
package socket

import domain.PrintRequest

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import javax.websocket.ClientEndpoint
import javax.websocket.CloseReason
import javax.websocket.ContainerProvider
import javax.websocket.OnClose
import javax.websocket.OnMessage
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.WebSocketContainer

import resources.FileResource
import resources.PrinterResource

import services.Configuration

import utils.CommandUtils
import utils.LogUtils

@ClientEndpoint
class SimpleEchoSocket {

    PrinterResource printerResource
    FileResource fileResource

    private MessageHandler messageHandler

    private Session session

    /**
     * Passing this instance makes its annotated methods the handlers for the connection, so the
     * open callback may run while the constructor is still inside connectToServer.
     */
    SimpleEchoSocket(URI uri) {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer()
        container.connectToServer(this, uri)
    }

    interface MessageHandler {
        void handleMessage(String message)
    }

    void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler
    }

    @OnOpen
    void onOpen(Session session) {
        this.session = session
        // Any error from the first announcement is caught and printed, so it does not escape the
        // open callback.
        try {
            sendDeviceListUpdate()
        } catch (Throwable t) {
            t.printStackTrace()
        }
    }

    @OnClose
    void onClose(Session userSession, CloseReason reason) {
        LogUtils.print("closing websocket")
        // After this, sendMessage has no session to write to until a new connection opens.
        this.session = null
    }

    @OnMessage
    void onMessage(String msg, Session userSession) {
        // Null or empty messages are ignored by Groovy truth.
        if (msg) {
            if (msg.startsWith(CommandUtils.COMMAND_PREFIX)) {
                CommandUtils.executeCommand(userSession, msg)
            } else {
                JsonSlurper jsonSlurper = new JsonSlurper()
                // Text without the command prefix is expected to parse to a JSON object, and its
                // topic field picks the route.
                Map messageData = jsonSlurper.parseText(msg)
                if(messageData.topic == "ON_FILE_SEND"){
                    if(!fileResource)
                        fileResource = new FileResource()
                    fileResource.saveFile(messageData)
                }else{

                    // Both resources are created on first use and then reused for later messages.
                    if(!printerResource){
                        printerResource = new PrinterResource()
                    }
                    PrintRequest printRequest = new PrintRequest(messageData)
                    printerResource.print(printRequest)
                }

            }
        }
    }

    void sendDeviceListUpdate() {
        LogUtils.print("Configuration.clientId\" " + Configuration.clientId)
        LogUtils.print("deviceIdList\" " + Configuration.getAllDeviceIds())
        // Sends one JSON object such as {"computerName":…,"clientId":…,"deviceIdList":[…]}.
        this.sendMessage(JsonOutput.toJson([
                computerName: Configuration.computerName,
                clientId: Configuration.clientId,
                deviceIdList: Configuration.getAllDeviceIds()
        ]))
    }

    void sendMessage(String message) {
        // The send is asynchronous and returns without waiting for delivery.
        this.session.getAsyncRemote().sendText(message)
    }

    Session getSession() {
        return session
    }

}
