/*
 * Tests that FontWidthCorrectorUtils.correct rewrites wrong glyph widths of the fonts on a page
 * with widths measured from the embedded font program. It builds a one-page document with a simple
 * TrueType font and a CID-keyed Type0 font, both from the LiberationSans file bundled with PDFBox,
 * and spoils one width entry in each. It then runs correct and compares the results with the
 * widths read beforehand.
 */
package de.torrono.e_rechnung.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.junit.jupiter.api.Test;

class FontWidthCorrectorUtilsTest {

	/**
	 * A font file inside the PDFBox jar, found on the classpath.
	 */
	private static final String TTF = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

	@Test
	void wrongWidthsOfEmbeddedFontsOnAPageAreRewritten() throws Exception {
		try (var doc = new PDDocument()) {
			var simple = PDTrueTypeFont.load(doc, PDDocument.class.getResourceAsStream(TTF), WinAnsiEncoding.INSTANCE);
			// false embeds the whole font rather than a subset.
			var cid = PDType0Font.load(doc, PDDocument.class.getResourceAsStream(TTF), false);
			var page = new PDPage();
			page.setResources(new PDResources());
			page.getResources().add(simple);
			page.getResources().add(cid);
			doc.addPage(page);

			// code 'A' in /Widths of the simple font
			var widths = simple.getCOSObject().getCOSArray(COSName.WIDTHS);
			// /Widths starts at FirstChar, so code A (65) sits at index 65 minus FirstChar. For
			// example, FirstChar 32 gives index 33.
			var index = 'A' - simple.getCOSObject().getInt(COSName.FIRST_CHAR);
			var rightWidth = simple.getWidthFromFont('A');
			// Width 1 is far from any real glyph width, so a correction is easy to detect.
			widths.set(index, COSInteger.get(1));

			// a range entry c_first c_last w in /W of the CID font, with a wrong width
			var descendant = cid.getDescendantFont();
			// The correct width of CID 36 is read before /W is spoiled.
			var rightCidWidth = descendant.getWidthFromFont(36);
			var w = new COSArray();
			// A range entry in the form c_first c_last w gives CIDs 36 and 37 both the width 1.
			w.add(COSInteger.get(36));
			w.add(COSInteger.get(37));
			w.add(COSInteger.get(1));
			descendant.getCOSObject().setItem(COSName.W, w);

			FontWidthCorrectorUtils.correct(doc);

			assertEquals(rightWidth, ((COSNumber) widths.getObject(index)).floatValue(), 0.001f);
			var corrected = descendant.getCOSObject().getCOSArray(COSName.W);
			// After correction the entry has the list form 36 [w36 w37]: a start CID followed by
			// an array of two widths.
			assertEquals(36, ((COSNumber) corrected.getObject(0)).intValue());
			var run = (COSArray) corrected.getObject(1);
			assertEquals(2, run.size());
			assertEquals(rightCidWidth, ((COSNumber) run.getObject(0)).floatValue(), 0.001f);
		}
	}

}
