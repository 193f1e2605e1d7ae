package scan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Starts a command in a folder and waits for it; its messages go to this program's error stream. */
public final class SemgrepRunner {

    int run(List<String> command, Path workingDirectory) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command)
                .directory(workingDirectory.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        return process.waitFor();
    }
}
