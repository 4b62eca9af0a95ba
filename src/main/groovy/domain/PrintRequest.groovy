/*
 * One print request, built from the server's message map. Keys that it does not hold, such as
 * topic, are ignored. Its toString leaves the base64 payload out.
 */
package domain

class PrintRequest {
    String deviceId
    String name
    List<Map> data
    Map params
    Map pdfData
    String staticFile

    PrintRequest(Map messageData) {
        messageData.each { key, value ->
            if (this.hasProperty(key)) {
                this.setProperty(key, value)
            }
        }
    }

    String toString() {
        return "deviceId: ${deviceId}, name: ${name}, pdfData: ${pdfData?.name}, staticFile: ${staticFile}"
    }
}
