package scan;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Reads the settings from system properties, else environment variables, else the defaults: the
 * folder "scanner-reports" under the working directory and every report format.
 */
public final class ScannerSettingsLoader {

    public static ScannerSettings load() {
        String outputDirectory = setting("scanner.outputDirectory", "SCANNER_OUTPUT_DIRECTORY", "scanner-reports");
        String reportFormat = setting("scanner.reportFormat", "SCANNER_REPORT_FORMAT", "all");
        return new ScannerSettings(Path.of(outputDirectory).toAbsolutePath(),
                reportFormat.trim().toLowerCase(Locale.ROOT));
    }

    /** A system property, else an environment variable, else the fallback; blank counts as unset. */
    static String setting(String property, String variable, String fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            value = System.getenv(variable);
        }
        return value == null || value.isBlank() ? fallback : value;
    }
}
