/*
 * Request read from the root element Request. Its xml field holds the Base64 text of the invoice
 * XML to render, and equality and toString include the inherited fields.
 */
package de.torrono.e_rechnung.commmunication.request;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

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
public class VisualizeRequest extends Request {

	protected String xml;

}
