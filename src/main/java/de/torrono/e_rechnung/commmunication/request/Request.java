/*
 * Abstract base for every incoming XML request. Jackson reads the "Type" property to pick the
 * subclass, so a request whose Type is WRITE_PDF is deserialized as a WritePdfRequest.
 */
package de.torrono.e_rechnung.commmunication.request;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "Type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = ReadPdfRequest.class, name = "READ_PDF"),
		@JsonSubTypes.Type(value = WritePdfRequest.class, name = "WRITE_PDF"),
		@JsonSubTypes.Type(value = ValidateRequest.class, name = "VALIDATE"),
		@JsonSubTypes.Type(value = VisualizeRequest.class, name = "VISUALIZE"),
		@JsonSubTypes.Type(value = GetVersionRequest.class, name = "GET_VERSION")
})
@Data
public abstract class Request {

	// logLevel is read from an attribute of the root element rather than from a child element.
	@JacksonXmlProperty(isAttribute = true)
	protected String logLevel;

}
