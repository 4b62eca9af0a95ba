/*
 * Checks that a file sent over the socket is decoded and saved as name_timestamp.format, in the
 * device's location or, for printer-1, in target. A name containing .. is refused with status 500
 * and nothing is written.
 */
package resources

import org.junit.jupiter.api.Test

import socket.ClientTest

class FileResourceTest extends ClientTest {

    static final Map NOTE = [name: 'note', format: 'txt', base64EncodedFile: 'hello'.bytes.encodeBase64().toString()]

    @Test
    void savesASentFileInTheDeviceLocationOrElseTheFilesDirectory() {
        [located: 'target/test-classes', 'printer-1': 'target'].each { String deviceId, String directory ->
            new File(directory).listFiles().findAll { it.name.startsWith('note_') }*.delete()
            send(topic: 'ON_FILE_SEND', deviceId: deviceId, file: NOTE)
            assert eventually { new File(directory).listFiles().find { it.name ==~ /note_\d{14}\.txt/ }?.text == 'hello' }
        }
    }

    @Test
    void refusesANameThatClimbsOutOfTheDirectory() {
        Map file = NOTE + [name: '../climbed']
        assert new FileResource().saveFile([deviceId: 'printer-1', file: file]).status == 500
        assert !new File('.').listFiles().any { it.name.startsWith('climbed_') }
    }
}
