/*
 * Exercises PrinterResource through the stub server and by direct calls. It covers printing a sent
 * PDF and keeping a copy, printing through the dialog, running external viewers, static files,
 * compiled templates, failures answering 500, and page layout and orientation. A print counts as
 * done when a new file appears in the home PDF folder, which the configured printer writes to.
 */
package resources

import domain.PrintRequest

import java.awt.Container
import java.awt.Dialog
import java.awt.Window

import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.SwingUtilities

import net.sf.jasperreports.engine.JasperCompileManager

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.printing.Orientation
import org.junit.jupiter.api.Test

import services.Configuration

import socket.ClientTest

class PrinterResourceTest extends ClientTest {

    static final File PRINTED = new File(System.getProperty('user.home'), 'PDF')

    /**
     * Builds a valid one-page A6 PDF in memory, so no fixture file is needed.
     */
    static byte[] pdf() {
        PDDocument document = new PDDocument()
        document.addPage(new PDPage(PDRectangle.A6))
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        document.save(bytes)
        document.close()
        return bytes.toByteArray()
    }

    static final byte[] PDF = pdf()
    static final Map PDF_DATA = [name: 'ticket', base64EncodedPdf: PDF.encodeBase64().toString()]

    static int printedCount() {
        // listFiles gives null when the folder does not exist, which counts as zero.
        return PRINTED.listFiles()?.length ?: 0
    }

    static List<File> results() {
        return new File('target').listFiles().findAll { it.name ==~ /result_.*\.pdf/ }
    }

    static List allComponents(Container container) {
        // Walks the Swing tree depth first, each component before its children, so controls nested
        // in panels are found.
        return container.components.collectMany { [it] + (it instanceof Container ? allComponents(it) : []) }
    }

    @Test
    void printsASentPdfAndKeepsACopy() {
        int printed = printedCount()
        results()*.delete()
        send(deviceId: 'printer-1', pdfData: PDF_DATA)
        // Compares against the count taken at the start, since the folder may already hold earlier
        // prints.
        assert eventually { printedCount() == printed + 1 }
        // The earlier deletion means exactly one kept copy may exist, with the sent bytes
        // unchanged.
        assert results()*.bytes == [PDF]
    }

    @Test
    void printsFromThePrintDialogWithTheDevicePaperSizeChosen() {
        int printed = printedCount()
        // Preview on makes the resource open the print dialog. The finally block turns it off
        // again so later tests print directly.
        Configuration.getConfiguration().printPreview = 'true'
        try {
            send(deviceId: 'printer-1', pdfData: PDF_DATA)
            Window dialog = null
            assert eventually { dialog = Window.getWindows().find { it.showing && it instanceof Dialog } }
            List components = allComponents(dialog)
            // The device's configured paper is shown as the selected item, a label beginning with
            // A5.
            assert components.findAll { it instanceof JComboBox }*.selectedItem*.toString().any { it.startsWith('A5') }
            // The click runs on the event dispatch thread, where Swing components are meant to be
            // touched.
            SwingUtilities.invokeAndWait { components.find { it instanceof JButton && it.text == 'Print' }.doClick() }
            assert eventually { printedCount() == printed + 1 }
        } finally {
            Configuration.getConfiguration().printPreview = 'false'
        }
    }

    @Test
    void runsFoxItOrSumatraPdfOnASavedCopy() {
        List<String> commands = []
        // String.execute is replaced so the command lines are recorded and not run; null stands in
        // for the process.
        String.metaClass.execute = { -> commands << delegate; null }
        try {
            send(deviceId: 'foxit', pdfData: PDF_DATA)
            send(deviceId: 'sumatra', pdfData: PDF_DATA)
            assert eventually { commands.size() == 2 }
        } finally {
            // Removing the replacement restores normal execute for other tests, even when an
            // assertion fails.
            GroovySystem.getMetaClassRegistry().removeMetaClass(String)
        }
        assert commands[0] ==~ /"\/opt\/foxit" \/t (target\/result_[\d_]+\.pdf) "PDF" \/s/
        assert commands[1] ==~ /"\/opt\/sumatra" -print-to "PDF" "target\/result_[\d_]+\.pdf"  \/s/
        // The saved copy the command refers to must still exist after the command is issued.
        assert new File((commands[0] =~ /target\S+/)[0]).exists()
    }

