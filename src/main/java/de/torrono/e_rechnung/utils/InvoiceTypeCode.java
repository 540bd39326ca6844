/*
 * Maps invoice type code strings to German display names through a fixed table that is built once
 * when the class loads and cannot be changed afterwards. getName does the only lookup, and
 * findName and getNameOrDefault wrap its result as an Optional or as a caller-supplied fallback.
 * Lookup removes surrounding whitespace but otherwise needs an exact key, so " 380 " finds the
 * same entry as "380", while "0380", null or an unlisted code all give no name.
 */
package de.torrono.e_rechnung.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Enthält deutschsprachige Namen zu Werten der Code-Liste "Invoice type code identifier".
 */
public final class InvoiceTypeCode {

    /**
     * Keys are the code strings exactly as stored, with no leading zeros and no padding, so
     * callers must pass codes in that form apart from surrounding whitespace.
     */
    private static final Map<String, String> NAMES;

    static {
        // A plain HashMap is enough because entries are only ever read by key, never iterated in
        // order.
        Map<String, String> m = new HashMap<>();
        m.put("71", "Zahlungsaufforderung");
        m.put("80", "Belastungsanzeige für Waren oder Dienstleistungen");
        m.put("81", "Gutschriftsanzeige für Waren oder Dienstleistungen");
        m.put("82", "Verbrauchsabrechnung");
        m.put("83", "Gutschriftsanzeige für finanzielle Anpassungen");
        m.put("84", "Belastungsanzeige für finanzielle Anpassungen");
        m.put("102", "Steuerbescheid");
        m.put("130", "Rechnungsdatenblatt");
        m.put("202", "Direktzahlungsbewertung");
        m.put("203", "Vorläufige Zahlungsbewertung");
        m.put("204", "Zahlungsbewertung");
        m.put("211", "Abschlagsrechnung");
        m.put("218", "Schlusszahlungsaufforderung nach Fertigstellung");
        m.put("219", "Zahlungsaufforderung für fertiggestellte Einheiten");
        m.put("261", "Selbst ausgestellte Gutschrift");
        m.put("262", "Sammelgutschrift für Waren und Dienstleistungen");
        m.put("295", "Preisänderungsrechnung");
        m.put("296", "Gutschrift für Preisänderung");
        m.put("308", "Delkredere-Gutschrift");
        m.put("325", "Proforma-Rechnung");
        m.put("326", "Teilrechnung");
        m.put("331", "Handelsrechnung mit Packliste");
        m.put("380", "Handelsrechnung");
        m.put("381", "Rechnungskorrektur");
        m.put("382", "Provisionsabrechnung");
        m.put("383", "Belastungsanzeige");
        m.put("384", "Korrigierte Rechnung");
        m.put("385", "Sammelrechnung");
        m.put("386", "Anzahlungsrechnung");
        m.put("387", "Mietrechnung");
        m.put("388", "Steuerrechnung");
        m.put("389", "Gutschrift im Gutschriftverfahren");
        m.put("390", "Delkredere-Rechnung");
        m.put("393", "Factoring-Rechnung");
        m.put("394", "Leasingrechnung");
        m.put("395", "Konsignationsrechnung");
        m.put("396", "Factoring-Gutschrift");
        m.put("420", "OCR-Zahlungsgutschrift");
        m.put("456", "Belastungsavis");
        m.put("457", "Stornierung einer Belastung");
        m.put("458", "Stornierung einer Gutschrift");
        m.put("471", "Korrigierte selbst ausgestellte Rechnung");
        m.put("472", "Korrigierte Factoring-Rechnung");
        m.put("473", "Korrigierte selbst ausgestellte Factoring-Rechnung");
        m.put("500", "Selbst ausgestellte Anzahlungsrechnung");
        m.put("501", "Selbst ausgestellte Factoring-Rechnung");
        m.put("502", "Korrigierte selbst ausgestellte Factoring-Gutschrift");
        m.put("503", "Korrigierte Anzahlungsgutschrift");
        m.put("527", "Selbst ausgestellte Belastungsanzeige");
        m.put("532", "Spediteurgutschrift");
        m.put("553", "Abweichungsbericht zur Spediteurrechnung");
        m.put("575", "Versicherungsrechnung");
        m.put("623", "Spediteurrechnung");
        m.put("633", "Hafengebührenbeleg");
        m.put("751", "Rechnungsinformation für Buchhaltungszwecke");
        m.put("780", "Frachtrechnung");
        m.put("817", "Schadensmeldung");
        m.put("870", "Konsulatsrechnung");
        m.put("875", "Abschlagsrechnung Bauleistungen");
        m.put("876", "Teilschlussrechnung Bauleistungen");
        m.put("877", "Schlussrechnung Bauleistungen");
        m.put("935", "Zollrechnung");
        // The unmodifiable view makes any attempt to change the table through NAMES throw
        // UnsupportedOperationException, so every lookup sees the same content.
        NAMES = Collections.unmodifiableMap(m);
    }

    /**
     * The class is only used through its static methods, so no instances are created.
     */
    private InvoiceTypeCode() {
    }

    /**
     * Liefert den deutschsprachigen Namen für einen Invoice Type Code.
     *
     * @param code Invoice Type Code, z. B. "380"
     * @return lesbarer Name oder {@code null}, wenn der Code unbekannt ist
     */
    public static String getName(String code) {
        // The early return keeps trim() from being called on null.
        if (code == null) return null;
        // trim() strips whitespace at both ends, e.g. " 380\n" becomes "380" and yields
        // "Handelsrechnung"; case and leading zeros are not normalized.
        return NAMES.get(code.trim());
    }

    /**
     * Liefert den deutschsprachigen Namen für einen Invoice Type Code als Optional.
     */
    public static Optional<String> findName(String code) {
        // Unknown, null or whitespace-padded unknown codes all become Optional.empty().
        return Optional.ofNullable(getName(code));
    }

    /**
     * Liefert den Namen oder einen Fallback, falls der Code unbekannt ist.
     */
    public static String getNameOrDefault(String code, String defaultName) {
        // defaultName is returned unchanged, so passing null here gives the same result as
        // getName.
        String n = getName(code);
        return (n != null) ? n : defaultName;
    }
}
