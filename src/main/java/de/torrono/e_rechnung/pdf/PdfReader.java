/*
 * Parses a PDF byte array once, at construction, with the Mustang ZUGFeRD importer. It keeps the
 * embedded invoice XML as UTF-8 bytes, or null when the importer returns none. The remaining file
 * attachments are kept as a mutable list.
 */
package de.torrono.e_rechnung.pdf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.mustangproject.FileAttachment;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;

@Data
public class PdfReader {
	private final byte[] pdf;
	private final byte[] xml;
	private final List<FileAttachment> fileAttachments;

	public PdfReader(byte[] pdf) {
		this.pdf = Objects.requireNonNull(pdf, "pdf");

		var inputStream = new ByteArrayInputStream(this.pdf);
		var importer = new ZUGFeRDImporter(inputStream);

		String xml = importer.getUTF8();

		if (Objects.nonNull(xml)) {
			this.xml = xml.getBytes(StandardCharsets.UTF_8);
		} else {
			this.xml = null;
		}

		// the embedded invoice XML is kept separately, not as an attachment
		this.fileAttachments = new ArrayList<>(importer.getFileAttachmentsPDF());
		this.fileAttachments.removeIf(fileAttachment -> Arrays.equals(this.xml, fileAttachment.getData()));
	}
}
