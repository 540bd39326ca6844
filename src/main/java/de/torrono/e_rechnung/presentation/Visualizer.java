/*
 * Renders invoice XML bytes to HTML through the mustang visualizer, always with German labels. It
 * returns that HTML encoded as UTF-8.
 */
package de.torrono.e_rechnung.presentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mustangproject.ZUGFeRD.ZUGFeRDVisualizer;

public final class Visualizer {

	private Visualizer() {
	}

	// HTML view of a CII or UBL invoice XML, as UTF-8 bytes.
	public static byte[] visualize(byte[] xml) throws IOException, TransformerException, ParserConfigurationException {
		// The visualizer reads the bytes as a stream. Any IO, transform or parser failure
		// propagates to the caller unchanged.
		var html = new ZUGFeRDVisualizer().visualize(new ByteArrayInputStream(xml), ZUGFeRDVisualizer.Language.DE);
		return html.getBytes(StandardCharsets.UTF_8);
	}

}
