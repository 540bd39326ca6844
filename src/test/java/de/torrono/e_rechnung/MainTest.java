/*
 * End-to-end tests of Main. Each test builds an XML request, feeds it through standard input,
 * captures standard output and pulls fields out of the XML response with a regex. The run helper
 * swaps the process-wide System.in and System.out and restores both afterwards, so every test
 * shares those global streams and the root logger. Requests cover GET_VERSION, unknown or non-XML
 * input, the logLevel attribute, a WRITE_PDF followed by READ_PDF round trip, VISUALIZE and
 * VALIDATE, using invoice.pdf and invoice.xml from the test resources.
 */
package de.torrono.e_rechnung;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

public class MainTest {

	/**
	 * Resolves the name from the classpath root. A missing resource yields a null stream, so
	 * readAllBytes then throws NullPointerException.
	 */
	public static byte[] resource(String name) throws Exception {
		try (InputStream in = MainTest.class.getResourceAsStream("/" + name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Standard Base64 without line breaks, the form the tests put into request elements.
	 */
	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	// Runs one request through Main as the calling program does: standard input in, standard output
	// out. The input comes in two parts, as through a pipe, where available() does not cover it all.
	static String run(String request) {
		// Both original streams are kept so that finally can restore them even when main throws.
		var in = System.in;
		var out = System.out;
		var buffer = new ByteArrayOutputStream();
		try {
			var bytes = request.getBytes(StandardCharsets.UTF_8);
			// Splits at half the length. For 10 bytes the first part is offsets 0 to 4, and the
			// second starts at 5 with length 10, which ByteArrayInputStream clamps to the 5 bytes
			// left.
			System.setIn(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, bytes.length / 2),
					new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length)));
			// Autoflush with UTF-8, so umlauts such as in Ungültige Anfrage decode correctly
			// below.
			System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
			Main.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	static String field(String response, String name) {
		// Captures the text of the first element called name that has no nested tags. The name
		// goes into the pattern unquoted, so it must contain no regex metacharacters; Base64 text
		// has no angle brackets, so it matches whole.
		var matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(response);
		// When the element is missing, the assertion fails and reports the whole response.
		assertTrue(matcher.find(), response);
		return matcher.group(1);
	}

	// A WRITE_PDF request for the test PDF and XML, with the given FileAttachments element or none.
	static String writePdf(String fileAttachments) throws Exception {
		// The date is given in day.month.year form, the only form PdfWriterTest shows the writer
		// accepting. The trailing placeholder takes the FileAttachments element, or an empty
		// string for none.
		return run("""
				<Request Type="WRITE_PDF"><pdf>%s</pdf><xml>%s</xml><invoiceId>R-2026-001</invoiceId>
				<invoiceParty>Muster GmbH</invoiceParty><creator>Buchhaltung</creator><date>16.12.2026</date>
				<profile>EN16931</profile><version>2</version>%s</Request>
				""".formatted(b64(resource("invoice.pdf")), b64(resource("invoice.xml")), fileAttachments));
	}

	@Test
	void getVersionAnswersThePomVersion() {
		// A self-closing request carries only the Type attribute.
		var response = run("<Request Type=\"GET_VERSION\"/>");
		assertTrue(response.startsWith("<Response Type=\"GET_VERSION\">"), response);
		// Accepts suffixes after the three numbers, such as 1.0.0-SNAPSHOT.
		assertTrue(field(response, "version").matches("\\d+\\.\\d+\\.\\d+.*"), response);
	}

	@Test
	void badRequestsAnswerUngueltigeAnfrage() {
		// An unknown Type and plain text must both produce the same EXCEPTION message.
		for (var request : new String[] { "<Request Type=\"NOPE\"/>", "kein XML" }) {
			var response = run(request);
			assertTrue(response.startsWith("<Response Type=\"EXCEPTION\">"), response);
			assertEquals("Ungültige Anfrage", field(response, "message"));
		}
	}

	@Test
	void logLevelAttributeSetsTheLogLevel() {
		var root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		try {
			run("<Request Type=\"GET_VERSION\" logLevel=\"ERROR\"/>");
			assertEquals(Level.ERROR, root.getLevel());
			// A request without logLevel leaves the earlier ERROR in place, since setLogLevel
			// returns early on null.
			run("<Request Type=\"GET_VERSION\"/>");
			assertEquals(Level.ERROR, root.getLevel());
		} finally {
			// Puts the root logger back to INFO, because later tests in the same JVM share it.
			root.setLevel(Level.INFO);
		}
	}

	@Test
	void writePdfThenReadPdfGivesBackXmlAndAttachment() throws Exception {
		var xml = resource("invoice.xml");
		var attachment = "Lieferschein 4711".getBytes(StandardCharsets.UTF_8);
		var written = writePdf("""
				<FileAttachments><FileAttachment><filename>lieferschein.txt</filename><mimetype>text/plain</mimetype>
				<relation>Supplement</relation><description>Lieferschein</description><data>%s</data></FileAttachment>
				</FileAttachments>""".formatted(b64(attachment)));
		var pdf = field(written, "pdf");
		try (var doc = Loader.loadPDF(Base64.getDecoder().decode(pdf))) {
			var info = doc.getDocumentInformation();
			// Title and subject are built from invoiceId R-2026-001, date 16.12.2026 and
			// invoiceParty Muster GmbH. The EN16931 profile yields these keywords, whereas
			// XRECHNUNG yields ZUGFeRD, XRechnung in PdfWriterTest.
			assertEquals("Handelsrechnung R-2026-001", info.getTitle());
			assertEquals("Handelsrechnung R-2026-001 vom 16.12.2026 ausgestellt von Muster GmbH", info.getSubject());
			assertEquals("ZUGFeRD, Factur-X", info.getKeywords());
		}

		// The pdf text from the WRITE_PDF response goes into READ_PDF unchanged.
		var read = run("<Request Type=\"READ_PDF\"><pdf>" + pdf + "</pdf></Request>");
		assertArrayEquals(xml, Base64.getDecoder().decode(field(read, "xml")));
		// Splitting on the opening tag gives one piece more than there are tags. So exactly one
		// FileAttachment comes back, which means the embedded invoice XML is not listed among the
		// attachments.
		assertEquals(1, read.split("<FileAttachment>").length - 1, read);
		assertEquals("lieferschein.txt", field(read, "filename"));
		assertEquals("text/plain", field(read, "mimetype"));
		assertArrayEquals(attachment, Base64.getDecoder().decode(field(read, "data")));
	}

	@Test
	void writePdfWithoutFileAttachmentsAnswersAPdf() throws Exception {
		// An empty string means the request has no FileAttachments element at all.
		var written = writePdf("");
		assertTrue(written.startsWith("<Response Type=\"WRITE_PDF\">"), written);
	}

	@Test
	void visualizeShowsTheInvoice() throws Exception {
		var response = run("<Request Type=\"VISUALIZE\"><xml>" + b64(resource("invoice.xml")) + "</xml></Request>");
		var html = new String(Base64.getDecoder().decode(field(response, "html")), StandardCharsets.UTF_8);
		// The amount appears with a decimal comma, matching the German labels the Visualizer
		// always uses.
		assertTrue(html.contains("R-2026-001") && html.contains("Muster GmbH") && html.contains("119,00"));
	}

	@Test
	void validateReportsOnTheXml() throws Exception {
		var response = run("<Request Type=\"VALIDATE\"><data>" + b64(resource("invoice.xml")) + "</data></Request>");
		var report = new String(Base64.getDecoder().decode(field(response, "xml")), StandardCharsets.UTF_8);
		// The report is itself XML. The check for an xml element shows that the input was treated
		// as XML, not as a PDF.
		assertTrue(report.contains("<validation") && report.contains("<xml>"), report);
	}

}
