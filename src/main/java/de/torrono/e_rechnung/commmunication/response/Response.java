package de.torrono.e_rechnung.commmunication.response;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;

/**
 * The subtype is named in the Type attribute of the root element; a value not listed below
 * cannot be read back as a Response.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "Type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = ReadPdfResponse.class, name = "READ_PDF"),
	@JsonSubTypes.Type(value = WritePdfResponse.class, name = "WRITE_PDF"),
	@JsonSubTypes.Type(value = ValidateResponse.class, name = "VALIDATE"),
	@JsonSubTypes.Type(value = VisualizeResponse.class, name = "VISUALIZE"),
	@JsonSubTypes.Type(value = ExceptionResponse.class, name = "EXCEPTION"),
	@JsonSubTypes.Type(value = GetVersionResponse.class, name = "GET_VERSION")
})
@Data
public abstract class Response {
}
