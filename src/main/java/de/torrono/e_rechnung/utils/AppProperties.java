package de.torrono.e_rechnung.utils;

import java.io.InputStream;
import java.util.Properties;

import lombok.Getter;

/**
 * Utility-Klasse zum Zugriff auf Anwendungseigenschaften, die in der {@code app.properties}-Datei definiert sind.
 * <p>
 * Diese Klasse lädt beim ersten Zugriff alle Properties aus der Datei {@code /app.properties}
 * im Klassenpfad und stellt sie über statische Getter-Methoden bereit – aktuell nur für die Version.
 * </p>
 *
 * <p><b>Verwendung:</b></p>
 * <pre>
 * String version = AppProperties.getVersion();
 * </pre>
 */
public class AppProperties {

    private static final Properties properties = new Properties();
    private static final String VERSION_KEY_NAME = "version";

    @Getter
    private static String version = null;

    static {
        // If /app.properties is absent, the stream is null and load throws. The broad catch then
        // leaves version null, so getVersion() returns null instead of class initialisation
        // failing.
        try (InputStream inputStream = AppProperties.class.getResourceAsStream("/app.properties")) {
            properties.load(inputStream);
            version = properties.getProperty(VERSION_KEY_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
