package scan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs semgrep from the PATH over a source folder, skipping the given folders. Paths in the results
 * are relative to the source folder.
 */
public final class SemgrepExecutor {

    private final SemgrepRunner runner;

    public SemgrepExecutor(SemgrepRunner runner) {
        this.runner = runner;
    }

    /** Semgrep exits 0 or 1 when it ran; 2 and above mean the run failed. */
    void execute(Path rules, Path sourceDirectory, List<String> skipFolders, Path results) {
        List<String> command = new ArrayList<>(List.of("semgrep", "scan", "--config", rules.toAbsolutePath().toString(),
                "--json", "--output", results.toAbsolutePath().toString(), "--metrics", "off",
                "--disable-version-check"));
        for (String folder : skipFolders) {
            command.add("--exclude");
            command.add(folder);
        }
        command.add(".");
        int exitCode;
        try {
            exitCode = runner.run(command, sourceDirectory);
        } catch (IOException missing) {
            throw new IllegalStateException("semgrep was not found on the PATH; install it as the README shows");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("semgrep was interrupted");
        }
        if (exitCode >= 2) {
            throw new IllegalStateException("semgrep failed with exit code " + exitCode + "; its messages are above");
        }
    }
}
