/*
 * Tests removeXMLAndMatchingAttachments on a PDF whose embedded-files name tree keeps its names in
 * a kid leaf rather than in the root. Once factur-x.xml is removed and an empty list is passed,
 * keep.txt must still be found through the root, and the leaf must hold only that one name.
 */
package de.torrono.e_rechnung.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.jupiter.api.Test;

class PDFAttachmentUtilsTest {

	/**
	 * Each embedded file's content is the bytes of its own name, in the platform default charset.
	 */
	static PDComplexFileSpecification file(PDDocument doc, String name) throws Exception {
		var fileSpec = new PDComplexFileSpecification();
		fileSpec.setFile(name);
		fileSpec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(name.getBytes())));
		return fileSpec;
	}

	@Test
	void removalKeepsTheOtherFilesOfATreeWithKidsFindable() throws Exception {
		var out = new ByteArrayOutputStream();
		try (var doc = new PDDocument()) {
			doc.addPage(new PDPage());
			var leaf = new PDEmbeddedFilesNameTreeNode();
			leaf.setNames(Map.of("factur-x.xml", file(doc, "factur-x.xml"), "keep.txt", file(doc, "keep.txt")));
			var root = new PDEmbeddedFilesNameTreeNode();
			// The root holds only kids and no Names array, which is the case under test.
			root.setKids(List.of(leaf));
			var names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setEmbeddedFiles(root);
			doc.getDocumentCatalog().setNames(names);
			// Saved to bytes, because the method under test takes and returns a byte array.
			doc.save(out);
		}

		// With an empty list, keep.txt staying shows that nothing beyond the XML was removed.
		var result = PDFAttachmentUtils.removeXMLAndMatchingAttachments(out.toByteArray(), List.of());
		try (var doc = Loader.loadPDF(result)) {
			var root = doc.getDocumentCatalog().getNames().getEmbeddedFiles();
			// The root still has no names of its own, so finding keep.txt requires walking into
			// the kid.
			assertNull(root.getNames());
			assertNotNull(root.getValue("keep.txt"));
			assertEquals(1, root.getKids().get(0).getNames().size());
		}
	}

}
