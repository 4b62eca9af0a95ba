/*
 * Decodes a base64 file payload from a message map and writes it to disk under the device's
 * configured location, or the global files directory when the device has none. The file name gets
 * a timestamp suffix. A canonical-path check keeps the target inside that directory. Any exception
 * inside the try is logged and returned as a server-error response carrying its message; success
 * returns 201.
 */
package resources

import javax.ws.rs.core.Response

import services.Configuration

import utils.LogUtils

class FileResource {

    Response saveFile(Map messageData) {
        Map fileData = null
        try {
            fileData = messageData.file
            byte[] bytes = fileData.base64EncodedFile.decodeBase64()
            Map deviceConfig = Configuration.getDeviceConfig((String) messageData.deviceId)
            String directory = deviceConfig.location ?: Configuration.getConfiguration().filesDirectory
            // For name "report" and format "pdf" this gives directory/report_ followed by a
            // 14-digit second-resolution timestamp and .pdf.
            String filePath = "${directory}/${fileData.name}_${new Date().format("yyyyMMddHHmmss")}.${fileData.format}"
            // Both slash kinds are turned into the platform separator, so configured paths and
            // names work on either OS.
            filePath = filePath.replace("/", File.separator).replace("\\", File.separator)
            LogUtils.print("Saving file [${fileData.name}] to [${filePath}]")
            File file = new File(filePath)
            File baseDirectory = new File("${directory}/".replace("/", File.separator).replace("\\", File.separator))
            if (!isInsideDirectory(baseDirectory, file)) {
                throw new IllegalArgumentException("Invalid file name [${fileData.name}] or format [${fileData.format}]")
            }
            // A second save of the same name within one second would target the same path, so the
            // old file is removed first.
            if (file.exists()) {
                file.delete()
            }
            file.withOutputStream {
                it.write(bytes)
            }
        } catch (Exception ex) {
            LogUtils.print("Error with file [${fileData?.name}] message: [${ex.message}]")
            return Response.serverError().entity(ex.getMessage()).build()
        }
        return Response.status(Response.Status.CREATED).build()
    }

    static boolean isInsideDirectory(File baseDirectory, File file) {
        String basePath = baseDirectory.canonicalPath
        // Adding the trailing separator stops a sibling such as /data/files2 from passing as
        // inside /data/files.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
