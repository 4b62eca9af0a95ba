/*
 * Builds a filled JasperReports print from a PrintRequest. The template is looked up by name in
 * the configured templates directory and rejected if its canonical path falls outside it. The
 * report is filled with the request params, and each data map becomes one row. parseAndConvertData
 * is separate: it rewrites string values in place as BigDecimal or Long for numbers, or Date for
 * timestamps.
 */
package services

import domain.PrintRequest

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

import net.sf.jasperreports.engine.JRDataSource
import net.sf.jasperreports.engine.JasperFillManager
import net.sf.jasperreports.engine.JasperPrint
import net.sf.jasperreports.engine.data.JRMapArrayDataSource

class JasperPrintFactory {

    JasperPrint getJasperPrint(PrintRequest printRequest) {
        String templatesDirectory = Configuration.getConfiguration().templatesDirectory
        File templateFile = new File(templatesDirectory, printRequest.name)
        // A child of "" resolves to the directory itself, so names containing ".." that climb out
        // of it fail the prefix check.
        if (!isInsideDirectory(new File(templatesDirectory, ""), templateFile)) {
            throw new IllegalArgumentException("Invalid template name [${printRequest.name}]")
        }
        InputStream jasperReportInputStream = new FileInputStream(templateFile)
        List printRequestData = printRequest.data
        // Each map becomes one report row, and its keys are read as field names.
        JRDataSource dataSource = new JRMapArrayDataSource(printRequestData.toArray())
        try {
            return JasperFillManager.fillReport(jasperReportInputStream,
                    printRequest.params,
                    dataSource)
        } finally {
            jasperReportInputStream.close()
        }
    }

    private static boolean isInsideDirectory(File baseDirectory, File file) {
        String basePath = baseDirectory.canonicalPath
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    List<Map> parseAndConvertData(List<Map> printRequestData) {
        printRequestData.each { Map data ->
            data.each { String key, String value ->
                if (value.isNumber()) {
                    Object convertedValue = null
                    // A value such as "12.50" is stored as BigDecimal 12.50, and "3" as Long 3.
                    if (value.isLong()) {
                        convertedValue = value.toLong()
                    } else {
                        convertedValue = value.toBigDecimal()
                    }
                    // This return only ends the closure for this entry; iteration continues with
                    // the next key.
                    return data.put(key, convertedValue)
                }
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
                // rolling them into the next year.
                format.setLenient(false)
                try {
                    Date convertedDate = format.parse(value)
                    return data.put(key, convertedDate)
                }
                catch (ParseException e) {
                    // values that are neither numbers nor dates stay as they are
                    return null
                }
            }
        }
        // The same list is returned, with its maps changed in place.
        return printRequestData
    }
}
