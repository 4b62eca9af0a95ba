/*
 * Handles print requests by routing each one to up to three print paths: an embedded base64 PDF, a
 * PDF already on disk, and a named report template. For an embedded PDF it either writes the
 * decoded bytes to a timestamped file and passes its path to an external viewer program on the
 * command line, or loads the bytes with PDFBox and builds a Java print job whose paper size and
 * placement come from the device's configuration. Files already on disk are checked against an
 * allowed directory, printed, then deleted. Printer names, preview mode and layout settings are
 * looked up in Configuration by the request's device id.
 */
package resources

import domain.PrintRequest

import java.awt.print.Book
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterJob

import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.PrinterName
import javax.ws.rs.core.Response

import net.sf.jasperreports.engine.JasperPrint

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.printing.Orientation
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.printing.PDFPrintable

import services.Configuration
import services.EnumPageAlign
import services.EnumPageSize
import services.JasperPrintFactory
import services.PrinterService

import utils.LogUtils

class PrinterResource {
    /**
     * Created once per resource instance; the class keeps no other state, so each call gets
     * everything it needs from its PrintRequest argument.
     */
    PrinterService printerService = new PrinterService()
    JasperPrintFactory jasperPrintFactory =  new JasperPrintFactory()

    /**
     * The three checks are independent, so a request with pdfData, staticFile and name prints all
     * three in that order, and a request with none of them still returns 201 Created without
     * printing anything. An exception in any branch skips the later branches and becomes a 500
     * response whose body is the exception message.
     */
    public Response print(PrintRequest printRequest) {
        try {
            if (printRequest.pdfData) {
                LogUtils.print("PrintRequest [${printRequest}] is printing with 'pdfData'")
                printPdf(printRequest)
            }

            if (printRequest.staticFile) {
                LogUtils.print("PrintRequest [${printRequest}] is printing with 'staticFile'")
                printStatic(printRequest)
            }

            if (printRequest.name) {
                LogUtils.print("PrintRequest [${printRequest}] is printing with 'template'")
                printTemplate(printRequest)
            }
        } catch (Exception ex) {
            LogUtils.printError(ex.message, ex)
            return Response.serverError().entity(ex.getMessage()).build()
        }
        return Response.status(Response.Status.CREATED).build()
    }

    public void printTemplate(PrintRequest printRequest) {
        String printerName = Configuration.getPrinterNameByDeviceId(printRequest.deviceId)
        LogUtils.print("Printing [${printRequest.name}] on [${printerName}]")
        LogUtils.print("Printing data: ${printRequest.data.inspect()}    params: ${printRequest.params.inspect()}")
        JasperPrint jasperPrint = jasperPrintFactory.getJasperPrint(printRequest)
        // Preview is on only when the configured value is exactly the string 'true'; any other
        // value, including null, prints without a dialog.
        printerService.print(jasperPrint, printerName, printRequest, Configuration.getConfiguration().printPreview == 'true')
    }

    public Orientation getOrientation(String orientation) {
        // Compares the string with each constant's toString() exactly; any other text, including
        // null, falls through to return null.
        switch (orientation) {
            case Orientation.PORTRAIT.toString() : return Orientation.PORTRAIT
            case Orientation.LANDSCAPE.toString() : return Orientation.LANDSCAPE
        }
        return null
    }

