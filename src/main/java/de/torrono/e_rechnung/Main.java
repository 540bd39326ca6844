/*
 * Handles one request per run: it reads a request from standard input, applies its log level, and
 * dispatches on the concrete request type to the PDF reader, PDF writer, visualizer, validator or
 * version lookup. Binary payloads arrive and leave Base64-encoded, so each branch decodes its
 * input, calls the worker, encodes the result and sends it back through CommunicationUtils. Each
 * branch catches its own exceptions and answers with an ExceptionResponse carrying a fixed German
 * message. The outer handler covers anything thrown outside those branches.
 */
package de.torrono.e_rechnung;

import de.torrono.e_rechnung.commmunication.CommunicationUtils;
import de.torrono.e_rechnung.commmunication.request.GetVersionRequest;
import de.torrono.e_rechnung.commmunication.request.ReadPdfRequest;
import de.torrono.e_rechnung.commmunication.request.ValidateRequest;
import de.torrono.e_rechnung.commmunication.request.VisualizeRequest;
import de.torrono.e_rechnung.commmunication.request.WritePdfRequest;
import de.torrono.e_rechnung.commmunication.response.ExceptionResponse;
import de.torrono.e_rechnung.commmunication.response.GetVersionResponse;
import de.torrono.e_rechnung.commmunication.response.ReadPdfResponse;
import de.torrono.e_rechnung.commmunication.response.ValidateResponse;
import de.torrono.e_rechnung.commmunication.response.VisualizeResponse;
import de.torrono.e_rechnung.commmunication.response.WritePdfResponse;
import de.torrono.e_rechnung.data.FileAttachment;
import de.torrono.e_rechnung.log.LogUtils;
import de.torrono.e_rechnung.pdf.PdfReader;
import de.torrono.e_rechnung.pdf.PdfWriter;
import de.torrono.e_rechnung.presentation.Visualizer;
import de.torrono.e_rechnung.utils.AppProperties;
import de.torrono.e_rechnung.utils.Base64;
import de.torrono.e_rechnung.validation.Validator;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Main {

	public static void main(String[] args) {
		try {
			var genericRequest = CommunicationUtils.receiveRequest();

			// receiveRequest returns null only after it has already written an error response for
			// unreadable input, so returning here avoids sending a second response.
			if (Objects.isNull(genericRequest)) {
				return;
			}

			// The level is set before dispatching, so any logging inside the branches below uses
			// the level the caller asked for.
			LogUtils.setLogLevel(genericRequest.getLogLevel());

			if (genericRequest instanceof ReadPdfRequest readPdfRequest) {

				try {

					var pdf = Base64.decodeBase64(readPdfRequest.getPdf());

					var pdfReader = new PdfReader(pdf);

					var response = new ReadPdfResponse();

					// The pdf and xml fields are filled only when the reader produced them;
					// otherwise they stay unset in the response.
					if (Objects.nonNull(pdfReader.getPdf())) {
						response.setPdf(Base64.encodeBase64(pdfReader.getPdf()));
					}

					if (Objects.nonNull(pdfReader.getXml())) {
						response.setXml(Base64.encodeBase64(pdfReader.getXml()));
					}

					// Each attachment from the reader is wrapped through the FileAttachment
					// constructor so it can be serialized in the response.
					response.setFileAttachments(pdfReader.getFileAttachments().stream().map(FileAttachment::new).toList());

					CommunicationUtils.sendResponse(response);
				} catch (Exception e) {
					log.error("PDF konnte nicht ausgelesen werden", e);
					var response = new ExceptionResponse();
					response.setMessage("PDF konnte nicht ausgelesen werden");
					CommunicationUtils.sendResponse(response);
				}

			} else if (genericRequest instanceof WritePdfRequest writePdfRequest) {

				try {

					var pdf = Base64.decodeBase64(writePdfRequest.getPdf());
					// Both payloads are decoded before the writer is configured, so malformed
					// Base64 fails here and write() is never reached.
					var xml = Base64.decodeBase64(writePdfRequest.getXml());

					var pdfWriter = new PdfWriter();

					pdfWriter.setPdf(pdf);
					pdfWriter.setXml(xml);
					// The remaining request fields are handed to the writer unchanged; any checks
					// on them happen inside PdfWriter.
					pdfWriter.setInvoiceId(writePdfRequest.getInvoiceId());
					pdfWriter.setInvoiceParty(writePdfRequest.getInvoiceParty());
					pdfWriter.setDate(writePdfRequest.getDate());
					pdfWriter.setCreator(writePdfRequest.getCreator());
					pdfWriter.setProfile(writePdfRequest.getProfile());
					pdfWriter.setVersion(writePdfRequest.getVersion());

					// Attachments, if the request has any, are converted with toMustang and appended
					// to the writer's own list before write() runs.
					if (Objects.nonNull(writePdfRequest.getFileAttachments())) {
						pdfWriter.getFileAttachments().addAll(writePdfRequest.getFileAttachments().stream().map(FileAttachment::toMustang).toList());
					}

					var response = new WritePdfResponse();

					// write() runs only after all setters and attachments have been applied, and
					// its bytes are Base64-encoded for the response.
					response.setPdf(Base64.encodeBase64(pdfWriter.write()));

					CommunicationUtils.sendResponse(response);
				} catch (Exception e) {
					log.error("PDF konnte nicht konvertiert werden", e);
					var response = new ExceptionResponse();
					response.setMessage("PDF konnte nicht konvertiert werden");
					CommunicationUtils.sendResponse(response);
				}

			} else if (genericRequest instanceof VisualizeRequest visualizeRequest) {

				try {

					var bytes = Base64.decodeBase64(visualizeRequest.getXml());

					var html = Visualizer.visualize(bytes);

					var response = new VisualizeResponse();
					response.setHtml(Base64.encodeBase64(html));

					CommunicationUtils.sendResponse(response);
				} catch (Exception e) {
					log.error("XML konnte nicht visualisiert werden", e);
					var response = new ExceptionResponse();
					response.setMessage("XML konnte nicht visualisiert werden");
					CommunicationUtils.sendResponse(response);
				}

			} else if (genericRequest instanceof ValidateRequest validateRequest) {

				try {
					var data = Base64.decodeBase64(validateRequest.getData());

					// The validator's result is returned as bytes and sent back in the xml field
					// of the response.
					var bytes = Validator.validate(data);

					var response = new ValidateResponse();
					response.setXml(Base64.encodeBase64(bytes));

					CommunicationUtils.sendResponse(response);
				} catch (Exception e) {
					log.error("PDF/XML konnte nicht validiert werden", e);
					var response = new ExceptionResponse();
					response.setMessage("PDF/XML konnte nicht validiert werden");
					CommunicationUtils.sendResponse(response);
				}
			} else if (genericRequest instanceof GetVersionRequest) {

				try {

					var response = new GetVersionResponse();

					response.setVersion(AppProperties.getVersion());

					CommunicationUtils.sendResponse(response);
				} catch (Exception e) {
					log.error("Version konnte nicht abgerufen werden", e);
					var response = new ExceptionResponse();
					response.setMessage("Version konnte nicht abgerufen werden");
					CommunicationUtils.sendResponse(response);
				}
			} else {
				log.error("Ungültige Anfrage");
				var response = new ExceptionResponse();
				response.setMessage("Ungültige Anfrage");
				CommunicationUtils.sendResponse(response);
			}
		} catch (Exception e) {
			log.error("Unerwarteter Fehler", e);
			var response = new ExceptionResponse();
			response.setMessage(e.getMessage());
			CommunicationUtils.sendResponse(response);
		}
	}

}
