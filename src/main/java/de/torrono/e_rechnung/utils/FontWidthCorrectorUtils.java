package de.torrono.e_rechnung.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Korrigiert fehlerhafte Glyphenbreiten in PDFs, in denen die Font-Daten (glyf, hmtx, CFF)
 * eingebettet, aber /W bzw. /Widths inkonsistent sind.
 *
 * <p>Es werden ausschließlich Breiten-Daten in den Font-Dictionaries umgeschrieben. Glyph-Outlines oder
 * Font-Programme werden nicht verändert; Breiten werden ausschließlich über
 * {@link PDFont#getWidthFromFont(int)} gelesen.</p>
 */
public final class FontWidthCorrectorUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FontWidthCorrectorUtils.class);

    // Toleranz, oberhalb derer eine Abweichung als echte Korrektur gilt (Sub-Milli-em-Rauschen ignorieren).
    private static final float WIDTH_EPSILON = 0.001f;

    // Größter gültiger CID-Wert (CIDs sind auf 0..65535 beschränkt).
    private static final int MAX_CID = 0xFFFF;

    // Modus, wie korrigierte Breiten übernommen werden.
    public enum WidthMode {
        // Breite aus dem Font exakt übernehmen (kann zu Dezimal-Breiten führen).
        EXACT,
        // Breite aus dem Font auf die nächste ganze Zahl runden.
        ROUNDED
    }

    private FontWidthCorrectorUtils() {
    }

    /**
     * Korrigiert alle Fonts des Dokuments im {@link WidthMode#EXACT}-Modus.
     *
     * @param document das zu bearbeitende Dokument; darf {@code null} sein (dann passiert nichts)
     */
    public static void correct(PDDocument document) {
        correct(document, WidthMode.EXACT);
    }

    /**
     * Korrigiert alle Fonts des Dokuments: Seiten-Ressourcen, deren XObjects (rekursiv), Annotations-
     * Erscheinungsbilder sowie die AcroForm-Default-Resources.
     *
     * <p>Jedes Resources-Dictionary wird dabei nur einmal bearbeitet.</p>
     *
     * @param document das zu bearbeitende Dokument; darf {@code null} sein (dann passiert nichts)
     * @param mode     wie korrigierte Breiten übernommen werden (exakt vs. gerundet); {@code null} bedeutet
     *                 {@link WidthMode#EXACT}
     */
    public static void correct(PDDocument document, WidthMode mode) {
        if (document == null) {
            return;
        }
        WidthMode effectiveMode = mode != null ? mode : WidthMode.EXACT;
        // Identity-based, so a Resources dictionary shared by several pages, forms or appearances
        // is corrected only once. It also stops a form that refers back to itself from recursing
        // forever.
        Set<COSDictionary> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PDPage page : document.getPages()) {
            correctResources(page.getResources(), visited, effectiveMode);
            correctAnnotations(page, visited, effectiveMode);
        }
        correctAcroFormDefaultResources(document, visited, effectiveMode);
    }

    // Recursively correct fonts inside a Resources dictionary and any form X-objects it refers to.
    // A visited set guards against cyclic or shared resource structures.
    private static void correctResources(PDResources resources, Set<COSDictionary> visited, WidthMode mode) {
        if (resources == null) {
            return;
        }
        COSDictionary key = resources.getCOSObject();
        // A dictionary seen before ends the walk here, because the fonts it holds were already
        // corrected on the first visit.
        if (key != null && !visited.add(key)) {
            return;
        }
        // A font that fails to load is logged and skipped; the remaining fonts and XObjects are
        // still processed.
        for (COSName fontName : resources.getFontNames()) {
            try {
                PDFont font = resources.getFont(fontName);
                if (font != null) {
                    correctFont(font, mode);
                }
            }
            catch (IOException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Font konnte nicht geladen werden: " + fontName.getName(), e);
                }
            }
        }
        for (COSName xObjectName : resources.getXObjectNames()) {
            try {
                PDXObject xObject = resources.getXObject(xObjectName);
                // Only form XObjects carry their own resources, so image XObjects are passed over.
                if (xObject instanceof PDFormXObject formXObject) {
                    correctResources(formXObject.getResources(), visited, mode);
                }
            }
            catch (IOException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("XObject konnte nicht geladen werden: " + xObjectName.getName(), e);
                }
            }
        }
    }

    // Während des Renderings benutzen Annotations-Form-XObjects ihre eigene /Resources.
    private static void correctAnnotations(PDPage page, Set<COSDictionary> visited, WidthMode mode) {
        List<PDAnnotation> annotations;
        try {
            annotations = page.getAnnotations();
        }
        catch (IOException e) {
            // If the annotations cannot be read, only this page's appearances are skipped; the
            // other pages and the AcroForm resources are still processed.
            LOG.warn("Annotationen der Seite konnten nicht gelesen werden.", e);
            return;
        }
        for (PDAnnotation annotation : annotations) {
            PDAppearanceDictionary appearance = annotation.getAppearance();
            if (appearance == null) {
                continue;
            }
            // Normal, rollover and down appearances may each reference different resources, so all
            // three are walked.
            correctAppearanceEntry(appearance.getNormalAppearance(), visited, mode);
            correctAppearanceEntry(appearance.getRolloverAppearance(), visited, mode);
            correctAppearanceEntry(appearance.getDownAppearance(), visited, mode);
        }
    }

    // An appearance entry may be a single stream, or a subdictionary of appearance state names to streams
    private static void correctAppearanceEntry(PDAppearanceEntry entry, Set<COSDictionary> visited, WidthMode mode) {
        if (entry == null) {
            return;
        }
        if (entry.isStream()) {
            PDAppearanceStream stream = entry.getAppearanceStream();
            if (stream != null) {
                correctResources(stream.getResources(), visited, mode);
            }
        }
        else {
            // Each appearance state, such as on and off for a check box, has its own stream with
            // its own resources.
            for (PDAppearanceStream stream : entry.getSubDictionary().values()) {
                if (stream != null) {
                    correctResources(stream.getResources(), visited, mode);
                }
            }
        }
    }

    private static void correctAcroFormDefaultResources(PDDocument document, Set<COSDictionary> visited, WidthMode mode) {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        if (catalog == null) {
            return;
        }
        PDAcroForm acroForm = catalog.getAcroForm();
        if (acroForm != null) {
            correctResources(acroForm.getDefaultResources(), visited, mode);
        }
    }

    /**
     * Korrigiert einen einzelnen Font im {@link WidthMode#EXACT}-Modus.
     *
     * @param font zu korrigierender Font; {@code null} wird ignoriert
     */
    public static void correctFont(PDFont font) {
        correctFont(font, WidthMode.EXACT);
    }

    /**
     * Korrigiert einen einzelnen Font entsprechend seines Typs: Type0 (CID) oder simple (TrueType/
     * Type1/MMType1). Type3-Fonts und nicht eingebettete Fonts werden übersprungen.
     *
     * @param font zu korrigierender Font; {@code null} wird ignoriert
     * @param mode wie korrigierte Breiten übernommen werden (exakt vs. gerundet); {@code null} bedeutet
     *             {@link WidthMode#EXACT}
     */
    public static void correctFont(PDFont font, WidthMode mode) {
        WidthMode effectiveMode = mode != null ? mode : WidthMode.EXACT;
        // Branch order matters: PDType3Font is itself a PDSimpleFont, so the Type-3 check must
        // stay ahead of the simple-font branch. A null font matches no branch and is ignored.
        if (font instanceof PDType0Font type0Font) {
            correctType0Font(type0Font, effectiveMode);
        }
        else if (font instanceof PDType3Font) {
            LOG.debug("Type-3-Font wird nicht korrigiert: {}", safeName(font));
        }
        else if (font instanceof PDSimpleFont simpleFont) {
            correctSimpleFont(simpleFont, effectiveMode);
        }
    }

    // Type-0 / CID-Font: rewrite the /W array of the descendant CIDFont from the embedded font program, keyed by CID
    private static void correctType0Font(PDType0Font font, WidthMode mode) {
        if (!font.isEmbedded()) {
            LOG.debug("Type0-Font nicht eingebettet, keine Korrektur: {}", safeName(font));
            return;
        }
        // With an Identity encoding the character code equals the CID, so the /W keys can be
        // passed straight to hasGlyph and getWidthFromFont.
        if (!isIdentityEncoding(font)) {
            LOG.warn("Type0-Font mit Nicht-Identity-Encoding wird nicht korrigiert: {}", safeName(font));
            return;
        }
        PDCIDFont descendant = font.getDescendantFont();
        if (descendant == null) {
            return;
        }
        COSDictionary descendantDict = descendant.getCOSObject();
        COSBase wBase = descendantDict.getDictionaryObject(COSName.W);
        // A descendant without a /W array is left untouched; no /W array is ever created.
        if (wBase instanceof COSArray existingW) {
            // vorhandenes /W parsen; nur die dort enthaltenen CIDs werden korrigiert
            SortedMap<Integer, Float> widthByCid = parseWArray(existingW);
            if (widthByCid.isEmpty()) {
                return;
            }
            boolean changed = false;
            // setValue on a TreeMap entry is not a structural change, so updating widths while
            // iterating is allowed.
            for (Map.Entry<Integer, Float> entry : widthByCid.entrySet()) {
                int cid = entry.getKey();
                try {
                    // CIDs ohne Glyphe im Font-Programm (z.B. in Subset-Fonts) haben keine
                    // Font-Programm-Breite und werden übersprungen.
                    if (!font.hasGlyph(cid)) {
                        continue;
                    }
                    float corrected = normalize(descendant.getWidthFromFont(cid), mode);
                    // Only deviations above WIDTH_EPSILON count. In ROUNDED mode a stored 499.6
                    // against a font width of 500 is rewritten, but a stored 500.0004 is not.
                    if (differs(corrected, entry.getValue())) {
                        entry.setValue(corrected);
                        changed = true;
                    }
                }
                catch (IOException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Breite für CID " + cid + " nicht lesbar, Originalwert bleibt.", e);
                    }
                }
            }
            if (changed) {
                // The array is rebuilt only if a width changed. The rebuild always uses the c [w1
                // w2 ...] form, so a range entry 10 12 300 comes back as 10 [300 300 300].
                descendantDict.setItem(COSName.W, buildWArray(widthByCid));
            }
        }
    }

    // Simple font (TrueType / Type1 / MMType1): overwrite only entries present in the font's /Widths array
    private static void correctSimpleFont(PDSimpleFont font, WidthMode mode) {
        if (!font.isEmbedded()) {
            LOG.debug("Simple-Font nicht eingebettet, keine Korrektur: {}", safeName(font));
            return;
        }
        if (!(font instanceof PDVectorFont vectorFont)) {
            // ohne Vektor-Glyphenzugriff lässt sich keine Breite ableiten
            LOG.debug("Simple-Font ohne Vektor-Glyphenzugriff, keine Korrektur: {}", safeName(font));
            return;
        }
        COSDictionary fontDict = font.getCOSObject();
        // -1 marks a missing /FirstChar. Entry index i belongs to code FirstChar + i; for example,
        // FirstChar 32 puts code 33 at index 1.
        int firstChar = fontDict.getInt(COSName.FIRST_CHAR, -1);
        COSBase widthsBase = fontDict.getDictionaryObject(COSName.WIDTHS);
        if (firstChar < 0 || !(widthsBase instanceof COSArray widths)) {
            return;
        }
        // Only existing /Widths slots are visited; the array is never lengthened or shortened.
        for (int index = 0; index < widths.size(); index++) {
            int code = firstChar + index;
            try {
                // nicht vorhandene Glyphen haben keine Breite im Font-Programm und werden übersprungen
                if (!vectorFont.hasGlyph(code)) {
                    continue;
                }
                float corrected = normalize(font.getWidthFromFont(code), mode);
                COSBase existing = widths.getObject(index);
                // A non-numeric entry becomes NaN and is always replaced, because differs() never
                // reports NaN as different.
                float existingWidth = existing instanceof COSNumber num ? num.floatValue() : Float.NaN;
                if (Float.isNaN(existingWidth) || differs(corrected, existingWidth)) {
                    widths.set(index, toCOSNumber(corrected));
                }
            }
            catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Breite für Code " + code + " nicht lesbar, Originalwert bleibt.", e);
                }
            }
        }
    }

    // Parse a /W array into a map from CID to width; handles both W run forms: c [w1 w2 ...] and c_first c_last w
    private static SortedMap<Integer, Float> parseWArray(COSArray w) {
        SortedMap<Integer, Float> result = new TreeMap<>();
        int n = w.size();
        int i = 0;
        // Tokens are consumed in steps of 1 (malformed), 2 (c [w ...]) or 3 (c_first c_last w).
        // Example: [1 [500 600] 10 12 300] gives 1→500, 2→600, and 10, 11, 12→300.
        while (i < n) {
            COSBase first = w.getObject(i);
            if (!(first instanceof COSNumber firstNum)) {
                i++; // skip malformed tokens
                continue;
            }
            int c = firstNum.intValue();
            // A trailing lone number has no width and ends parsing.
            if (i + 1 >= n) {
                break;
            }
            COSBase second = w.getObject(i + 1);
            if (second instanceof COSArray widths) {
                // c [w1 w2 ...]
                for (int k = 0; k < widths.size(); k++) {
                    COSBase wv = widths.getObject(k);
                    if (wv instanceof COSNumber num) {
                        result.put(c + k, num.floatValue());
                    }
                }
                i += 2;
            }
            else if (second instanceof COSNumber secondNum) {
                // c_first c_last w - if third missing we hit a truncated array, stop
                if (i + 2 >= n) {
                    break;
                }
                COSBase third = w.getObject(i + 2);
                if (third instanceof COSNumber widthNum) {
                    // restrict the range to valid CID values
                    int cFirst = Math.max(c, 0);
                    // The clamp also bounds the loop, since an upper bound of Integer.MAX_VALUE
                    // would make cid overflow and never exceed cLast. A reversed range adds
                    // nothing.
                    int cLast = Math.min(secondNum.intValue(), MAX_CID);
                    float width = widthNum.floatValue();
                    for (int cid = cFirst; cid <= cLast; cid++) {
                        // A CID listed twice keeps the width from its last occurrence.
                        result.put(cid, width);
                    }
                }
                // Three tokens are consumed even when the third is not a number, which drops that
                // run.
                i += 3;
            }
            else {
                i++;
            }
        }
        return result;
    }

    // Rebuild a normalized, consecutive-range /W array from a CID->width map
    private static COSArray buildWArray(SortedMap<Integer, Float> widthByCid) {
        COSArray result = new COSArray();
        // Runs split wherever CIDs are not consecutive: {1=500, 2=600, 5=300} becomes [1 [500 600]
        // 5 [300]]. The initial expected value only matters until currentRun is set.
        int expected = Integer.MIN_VALUE;
        COSArray currentRun = null;
        for (Map.Entry<Integer, Float> entry : widthByCid.entrySet()) {
            int cid = entry.getKey();
            float width = entry.getValue();
            if (currentRun == null || cid != expected) {
                currentRun = new COSArray();
                result.add(COSInteger.get(cid));
                result.add(currentRun);
            }
            currentRun.add(toCOSNumber(width));
            expected = cid + 1;
        }
        return result;
    }

    private static boolean isIdentityEncoding(PDType0Font font) {
        COSBase encoding = font.getCOSObject().getDictionaryObject(COSName.ENCODING);
        if (encoding instanceof COSName name) {
            String n = name.getName();
            // The plain name Identity is accepted alongside Identity-H and Identity-V.
            return "Identity-H".equals(n) || "Identity-V".equals(n) || "Identity".equals(n);
        }
        return false;
    }

    // ROUNDED rounds the width to the nearest integer.
    // EXACT leaves widths unchanged.
    private static float normalize(float width, WidthMode mode) {
        // Math.round on a float rounds halves up: 612.5 becomes 613, and 612.4 becomes 612.
        return mode == WidthMode.ROUNDED ? Math.round(width) : width;
    }

    private static COSNumber toCOSNumber(float width) {
        // Whole values are written as integers, so 500.0 becomes 500. NaN, infinities and
        // fractions such as 500.25 stay COSFloat.
        if (!Float.isInfinite(width) && !Float.isNaN(width) && width == Math.rint(width)) {
            return COSInteger.get((long) width);
        }
        return new COSFloat(width);
    }

    private static boolean differs(float a, float b) {
        // NaN on either side makes the comparison false, so NaN never counts as a difference.
        return Math.abs(a - b) > WIDTH_EPSILON;
    }

    private static String safeName(PDFont font) {
        String name = font.getName();
        return name != null ? name : "<unbekannt>";
    }
}
