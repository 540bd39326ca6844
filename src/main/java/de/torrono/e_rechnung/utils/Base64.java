package de.torrono.e_rechnung.utils;

/**
 * Base64 text of the binary fields in requests and responses. Decoding accepts line breaks, as
 * wrapped Base64 text carries them.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decodeBase64(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

}