     public void printPdf(PrintRequest printRequest) {

        PDDocument document = null
        String exception = null
        // Errors are caught only to be logged and to let the finally block close the document
        // first; the message is then thrown again as a plain Exception, so the caller gets the
        // text but not the original type or stack trace.
        try {
            String deviceId = printRequest.deviceId
            Map printerConfig =  Configuration.getDeviceConfig(deviceId)
            String printerName = printerConfig.printerName
            LogUtils.print("Printing PDF [${printRequest.pdfData.name}] on [${printerName}]")

            // Flags are compared with the string 'true', so foxIt takes priority when both are
            // set, and the PDFBox path runs only when neither flag is 'true'.
            if (printerConfig.foxIt == 'true') {
                String filePath = setupPDDocumentForFoxIt(printRequest)
                String foxItPath = Configuration.getConfiguration().foxItPath
                String printCommand = "\"${foxItPath}\" /t ${filePath} \"${printerName}\" /s"
                // execute() starts the process and returns without waiting, and neither its exit
                // status nor its output is read, so a failed print here raises no exception.
                printCommand.execute()
            } else if (printerConfig.sumatraPDF == 'true') {
                // Writes the decoded PDF the same way as the foxIt branch; the external program
                // only needs the file path.
                String filePath = setupPDDocumentForFoxIt(printRequest)
                String sumatraPDFPath = Configuration.getConfiguration().sumatraPDFPath
                String printCommand = "\"${sumatraPDFPath}\" -print-to \"${printerName}\" \"${filePath}\"  /s"
                printCommand.execute()
            } else {
                document = setupPDDocument(printRequest)
                PrinterJob job = setupPrinterJob(document, printerConfig, printerName)

                if (Configuration.getConfiguration().printPreview == 'true') {
                    PrintRequestAttributeSet attributeSet = setupPrintRequestAttributeSet(printRequest)
                    // The dialog gets the request attribute set so a configured media size is
                    // preselected; closing the dialog returns false and nothing is printed, with
                    // no error.
                    if (job.printDialog(attributeSet)) {
                        job.print(attributeSet)
                    }
                } else {
                    job.print()
                }
            }

        } catch(Exception ex) {
            exception = ex.message ?: ex.toString()
            LogUtils.print("Error with PDF [${printRequest.pdfData.name}] message: [${exception}]")
        } finally {
            document?.close()
            if (exception) {
                throw new Exception(exception)
            }
        }
    }

    /**
     * Decodes the payload and saves it under the templates directory with a millisecond timestamp
     * in the file name; both slash kinds are turned into File.separator so mixed separators coming
     * from configuration still give a valid path, and any existing file with that name is deleted
     * before writing.
     */
    private String setupPDDocumentForFoxIt(PrintRequest printRequest) {
        byte[] decodedPdf = printRequest.pdfData.base64EncodedPdf.decodeBase64()
        String filePath = "${Configuration.getConfiguration().templatesDirectory}/result_${new Date().format('yyyy_MM_dd_HH_mm_ss_SSS')}.pdf"
        filePath = filePath.replace('/', File.separator).replace('\\', File.separator)
        LogUtils.print("Saving PDF [${printRequest.pdfData.name}] to [${filePath}]")
        File file = new File(filePath)
        if (file.exists()) {
            file.delete()
        }
        file.withOutputStream { it.write(decodedPdf)}
        return filePath
    }

    private PDDocument setupPDDocument(PrintRequest printRequest) {
        byte[] decodedPdf = printRequest.pdfData.base64EncodedPdf.decodeBase64()
        String filePath = "${Configuration.getConfiguration().templatesDirectory}/result_${new Date().format('yyyy_MM_dd_HH_mm_ss_SSS')}.pdf"
        filePath = filePath.replace('/', File.separator).replace('\\', File.separator)
        LogUtils.print("Saving PDF [${printRequest.pdfData.name}] to [${filePath}]")
        File file = new File(filePath)
        if (file.exists()) {
            file.delete()
        }
        file.withOutputStream { it.write(decodedPdf)}
        // The document is loaded from the in-memory bytes rather than from the saved file, so the
        // file written above is only a copy on disk.
        return PDDocument.load(decodedPdf)
    }

    private PrinterJob setupPrinterJob(PDDocument document, Map printerConfig, String printerName) {

        PrinterJob job = PrinterJob.getPrinterJob()

        // Layout is derived from the first page alone, and the one PageFormat built below is
        // applied to every page through Book.append with the page count.
        PDPage page = document.getPage(0)
        PDRectangle pageBox = page.getMediaBox()
        Integer rotation = page.getRotation()
        // Only rotations of 90 or 270 degrees count as landscape; 0, 180 and any other value are
        // treated as portrait.
        Boolean isLandscape = rotation == 90 || rotation == 270
        PDRectangle paperBox = getPageSize(page, printerConfig)
        // A 3 by 7 point box whose width and height are subtracted from the horizontal and
        // vertical offsets in getPositionX and getPositionY.
        PDRectangle margin = new PDRectangle(3,7)
        Double positionX = getPositionX(printerConfig, pageBox, paperBox, margin, isLandscape)
        Double positionY = getPositionY(printerConfig, pageBox, paperBox, margin, isLandscape)

        LogUtils.print("Page: ${pageBox} , Paper: ${paperBox} , Rotation: ${rotation} , isLandscape: ${isLandscape}")

        Paper paper = new Paper()
        paper.setSize(paperBox.width, paperBox.height)
        // The imageable area starts at the computed offset but keeps the full paper width and
        // height, so a nonzero offset moves the page image instead of shrinking it.
        paper.setImageableArea(positionX, positionY, paper.width, paper.height)
        PageFormat pageFormat = new PageFormat()
        pageFormat.setPaper(paper)
        pageFormat.setOrientation(isLandscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT)

        Book book = new Book()
        // PDFPrintable renders every page of the document with the scaling read from the device
        // configuration.
        book.append(new PDFPrintable(document, Configuration.getScaling(printerConfig)), pageFormat, document.getNumberOfPages())
        job.setPageable(book)
        job.setPrintService(setupPrintService(printerName))

        return job
    }

