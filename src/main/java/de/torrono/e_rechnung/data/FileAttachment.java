/*
 * Converts attachments in both directions between the mustang library's byte-holding form and this
 * Base64-text form. This lets an attachment cross the XML messages and come back byte for byte.
 */
package de.torrono.e_rechnung.data;

import de.torrono.e_rechnung.utils.Base64;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An attachment as it travels in requests and responses; data carries Base64 text.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileAttachment {

	protected String filename;
	protected String mimetype;
	protected String relation;
	protected String description;
	protected String data;

	/**
	 * Copies the four text fields unchanged. The bytes are encoded with the standard alphabet and
	 * no line breaks.
	 */
	public FileAttachment(org.mustangproject.FileAttachment fileAttachment) {
		this(fileAttachment.getFilename(), fileAttachment.getMimetype(), fileAttachment.getRelation(),
				fileAttachment.getDescription(), Base64.encodeBase64(fileAttachment.getData()));
	}

	/**
	 * Decodes with the MIME decoder, so line-wrapped data text is accepted as well.
	 */
	public org.mustangproject.FileAttachment toMustang() {
		return new org.mustangproject.FileAttachment().setFilename(this.filename).setMimetype(this.mimetype)
				.setRelation(this.relation).setDescription(this.description).setData(Base64.decodeBase64(this.data));
	}

}
