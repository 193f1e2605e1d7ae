/*
 * Runs the given ReportGenerator on a finished scan, then prints the project's totals and the name
 * of each written file. It returns 0 whenever generation returns.
 */
package scan;

import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.file.Path;
import java.util.List;

/** Writes a scan's reports into the output directory and prints where they went. */
public final class ScanCommand {

    /**
     * Package-visible so ScannerCli can pass it into the scan. Here it is only printed, while the
     * generator writes wherever its own options point.
     */
    final Path outputDirectory;

    public ScanCommand(Path outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    int run(ReportGenerationInput input, ReportGenerator reportGenerator) {
        List<GeneratedReportArtifact> artifacts = reportGenerator.generate(input);
        System.out.println("Scanned " + input.projectName() + ": " + input.scanResult().getTotalCryptoFunctions()
                + " crypto functions in " + input.scanResult().getTotalGroups() + " operation groups.");
        System.out.println("Reports written to " + outputDirectory + ":");
        // Only file names are printed, in the order the generator returned them, so the report
        // document comes last.
        artifacts.forEach(artifact -> System.out.println("  " + artifact.path().getFileName()));
        return 0;
    }
}