    private PDRectangle getPageSize(PDPage page, Map printerConfig) {
        PDRectangle result = null
        // AUTO and any unmatched value use the page's own media box. For CUSTOM, width and height
        // fall back to the page's size separately, and by Groovy truth a configured 0 falls back
        // just as null does.
        switch (Configuration.getPageSize(printerConfig)) {
            case EnumPageSize.AUTO : result = page.getMediaBox(); break
            case EnumPageSize.A0 : result = PDRectangle.A0; break
            case EnumPageSize.A1 : result = PDRectangle.A1; break
            case EnumPageSize.A2 : result = PDRectangle.A2; break
            case EnumPageSize.A3 : result = PDRectangle.A3; break
            case EnumPageSize.A4 : result = PDRectangle.A4; break
            case EnumPageSize.A5 : result = PDRectangle.A5; break
            case EnumPageSize.A6 : result = PDRectangle.A6; break
            case EnumPageSize.CUSTOM :
                Float width = Configuration.getPageWidth(printerConfig) ?: page.getMediaBox().getWidth()
                Float height =  Configuration.getPageHeight(printerConfig) ?: page.getMediaBox().getHeight()
                result = new PDRectangle(width, height)
                break
            default : result = page.getMediaBox()
        }
        return result
    }

    // Horizontal offset of the page on the paper, derived from the configured alignment
    private Double getPositionX(Map printerConfig, PDRectangle page, PDRectangle paper, PDRectangle marginOfError, Boolean isLandscape) {
        Double result = null
        switch (Configuration.getPageAlign(printerConfig)) {
            case EnumPageAlign.TOP_LEFT :
            case EnumPageAlign.CENTER_LEFT :
            // Example: A4 paper is 595.28 pt wide and an A6 page is 297.64 pt, so 297.64 minus
            // 148.82 is 148.82, minus the 3 pt margin gives 145.82, negated to -145.82 for left
            // alignment; right alignment gives +145.82 and centre gives 0.
            case EnumPageAlign.BOTTOM_LEFT : result = -(  ( (paper.getWidth()/2.0d) -  (page.getWidth()/2.0d) ) - marginOfError.getWidth() ); break

            case EnumPageAlign.TOP_CENTER :
            case EnumPageAlign.CENTER :
            case EnumPageAlign.BOTTOM_CENTER : result = 0; break

            case EnumPageAlign.TOP_RIGHT :
            case EnumPageAlign.CENTER_RIGHT :
            case EnumPageAlign.BOTTOM_RIGHT : result = (  ( (paper.getWidth()/2.0d) -  (page.getWidth()/2.0d) ) - marginOfError.getWidth() ); break

            // A custom X is used exactly as configured, with no margin subtracted.
            case EnumPageAlign.CUSTOM : result = Configuration.getPageX(printerConfig); break
            default : result = 0
        }
        return result
    }

