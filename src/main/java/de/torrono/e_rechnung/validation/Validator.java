package de.torrono.e_rechnung.validation;

import java.nio.charset.StandardCharsets;

import org.mustangproject.validator.ZUGFeRDValidator;

public final class Validator {

	private Validator() {
	}

	// XML validation report for a PDF or an XML, as UTF-8 bytes.
	public static byte[] validate(byte[] data) {
		var report = new ZUGFeRDValidator().validate(data, "data");
		return report.getBytes(StandardCharsets.UTF_8);
	}

}
