package de.torrono.e_rechnung.commmunication;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.torrono.e_rechnung.commmunication.request.Request;
import de.torrono.e_rechnung.commmunication.response.ExceptionResponse;
import de.torrono.e_rechnung.commmunication.response.Response;
import de.torrono.e_rechnung.xml.XML;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CommunicationUtils {

	private CommunicationUtils() {
	}

	// Reads the XML request from standard input; on failure an error response is sent and null returned
	public static Request receiveRequest() {
		try {
			// All of standard input is read and decoded as UTF-8, so a request through a pipe is
			// read whole.
			var inputBytes = System.in.readAllBytes();
			var inputString = new String(inputBytes, StandardCharsets.UTF_8);

			log.debug(inputString);

			return XML.XML_MAPPER.readValue(inputString, Request.class);
		} catch (IOException e) {
			log.error("Ungültige Anfrage", e);
			var response = new ExceptionResponse();
			response.setMessage("Ungültige Anfrage");
			sendResponse(response);
			return null;
		}
	}

	/**
	 * The response is printed followed by a line break on standard output. A serialization failure
	 * is only logged, so nothing is printed then.
	 */
	public static void sendResponse(Response response) {
		try {
			var data = XML.XML_MAPPER.writeValueAsString(response);

			log.debug(data);

			System.out.println(data);
		} catch (JsonProcessingException e) {
			log.error("Ungültige Antwort", e);
		}
	}

}
