/*
 * For each argument it prints one line. A directory is walked and every regular file in it is
 * tallied by language. Any other argument is classified from its name alone. Arguments are handled
 * in order, and a failed walk stops the loop for the rest.
 */
package scan;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Prints each file's language id, or that it is unsupported; for a folder, how many of its files
 * each language has and the most frequent language.
 */
public final class LanguageIdCommand {

    int run(List<String> paths) {
        for (String argument : paths) {
            Path path = Path.of(argument);
            // A non-directory argument is never checked for existence; only the text of its name
            // decides the language or "unsupported".
            System.out.println(argument + ": " + (Files.isDirectory(path) ? countLanguages(path)
                    : SupportedLanguage.fromFileName(argument).map(SupportedLanguage::id).orElse("unsupported")));
        }
        return 0;
    }

    private static String countLanguages(Path folder) {
        EnumMap<SupportedLanguage, Long> counts = SupportedLanguage.emptyCounts();
        try (Stream<Path> files = Files.walk(folder)) {
            // Only the file name is matched, not its folders. Files with no supported language are
            // skipped rather than counted.
            files.filter(Files::isRegularFile).forEach(file -> SupportedLanguage.fromFileName(file.getFileName().toString())
                    .ifPresent(language -> counts.merge(language, 1L, Long::sum)));
        } catch (IOException error) {
            // Walk failures surface as UncheckedIOException, which propagates out of run.
            throw new UncheckedIOException(error);
        }
        // When mostFrequent gives nothing, the line reads "no supported files". Otherwise every
        // language with a count above zero is listed as "id count", joined by commas, and the most
        // frequent id is appended.
        return SupportedLanguage.mostFrequent(counts)
                .map(most -> counts.entrySet().stream().filter(entry -> entry.getValue() > 0)
                        .map(entry -> entry.getKey().id() + " " + entry.getValue())
                        .collect(Collectors.joining(", ")) + "; most frequent: " + most.id())
                .orElse("no supported files");
    }
}
