/*
 * Prints a filled JasperReports print on the printer of the given name, through the print dialog
 * when preview is asked for.
 */
package services

import domain.PrintRequest

import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.attribute.standard.PrinterName

import net.sf.jasperreports.engine.JasperPrint
import net.sf.jasperreports.engine.export.JRPrintServiceExporter
import net.sf.jasperreports.export.SimpleExporterInput
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration

class PrinterService {

    /**
     * Sends a filled JasperReports print to the print service matching printerName; printRequest
     * is not read here.
     */
    void print(JasperPrint jasperPrint, String printerName, PrintRequest printRequest, boolean preview) {
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet()
        // The printer name attribute restricts the exporter's service lookup to that one printer;
        // the null locale leaves the name locale unset.
        printServiceAttributeSet.add(new PrinterName(printerName, null))
        SimplePrintServiceExporterConfiguration exporterConfiguration = new SimplePrintServiceExporterConfiguration()
        exporterConfiguration.setPrintServiceAttributeSet(printServiceAttributeSet)
        // With preview on, the exporter shows the print dialog first, so the user can change
        // settings or cancel; otherwise it prints straight away.
        exporterConfiguration.setDisplayPrintDialog(preview)
        JRPrintServiceExporter exporter = new JRPrintServiceExporter()
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint))
        exporter.setConfiguration(exporterConfiguration)
        // The export runs on the calling thread; pages and layout come from the JasperPrint
        // itself.
        exporter.exportReport()
    }
}
