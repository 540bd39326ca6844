/*
 * Loads a PDF from bytes and drops embedded file specifications that are either named factur-x.xml
 * or xrechnung.xml or whose name equals, ignoring case, one of the given attachments' names. The
 * removal happens in two places: the embedded-files name tree under the catalog's /Names, and the
 * catalog's /AF array. Both use shouldRemove as their single matching rule. The document is then
 * saved to a new byte array; if loading, walking or saving throws an IOException, the input array
 * is returned unchanged, so callers cannot tell from the result whether anything was removed.
 */
package de.torrono.e_rechnung.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.mustangproject.FileAttachment;

public class PDFAttachmentUtils {

    /**
     * Name of the catalog entry holding the associated-files array; it is turned into a COSName
     * when looked up.
     */
    private static final String AF_KEY = "AF";


    /**
     * Remove XML attachments (factur-x/xrechnung) and attachments matching given filenames from a PDF byte array.
     *
     * @param bytes           input PDF
     * @param fileAttachments list of FileAttachment objects
     * @return updated PDF bytes, or the input bytes if the PDF could not be processed
     */
    public static byte[] removeXMLAndMatchingAttachments(byte[] bytes, List<FileAttachment> fileAttachments) {
        // try-with-resources closes the loaded document on both the success and the error path.
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();

            // 1) Remove XML and matching entries from Catalog.Names./EmbeddedFiles
            PDDocumentNameDictionary names = catalog.getNames();
            if (Objects.nonNull(names)) {
                PDEmbeddedFilesNameTreeNode efTree = names.getEmbeddedFiles();
                if (Objects.nonNull(efTree)) {
                    walkTree(efTree, fileAttachments);
                }
            }

            // 2) Remove matching entries from Catalog./AF
            removeFromAFArray(doc, fileAttachments);

            // 3) Save result
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Saving re-serializes the whole document, so the returned bytes can differ from the
            // input even when no entry matched.
            doc.save(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ignored) {
        }
        // Only reached after an IOException, which means the caller gets back the original,
        // unmodified PDF.
        return bytes;
    }

    private static void walkTree(PDNameTreeNode<PDComplexFileSpecification> node, List<FileAttachment> attachments) throws IOException {
        Map<String, PDComplexFileSpecification> sourceNames = node.getNames();
        // Intermediate nodes may have no names and then get an empty map, which is not written back.
        // The TreeMap keeps the remaining entries ordered by key.
        Map<String, PDComplexFileSpecification> files = new TreeMap<>(Objects.isNull(sourceNames) ? Map.of() : sourceNames);
        // Iterating over a separate copy of the keys lets files.remove run inside the loop without
        // a ConcurrentModificationException.
        Set<String> keys = Set.copyOf(files.keySet());

        for (String key : keys) {
            PDComplexFileSpecification fileSpec = files.get(key);
            // Entries whose specification is null are kept.
            if (Objects.nonNull(fileSpec) && shouldRemove(fileSpec, attachments)) {
                files.remove(key);
            }
        }
        if (Objects.nonNull(sourceNames)) {
            node.setNames(files);
        }

        // Recursion visits every kid node, so matching entries are removed at any depth of the
        // name tree.
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (Objects.nonNull(kids)) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                walkTree(kid, attachments);
            }
        }
    }

    private static void removeFromAFArray(PDDocument doc, List<FileAttachment> attachments) {
        COSDictionary catalogDict = doc.getDocumentCatalog().getCOSObject();
        COSBase afEntry = catalogDict.getItem(COSName.getPDFName(AF_KEY));
        COSArray afArray = resolveArray(afEntry);
        if (Objects.isNull(afArray)) {
            return;
        }

        // Walking backwards means remove(i) only shifts entries that have already been checked;
        // e.g. with three entries, removing index 2 and then 1 leaves index 0 intact.
        for (int i = afArray.size() - 1; i >= 0; i--) {
            COSDictionary fsDict = resolveDictionary(afArray.get(i));
            // Entries that are not dictionaries, directly or through a reference, are left in the
            // array.
            if (Objects.isNull(fsDict)) {
                continue;
            }

            PDComplexFileSpecification fs = new PDComplexFileSpecification(fsDict);
            if (shouldRemove(fs, attachments)) {
                afArray.remove(i);
            }
        }
    }

    private static boolean shouldRemove(PDComplexFileSpecification fileSpec, List<FileAttachment> attachments) {
        String filename = fileSpec.getFilename();
        if (Objects.isNull(filename)) {
            return false;
        }
        // Path separators of both kinds are unified before taking the last segment, e.g.
        // "docs\\factur-x.xml" becomes "docs/factur-x.xml" and then "factur-x.xml"; a name that is
        // only "/" has no last segment and becomes an empty name.
        if (filename.contains("\\") || filename.contains("/")) {
            // reduce a path to its plain file name
            Path fileNamePath = Path.of(filename.replace('\\', '/')).getFileName();
            filename = Objects.isNull(fileNamePath) ? "" : fileNamePath.toString();
        }
        // These two XML names are removed whatever the attachment list contains.
        if ("factur-x.xml".equalsIgnoreCase(filename) || "xrechnung.xml".equalsIgnoreCase(filename)) {
            return true;
        }

        // The attachment list must not be null; an attachment whose file name is null never
        // matches.
        for (FileAttachment attachment : attachments) {
            if (filename.equalsIgnoreCase(attachment.getFilename())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the array either directly or through an indirect reference; anything else yields
     * null and the /AF step does nothing.
     */
    private static COSArray resolveArray(COSBase base) {
        if (base instanceof COSArray) {
            return (COSArray) base;
        }
        if (base instanceof COSObject && ((COSObject) base).getObject() instanceof COSArray) {
            return (COSArray) ((COSObject) base).getObject();
        }
        return null;
    }

    /**
     * Resolves one level of indirect reference; any other object type yields null.
     */
    private static COSDictionary resolveDictionary(COSBase base) {
        COSBase resolved = base;
        if (resolved instanceof COSObject) {
            resolved = ((COSObject) resolved).getObject();
        }
        if (resolved instanceof COSDictionary) {
            return (COSDictionary) resolved;
        }
        return null;
    }
}
