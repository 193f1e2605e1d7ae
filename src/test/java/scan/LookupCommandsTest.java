/*
 * Runs each lookup command through the CLI and compares what it prints with exact text, using the
 * shared runner from ScanCommandsTest with a fresh temp folder as the output directory. Some
 * checks use contains, startsWith or endsWith, so extra lines in that output are allowed.
 */
package scan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lookup commands through the CLI as the start builds it, on the generated knowledge base. */
class LookupCommandsTest {

    @TempDir
    Path folder;

    private ScanCommandsTest.Run run(String... args) {
        return ScanCommandsTest.run(folder, args);
    }

    /**
     * Ends each line with the platform separator, including the last, to match output printed line
     * by line.
     */
    private static String lines(String... lines) {
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    @Test
    void languagesListsTheSupportedIds() {
        assertEquals(lines("java, python, go, c, cpp, csharp, javascript, typescript, rust"), run("languages").out());
    }

    @Test
    void languageIdNamesFilesAndCountsFolders() throws IOException {
        Files.createDirectories(folder.resolve("src"));
        // Only A.java and the two .py files are supported; notes.txt is left out of the folder's
        // counts.
        for (String file : new String[] {"src/A.java", "src/b.py", "src/c.py", "src/notes.txt"}) {
            Files.writeString(folder.resolve(file), "");
        }

        ScanCommandsTest.Run run = run("language-id", folder.resolve("src").toString(), "Main.cs", "notes.txt");

        assertEquals(0, run.exitCode());
        // A folder gets per-language counts and the most frequent language (python, 2 against 1);
        // bare names that do not exist in the folder are classified by extension alone, and an
        // unsupported name still gives exit code 0.
        assertEquals(lines(folder.resolve("src") + ": java 1, python 2; most frequent: python", "Main.cs: csharp",
                "notes.txt: unsupported"), run.out());
    }

    @Test
    void algorithmIdFindsTheCanonicalAlgorithm() {
        // Matching ignores case and accepts an alias such as rijndael or a full transformation
        // string, which resolves to its algorithm; an unknown name is echoed back unchanged.
        assertEquals(lines("rijndael: AES (SYMMETRIC)", "aes/gcm/nopadding: AES (SYMMETRIC)", "md5: MD5 (HASH)",
                "FOO: unknown algorithm"), run("algorithm-id", "rijndael", "aes/gcm/nopadding", "md5", "FOO").out());
    }

    @Test
    void quantumRiskClassifiesTheBaselineRisk() {
        String out = run("quantum-risk", "RSA", "AES").out();

        assertTrue(out.contains(lines("RSA", "  algorithm: RSA", "  baseline quantum risk: CRITICAL",
                "  classification: QUANTUM_BROKEN (Quantum Broken)", "  action: Quantum-vulnerable")), out);
        assertTrue(out.contains(lines("AES", "  algorithm: AES", "  baseline quantum risk: MEDIUM",
                "  classification: QUANTUM_WEAKENED (Quantum Weakened)", "  action: Review quantum strength")), out);
    }

    @Test
    void subIntentGivesThePurposeOfFipsOperations() {
        // An operation with no FIPS purpose, such as none, prints only its sub-intent line.
        assertEquals(lines("encrypt", "  sub-intent: ENCRYPT", "  FIPS purpose: DATA_PROTECTION",
                "keygen", "  sub-intent: KEY_GENERATE", "  FIPS purpose: SECURITY_FUNCTION",
                "none", "  sub-intent: NONE"), run("sub-intent", "encrypt", "keygen", "none").out());
    }

    @Test
    void nserRiskDescribesSignalsAndNamesUnknownOnes() {
        // The header repeats the argument as typed while the signal line shows it upper-cased, so
        // algorithm_exposure resolves to ALGORITHM_EXPOSURE.
        String out = run("nser-risk", "HARDCODED_MODE", "algorithm_exposure", "NOPE").out();

        assertTrue(out.startsWith(lines("HARDCODED_MODE", "  signal: HARDCODED_MODE", "  label: Hardcoded mode",
                "  kind: ANTI_PATTERN (Anti-pattern)")), out);
        assertTrue(out.contains(lines("algorithm_exposure", "  signal: ALGORITHM_EXPOSURE",
                "  label: Algorithm reference detected", "  kind: OTHER_SIGNAL (Context)")), out);
        assertTrue(out.endsWith(lines("NOPE", "  signal: unknown risk signal")), out);
    }

    @Test
    void aMissingArgumentOrCommandPrintsTheUsage() {
        ScanCommandsTest.Run missing = run("quantum-risk");
        assertEquals(2, missing.exitCode());
        // A known command without its arguments exits 2 and prints only that command's usage.
        assertEquals(lines("usage: java -jar code-scanner.jar quantum-risk <algorithm>..."), missing.err());

        assertEquals(2, run().exitCode());
        // An unknown command also exits 2, and its usage text lists the other commands, such as
        // nser-risk.
        ScanCommandsTest.Run unknown = run("decrypt", "x");
        assertEquals(2, unknown.exitCode());
        assertTrue(unknown.err().contains("  nser-risk <signal>..."), unknown.err());
    }
}
