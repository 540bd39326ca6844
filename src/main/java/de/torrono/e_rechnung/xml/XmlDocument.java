package de.torrono.e_rechnung.xml;

import java.util.Map;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * A parsed invoice XML whose XPath prefixes are bound here, whatever prefixes the document itself
 * declares.
 */
public class XmlDocument {

	private static final Map<String, String> NAMESPACES = Map.of(
			"rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100",
			"ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100",
			"ubl", "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2",
			"cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");

	private final Document document;

	public XmlDocument(String content) throws DocumentException {
		this.document = DocumentHelper.parseText(content);
	}

	// The text of the first node that matches, empty when none does.
	public Optional<String> text(String xpath) {
		var path = this.document.createXPath(xpath);
		path.setNamespaceURIs(NAMESPACES);
		return Optional.ofNullable(path.selectSingleNode(this.document)).map(Node::getText);
	}

}
