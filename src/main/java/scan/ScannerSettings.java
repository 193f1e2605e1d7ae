package scan;

import java.nio.file.Path;

/** Where the reports go and which of them are written (all, json, sarif or cyclonedx). */
public final class ScannerSettings {

    public final Path outputDirectory;
    public final String reportFormat;

    public ScannerSettings(Path outputDirectory, String reportFormat) {
        this.outputDirectory = outputDirectory;
        this.reportFormat = reportFormat;
    }
}