    @Test
    void printsAndDeletesAStaticFileAndSkipsAMissingOne() {
        int printed = printedCount()
        File staticFile = new File('target/static.pdf')
        staticFile.bytes = PDF
        // The missing file is only logged; the existing one is printed and then deleted.
        send(deviceId: 'printer-1', staticFile: 'target/missing.pdf')
        send(deviceId: 'printer-1', staticFile: staticFile.path)
        assert eventually { printedCount() == printed + 1 && !staticFile.exists() }
        assert output.toString().contains('File [target/missing.pdf] does not exist')
    }

    @Test
    void printsACompiledTemplateWithItsDataAndParams() {
        int printed = printedCount()
        // The template is compiled into target, where the request's name must find it.
        JasperCompileManager.compileReportToFile('src/test/resources/receipt.jrxml', 'target/receipt.jasper')
        send(deviceId: 'printer-1', name: 'receipt.jasper', data: [[item: 'tea']], params: [shop: 'Corner'])
        assert eventually { printedCount() == printed + 1 }
    }

    @Test
    void answersAFailedRequestWithServerError() {
        File outside = File.createTempFile('static', '.pdf')
        outside.bytes = PDF
        // Four failures: a template name climbing out of its folder, a static file outside the
        // allowed place, a device with no printer, and a payload that is not a PDF.
        [[deviceId: 'printer-1', name: '../pom.xml'], [deviceId: 'printer-1', staticFile: outside.path],
         [deviceId: 'missing', pdfData: PDF_DATA],
         [deviceId: 'printer-1', pdfData: [name: 'broken', base64EncodedPdf: 'not a pdf'.bytes.encodeBase64().toString()]]
        ].each { assert new PrinterResource().print(new PrintRequest(it)).status == 500 }
        // Deleting succeeds only if the refused request left the outside file in place.
        assert outside.delete()
    }

    @Test
    void laysThePageOutByTheDevicePageSizeAndAlignment() {
        PrinterResource printerResource = new PrinterResource()
        PDPage page = new PDPage(PDRectangle.A6)
        // AUTO, and CUSTOM without dimensions, keep the page's own A6 size. A5 gives A5, and
        // CUSTOM with width and height gives 100 by 200.
        [[[pageSize: 'AUTO'], PDRectangle.A6], [[pageSize: 'A5'], PDRectangle.A5], [[pageSize: 'CUSTOM'], PDRectangle.A6],
         [[pageSize: 'CUSTOM', pageWidth: '100', pageHeight: '200'], new PDRectangle(100, 200)]].each { Map config, PDRectangle size ->
            PDRectangle paper = printerResource.getPageSize(page, config)
            assert [paper.width, paper.height] == [size.width, size.height]
        }
        PDRectangle margin = new PDRectangle(3, 7)
        // The offset centres A6 on A4 less the margin. In points, x = 595.28/2 − 297.64/2 − 3 ≈
        // 145.82 and y = 841.89/2 − 419.53/2 − 7 ≈ 204.18.
        Double x = (PDRectangle.A4.width / 2.0d - PDRectangle.A6.width / 2.0d) - 3
        Double y = (PDRectangle.A4.height / 2.0d - PDRectangle.A6.height / 2.0d) - 7
        // Corner alignments mirror y between portrait and landscape. CENTER stays at zero, and
        // CUSTOM takes pageX and pageY unchanged in both orientations.
        [[[pageAlign: 'TOP_LEFT'], -x, -y, y], [[pageAlign: 'CENTER'], 0d, 0d, 0d], [[pageAlign: 'BOTTOM_RIGHT'], x, y, -y],
         [[pageAlign: 'CUSTOM', pageX: '5', pageY: '6'], 5d, 6d, 6d]].each { Map config, Double expectedX, Double portraitY, Double landscapeY ->
            assert printerResource.getPositionX(config, PDRectangle.A6, PDRectangle.A4, margin, false) == expectedX
            assert printerResource.getPositionY(config, PDRectangle.A6, PDRectangle.A4, margin, false) == portraitY
            assert printerResource.getPositionY(config, PDRectangle.A6, PDRectangle.A4, margin, true) == landscapeY
        }
    }

    @Test
    void mapsOrientationNames() {
        PrinterResource printerResource = new PrinterResource()
        // A name that is no orientation gives null.
        assert [printerResource.getOrientation('PORTRAIT'), printerResource.getOrientation('LANDSCAPE'),
                printerResource.getOrientation('SIDEWAYS')] == [Orientation.PORTRAIT, Orientation.LANDSCAPE, null]
    }
}
