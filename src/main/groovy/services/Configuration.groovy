/*
 * The settings: config.json in the working directory, or the file given with -Dconfig=…, read
 * once. Devices sit in a map by device id; a device's page layout values are read from its map.
 */
package services

import groovy.json.JsonSlurper

import javax.print.attribute.standard.MediaSizeName

import org.apache.pdfbox.printing.Scaling

/**
 * Parsed once, when the class is first used. The path comes from the config system property, or
 * else config.json in the working directory. The parsed map is shared and can be changed: tests
 * flip printPreview on it directly.
 */
class Configuration {
    static Map configuration = new JsonSlurper().parse(new File(System.getProperty('config', 'config.json')))

    static String getClientId() {
        return configuration.clientId
    }

    static String getComputerName() {
        return InetAddress.getLocalHost().getHostName()
    }

    static Map getDeviceConfig(String deviceId) {
        // An unknown device id gives an empty map, so callers see a null printerName and default
        // layout values instead of an exception.
        return configuration.devices[deviceId] ?: [:]
    }

    static List<String> getAllDeviceIds() {
        return configuration.devices.keySet().toList()
    }

    static String getPrinterNameByDeviceId(String deviceId) {
        return getDeviceConfig(deviceId).printerName
    }

    static Scaling getScaling(Map printerConfig) {
        // A device with no scaling falls back to SHRINK_TO_FIT; any other string must name a
        // Scaling constant for the enum coercion to succeed.
        return (printerConfig.scaling ?: 'SHRINK_TO_FIT') as Scaling
    }

    static EnumPageSize getPageSize(Map printerConfig) {
        return printerConfig.pageSize as EnumPageSize
    }

    static EnumPageAlign getPageAlign(Map printerConfig) {
        return printerConfig.pageAlign as EnumPageAlign
    }

    static Float getPageWidth(Map printerConfig) {
        return printerConfig.pageWidth as Float
    }

    static Float getPageHeight(Map printerConfig) {
        return printerConfig.pageHeight as Float
    }

    static Double getPageX(Map printerConfig) {
        return printerConfig.pageX as Double
    }

    static Double getPageY(Map printerConfig) {
        return printerConfig.pageY as Double
    }

    static MediaSizeName getMediaSizeName(String deviceId) {
        EnumPageSize pageSize = getPageSize(getDeviceConfig(deviceId))
        // No size, AUTO or CUSTOM give null, meaning no paper size is requested. Any other size
        // picks the ISO constant of that name, e.g. A5 gives MediaSizeName.ISO_A5.
        return pageSize in [null, EnumPageSize.AUTO, EnumPageSize.CUSTOM] ? null : MediaSizeName."ISO_${pageSize}"
    }
}