    // Vertical offset of the page on the paper; the sign flips for landscape pages
    private Double getPositionY(Map printerConfig, PDRectangle page, PDRectangle paper, PDRectangle marginOfError, Boolean isLandscape) {
        Double result = null
        switch (Configuration.getPageAlign(printerConfig)) {
            case EnumPageAlign.TOP_LEFT :
            case EnumPageAlign.TOP_CENTER :
            // Example: A4 paper is 841.89 pt high and an A6 page is 419.53 pt, so 420.95 minus
            // 209.77 is 211.18, minus the 7 pt margin gives 204.18; top alignment yields -204.18
            // in portrait and +204.18 in landscape, and bottom alignment yields the opposite
            // signs.
            case EnumPageAlign.TOP_RIGHT : result = isLandscape ? (  ( (paper.getHeight()/2.0d) -  (page.getHeight()/2.0d) ) - marginOfError.getHeight() ) : -(  ( (paper.getHeight()/2.0d) -  (page.getHeight()/2.0d) ) - marginOfError.getHeight() ); break

            case EnumPageAlign.CENTER_LEFT :
            case EnumPageAlign.CENTER :
            case EnumPageAlign.CENTER_RIGHT : result = 0; break

            case EnumPageAlign.BOTTOM_LEFT :
            case EnumPageAlign.BOTTOM_CENTER :
            case EnumPageAlign.BOTTOM_RIGHT : result = isLandscape ? -(  ( (paper.getHeight()/2.0d) -  (page.getHeight()/2.0d) ) - marginOfError.getHeight() ) : (  ( (paper.getHeight()/2.0d) -  (page.getHeight()/2.0d) ) - marginOfError.getHeight() ); break

            case EnumPageAlign.CUSTOM : result = Configuration.getPageY(printerConfig); break
            default : result = 0
        }
        return result
    }

    private PrintServiceAttributeSet setupPrintServiceAttributeSet(String printerName) {
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet()
        // The printer name is matched with a null locale.
        printServiceAttributeSet.add(new PrinterName(printerName, null))
        return printServiceAttributeSet
    }

    private PrintService setupPrintService(String printerName) {
        PrintServiceAttributeSet printServiceAttributeSet = setupPrintServiceAttributeSet(printerName)
        // Groovy's first() throws NoSuchElementException on an empty array, so a printer name that
        // matches no installed service fails the whole print.
        return PrintServiceLookup.lookupPrintServices(null, printServiceAttributeSet).first()
    }

    private PrintRequestAttributeSet setupPrintRequestAttributeSet(PrintRequest printRequest) {
        PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet()
        MediaSizeName mediaSizeName = Configuration.getMediaSizeName(printRequest.deviceId)
        // When no media size is configured for the device the set stays empty, and the dialog uses
        // its own defaults.
        if (mediaSizeName) {
            attributeSet.add(mediaSizeName)
        }
        return attributeSet
    }

    public void printStatic(PrintRequest printRequest) {
        String printerName = Configuration.getPrinterNameByDeviceId(printRequest.deviceId)
        LogUtils.print("Printing [${printRequest.staticFile}] on [${printerName}]")
        File fileToPrint = new File(printRequest.staticFile)
        // A location in the device config takes priority over the global files directory.
        String directory = Configuration.getDeviceConfig(printRequest.deviceId).location ?: Configuration.getConfiguration().filesDirectory
        // The directory check comes before the existence check, so a path outside the allowed
        // directory throws even when the file does not exist, while a missing file inside it is
        // only logged and the method returns.
        if (!FileResource.isInsideDirectory(new File(directory), fileToPrint)) {
            throw new IllegalArgumentException("Invalid static file [${printRequest.staticFile}]")
        }
        if (!fileToPrint.exists()) {
            LogUtils.print("File [${printRequest.staticFile}] does not exist")
            return
        }
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet()
        printServiceAttributeSet.add(new PrinterName(printerName, null))
        PrintService printService = PrintServiceLookup.lookupPrintServices(null, printServiceAttributeSet).first()
        PrinterJob printJob = PrinterJob.getPrinterJob()
        printJob.setPrintService(printService)
        // The print service is set before the pageable, and the document is closed in the finally
        // block even when printing throws.
        PDDocument document = PDDocument.load(fileToPrint)
        try {
            printJob.setPageable(new PDFPageable(document))
            if (Configuration.getConfiguration().printPreview == 'true') {
                if (printJob.printDialog()) {
                    printJob.print()
                }
            } else {
                printJob.print()
            }
        } finally {
            document.close()
        }
        // Runs only when nothing escaped the try block, so a failed print leaves the file in
        // place, while a cancelled preview dialog still deletes it.
        fileToPrint.delete()
    }
}
