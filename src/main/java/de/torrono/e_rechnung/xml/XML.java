package de.torrono.e_rechnung.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public final class XML {

	// Reads every request and writes every response.
	public static final XmlMapper XML_MAPPER = new XmlMapper();

	private XML() {
	}

}
