/*
 * Carries the inputs for writing a PDF. Main decodes pdf and xml from Base64 and passes the other
 * fields unchanged to the matching PdfWriter setters.
 */
package de.torrono.e_rechnung.commmunication.request;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import de.torrono.e_rechnung.data.FileAttachment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@JacksonXmlRootElement(localName = "Request")
public class WritePdfRequest extends Request {

	protected String pdf;
	protected String xml;
	protected String invoiceId;
	protected String invoiceParty;
	protected String creator;
	protected String date;
	protected String profile;
	protected Integer version;

	/**
	 * Attachments sit in a FileAttachments wrapper with one FileAttachment child each; when the
	 * wrapper is absent the list stays null, and Main skips adding attachments.
	 */
	@JacksonXmlElementWrapper(localName = "FileAttachments")
	@JacksonXmlProperty(localName = "FileAttachment")
	protected List<FileAttachment> fileAttachments;

}
