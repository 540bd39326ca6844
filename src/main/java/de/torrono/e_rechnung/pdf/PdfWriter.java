/*
 * Builds a ZUGFeRD/Factur-X PDF from a caller-set PDF, invoice XML and attachment list, then
 * rewrites the document information. The setters normalise text fields. write() strips earlier XML
 * and matching attachments, exports through the Mustang exporter and reads the type code from the
 * XML to build the title and subject. It then corrects font widths and saves again. creator,
 * profile, version, invoiceId and invoiceParty must be set before write(), or it throws
 * NullPointerException.
 */
package de.torrono.e_rechnung.pdf;

import de.torrono.e_rechnung.utils.FontWidthCorrectorUtils;
import de.torrono.e_rechnung.utils.InvoiceTypeCode;
import de.torrono.e_rechnung.utils.PDFAttachmentUtils;
import de.torrono.e_rechnung.xml.XmlDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.Data;

import org.apache.pdfbox.Loader;
import org.dom4j.DocumentException;
import org.mustangproject.FileAttachment;
import org.mustangproject.ZUGFeRD.PDFAConformanceLevel;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromPDFA;

@Data
public class PdfWriter {
	private final ZUGFeRDExporterFromPDFA exporter = new ZUGFeRDExporterFromPDFA();
	private final List<FileAttachment> fileAttachments = new ArrayList<>();

	private String invoiceId;
	private String invoiceParty;
	private String creator;
	private LocalDate date;
	private String profile;
	private Integer version;
	private byte[] pdf;
	private byte[] xml;

	/**
	 * Null or whitespace-only input is stored as null, so write() rejects it later; for example, "
	 * R-1 " is stored as "R-1".
	 */
	public void setInvoiceId(String value) {
		if (Objects.isNull(value) || value.isBlank()) {
			this.invoiceId = null;
		} else {
			this.invoiceId = value.strip();
		}
	}

	public void setInvoiceParty(String value) {
		if (Objects.isNull(value) || value.isBlank()) {
			this.invoiceParty = null;
		} else {
			this.invoiceParty = value.strip();
		}
	}

	public void setCreator(String value) {
		if (Objects.isNull(value) || value.isBlank()) {
			this.creator = null;
		} else {
			this.creator = value.strip();
		}
	}

	/**
	 * The text must be two-digit day, two-digit month and four-digit year, separated by dots; any
	 * other shape throws DateTimeParseException.
	 */
	public void setDate(String dateText) {
		this.date = DateTimeFormatter.ofPattern("dd.MM.yyyy").parse(dateText, LocalDate::from);
	}

	/**
	 * The CII path is tried first and the UBL path only if it yields nothing. A value that is
	 * blank after trimming counts as missing and throws IllegalArgumentException.
	 */
	private String getDocumentCode() throws DocumentException {
		var content = new String(this.xml, StandardCharsets.UTF_8);
		var document = new XmlDocument(content);

		var opt = document.text("/rsm:CrossIndustryInvoice/rsm:ExchangedDocument/ram:TypeCode");

		if (opt.isEmpty()) {
			opt = document.text("/ubl:Invoice/cbc:InvoiceTypeCode");
		}

		return opt.map(String::trim).filter(Predicate.not(String::isEmpty))
				.orElseThrow(() -> new IllegalArgumentException("Document code not found in XML"));
	}

	private String getDisplayTextByDocumentCode(String documentCode) {
		return InvoiceTypeCode.findName(documentCode)
				.orElseThrow(() -> new IllegalArgumentException("Unknown document code: " + documentCode));
	}

	public byte[] write() throws IOException, DocumentException {
		var outputStream = new ByteArrayOutputStream();

		// this.pdf is overwritten with the stripped bytes, so the original input is no longer
		// held.
		this.pdf = PDFAttachmentUtils.removeXMLAndMatchingAttachments(this.pdf, this.fileAttachments);

		this.exporter.load(this.pdf);
		this.exporter.setProducer("GDI E-Rechnungsexport");
		this.exporter.setConformanceLevel(PDFAConformanceLevel.UNICODE);
		this.exporter.setCreator(Objects.requireNonNull(creator, "creator"));

		// The profile name and version are resolved together into one Mustang profile.
		var parsedProfile = Profiles.getByName(Objects.requireNonNull(profile, "profile"), Objects.requireNonNull(version, "version"));

		this.exporter.setProfile(parsedProfile);
		this.exporter.setZUGFeRDVersion(this.version);

		for (var fileAttachment : this.fileAttachments) {
			this.exporter.attachFile(fileAttachment);
		}

		this.exporter.setXML(this.xml);
		this.exporter.export(outputStream);

		// The type code is read only after export, so an unknown code throws even though the
		// export has already run.
		final var documentCode = getDocumentCode();
		final var displayText = getDisplayTextByDocumentCode(documentCode);

		// The exported bytes are reloaded with PDFBox so that fonts and metadata can be edited.
		try (var doc = Loader.loadPDF(outputStream.toByteArray())) {
			FontWidthCorrectorUtils.correct(doc, FontWidthCorrectorUtils.WidthMode.EXACT);

			var info = doc.getDocumentInformation();

			info.setTitle(displayText + " " + Objects.requireNonNull(this.invoiceId, "invoiceId"));
			info.setAuthor(Objects.requireNonNull(this.invoiceParty, "invoiceParty"));
			// The date uses the same dd.MM.yyyy pattern as setDate; an unset date throws
			// NullPointerException here.
			info.setSubject("%s %s vom %s ausgestellt von %s".formatted(displayText, this.invoiceId, this.date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), this.invoiceParty));

			// The XRECHNUNG profile gets XRechnung keywords, and every other profile gets
			// Factur-X.
			if ("XRECHNUNG".equalsIgnoreCase(parsedProfile.getName())) {
				info.setKeywords("ZUGFeRD, XRechnung");
			} else {
				info.setKeywords("ZUGFeRD, Factur-X");
			}

			// The exporter output is cleared before saving, so only the edited PDF is returned.
			outputStream.reset();
			doc.save(outputStream);
		}

		return outputStream.toByteArray();
	}
}
