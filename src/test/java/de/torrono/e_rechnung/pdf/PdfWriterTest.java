/*
 * Unit tests of PdfWriter and of the invoice type-code lookup. The writer helper fills every
 * setter with fixed invoice data plus one text attachment named lieferschein.txt, so each test
 * varies only the input PDF, the profile and the attachment text. The tests check three things:
 * rewriting an already written PDF replaces the XML and same-named attachments; a badly formed
 * date or a blank invoice id is refused; and XmlDocument finds the type code in CII and UBL
 * whatever prefixes the input declares.
 */
package de.torrono.e_rechnung.pdf;

import static de.torrono.e_rechnung.MainTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.torrono.e_rechnung.utils.InvoiceTypeCode;
import de.torrono.e_rechnung.xml.XmlDocument;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.junit.jupiter.api.Test;
import org.mustangproject.FileAttachment;

class PdfWriterTest {

	static PdfWriter writer(byte[] pdf, String profile, String attachmentText) throws Exception {
		var writer = new PdfWriter();
		writer.setPdf(pdf);
		writer.setXml(resource("invoice.xml"));
		writer.setInvoiceId("R-2026-001");
		writer.setInvoiceParty("Muster GmbH");
		writer.setCreator("Buchhaltung");
		writer.setDate("16.12.2026");
		writer.setProfile(profile);
		writer.setVersion(2);
		// The mustang FileAttachment used here holds raw bytes, not Base64 text. The list returned
		// by getFileAttachments is modified in place.
		writer.getFileAttachments().add(new FileAttachment("lieferschein.txt", "text/plain", "Supplement",
				attachmentText.getBytes(StandardCharsets.UTF_8)));
		return writer;
	}

	@Test
	void secondWriteReplacesTheXmlAndSameNamedAttachments() throws Exception {
		var first = writer(resource("invoice.pdf"), "EN16931", "alt").write();
		// The first output is fed back in with another profile and attachment text, which
		// exercises replacement rather than a fresh write.
		var second = writer(first, "XRECHNUNG", "neu").write();

		try (var doc = Loader.loadPDF(second)) {
			var files = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
			// Exactly these two names must remain. That shows the first write's XML is gone and
			// the attachment was replaced, not duplicated.
			assertEquals(new TreeSet<>(List.of("lieferschein.txt", "xrechnung.xml")), new TreeSet<>(files.keySet()));
			assertEquals("neu", new String(files.get("lieferschein.txt").getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8));
			// The catalog's AF array lists two associated files, one per embedded file that
			// remains.
			assertEquals(2, doc.getDocumentCatalog().getCOSObject().getCOSArray(COSName.AF).size());
			assertEquals("ZUGFeRD, XRechnung", doc.getDocumentInformation().getKeywords());
		}
	}

	@Test
	void badDateAndBlankInvoiceIdAreRefused() throws Exception {
		var writer = writer(resource("invoice.pdf"), "EN16931", "x");
		// A year-first date is rejected by the setter itself, because it parses day.month.year.
		assertThrows(DateTimeParseException.class, () -> writer.setDate("2026-12-16"));
		writer.setInvoiceId("  ");
		// A blank id passes the setter, and the failure only appears when write runs.
		assertThrows(NullPointerException.class, writer::write);
	}

	@Test
	void documentCodeIsReadFromCiiAndUblWhateverThePrefixes() throws Exception {
		// The prefixes a and b still match the rsm and ram paths, because only the namespace URIs
		// count.
		var cii = new XmlDocument("""
				<a:CrossIndustryInvoice xmlns:a="urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100"
				 xmlns:b="urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100">
				<a:ExchangedDocument><b:TypeCode>380</b:TypeCode></a:ExchangedDocument></a:CrossIndustryInvoice>""");
		assertEquals(Optional.of("380"), cii.text("/rsm:CrossIndustryInvoice/rsm:ExchangedDocument/ram:TypeCode"));
		// A UBL path on a CII document gives empty, not an error.
		assertEquals(Optional.empty(), cii.text("/ubl:Invoice/cbc:InvoiceTypeCode"));

		var ubl = new XmlDocument("""
				<Invoice xmlns="urn:oasis:names:specification:ubl:schema:xsd:Invoice-2"
				 xmlns:c="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2">
				<c:InvoiceTypeCode> 381 </c:InvoiceTypeCode></Invoice>""");
		var code = ubl.text("/ubl:Invoice/cbc:InvoiceTypeCode").orElseThrow();
		// The code is read with surrounding spaces as " 381 ", yet still maps to its name.
		assertEquals(Optional.of("Rechnungskorrektur"), InvoiceTypeCode.findName(code));
		// The leading zero makes 0380 unknown, so the lookup does not treat 0380 as 380.
		assertEquals(Optional.empty(), InvoiceTypeCode.findName("0380"));
	}

}
