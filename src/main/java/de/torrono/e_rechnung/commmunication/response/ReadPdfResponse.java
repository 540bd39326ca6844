/*
 * Response written under the root element Response for reading a PDF. The xml field carries the
 * Base64 text of the embedded invoice XML, byte-equal to what was written, and fileAttachments
 * carries the other embedded files in their Base64-text form.
 */
package de.torrono.e_rechnung.commmunication.response;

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
@JacksonXmlRootElement(localName = "Response")
public class ReadPdfResponse extends Response {

	protected String pdf;
	protected String xml;

	/**
	 * The two annotations put one FileAttachment element per entry inside a single FileAttachments
	 * wrapper. That is the layout MainTest counts and reads back.
	 */
	@JacksonXmlElementWrapper(localName = "FileAttachments")
	@JacksonXmlProperty(localName = "FileAttachment")
	protected List<FileAttachment> fileAttachments;

}
