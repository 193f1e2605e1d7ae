/*
 * Builds a small multi-language source tree once and scans it through the CLI in-process, then
 * reads back the JSON, SARIF and CBOM files written to a per-test output folder. The static run
 * helper redirects System.out and System.err and sets the output-directory property for one CLI
 * call, then restores all three. The group and texts helpers pull values out of the reports so the
 * tests can compare plain lists.
 */
package scan;

import com.evnonex.codescanner.ScannerServiceApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scans a small tree through the CLI as the start builds it; semgrep must be on the PATH. */
class ScanCommandsTest {

    /**
     * Static, so the tree written in writeTree is shared by every test; output is a new folder per
     * test.
     */
    @TempDir
    static Path source;
    @TempDir
    Path output;

    private static final ObjectMapper JSON = new ObjectMapper();

    record Run(int exitCode, String out, String err) {
    }

    /** Runs the start's CLI with the reports going to {@code output}, capturing what it prints. */
    static Run run(Path output, String... args) {
        System.setProperty("scanner.outputDirectory", output.toString());
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(errors, true));
            int exitCode = ScannerServiceApplication.createCli().run(args);
            return new Run(exitCode, printed.toString(), errors.toString());
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("scanner.outputDirectory");
        }
    }

    @BeforeAll
    static void writeTree() throws IOException {
        write("java/Vault.java", """
                import javax.crypto.Cipher;
                import javax.crypto.spec.SecretKeySpec;

                class Vault {
                    byte[] seal(byte[] data) throws Exception {
                        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        return cipher.doFinal(data);
                    }
                }
                """);
        write("py/digest.py", "import hashlib\n\n\ndef digest(data):\n    return hashlib.md5(data).hexdigest()\n");
        write("cs/Box.cs", """
                using System.Security.Cryptography;

                class Box
                {
                    byte[] Seal(byte[] data, byte[] iv)
                    {
                        using var aes = Aes.Create();
                        aes.Key = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
                        return aes.EncryptCbc(data, iv);
                    }
                }
                """);
        // Gives the legacy folder an md5 call of its own, so the --skip test can show that it
        // drops out of the findings.
        write("legacy/Old.py", "import hashlib\nold = hashlib.md5(b\"x\")\n");
    }

    private static void write(String file, String text) throws IOException {
        Files.createDirectories(source.resolve(file).getParent());
        Files.writeString(source.resolve(file), text);
    }

    private JsonNode report(String name) throws IOException {
        return JSON.readTree(output.resolve(name).toFile());
    }

    /**
     * Finds a group by file and by the rule id of its first step, since one file can hold several
     * groups; an AssertionError names the missing group.
     */
    private static JsonNode group(JsonNode report, String file, String firstRule) {
        for (JsonNode group : report.path("groups")) {
            if (group.path("file").asText().equals(file)
                    && group.path("steps").get(0).path("ruleId").asText().equals(firstRule)) {
                return group;
            }
        }
        throw new AssertionError("no group of " + firstRule + " in " + file);
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        // An empty field name reads array items as plain values, as for the cwes arrays of
        // strings.
        array.forEach(item -> values.add(field.isEmpty() ? item.asText() : item.path(field).asText()));
        return values;
    }

    @Test
    void scanWritesEveryReport() throws IOException {
        Run run = run(output, "scan", source.toString());

        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("Reports written to " + output), run.out());
        JsonNode report = report("crypto-report.json");
        JsonNode cipher = group(report, "java/Vault.java", "java-cipher-getinstance");
        // The three Java calls on the same cipher land in one group whose steps follow source
        // order.
        assertEquals(List.of("java-cipher-getinstance", "java-cipher-init", "java-cipher-dofinal"),
                texts(cipher.path("steps"), "ruleId"));
        JsonNode aes = group(report, "cs/Box.cs", "csharp-aes-create");
        assertEquals(List.of("CWE-321"), texts(aes.path("risk").path("cwes"), ""));
        assertEquals(List.of("CWE-321"),
                texts(group(report, "java/Vault.java", "java-secretkeyspec").path("risk").path("cwes"), ""));
        JsonNode md5 = group(report, "py/digest.py", "python-hashlib-md5").path("assessment");
        assertEquals("HIGH", md5.path("quantumVulnerability").path("level").asText());
        assertEquals("QUANTUM_WEAKENED", md5.path("quantumVulnerability").path("category").asText());
        assertEquals("MEDIUM", cipher.path("assessment").path("quantumVulnerability").path("level").asText());
        assertEquals("SOURCE_LEVEL_VIOLATION",
                cipher.path("assessment").path("fipsSourceAssessment").path("status").asText());

        JsonNode results = report("crypto-report.sarif").path("runs").get(0).path("results");
        // SARIF holds one result per finding, while the CBOM below holds one component per group.
        assertEquals(report.path("summary").path("totalFindings").asInt(), results.size());
        assertTrue(texts(results, "ruleId").containsAll(List.of("java-cipher-dofinal", "python-hashlib-md5",
                "csharp-symmetric-key")));
        assertEquals(List.of("crypto-report", "crypto-findings", "crypto-functions", "sarif", "cyclonedx"),
                texts(report("report-document.json").path("artifacts"), "name"));
        assertEquals(report.path("summary").path("totalGroups").asInt(),
                report("crypto-cbom.json").path("components").size());
    }

    @Test
    void skipLeavesAFolderOut() throws IOException {
        assertEquals(0, run(output, "scan", source.toString(), "--skip", "legacy").exitCode());

        List<String> files = texts(report("crypto-findings.json").path("findings"), "file");
        assertTrue(files.contains("py/digest.py"), files.toString());
        // Report paths are relative to the source folder, so skipped files would start with
        // legacy/.
        assertTrue(files.stream().noneMatch(file -> file.startsWith("legacy/")), files.toString());
    }

    @Test
    void aMissingSourceFolderStopsTheScan() {
        Run run = run(output, "scan", source.resolve("absent").toString());

        assertEquals(1, run.exitCode());
        // The message is the whole of standard error, with the path exactly as given and one line
        // separator.
        assertEquals("Source folder not found: " + source.resolve("absent") + System.lineSeparator(), run.err());
    }

    @Test
    void cweCommandsWriteTheirFiles() throws IOException {
        assertEquals(0, run(output, "cwe-report", source.toString(), "--skip", "cs").exitCode());
        JsonNode cwe = report("cwe-report.json").path("cwes").get(0);
        assertEquals("CWE-321", cwe.path("cweId").asText());
        assertEquals("Use of Hard-coded Cryptographic Key", cwe.path("name").asText());
        assertEquals("java/Vault.java:6", cwe.path("findings").get(0).path("file").asText() + ":"
                + cwe.path("findings").get(0).path("line").asInt());

        assertEquals(0, run(output, "cwe-remediation", source.toString()).exitCode());
        JsonNode remediation = report("cwe-remediation.json").path("cwes").get(0);
        assertEquals("CWE-321", remediation.path("cweId").asText());
        assertTrue(remediation.path("remediation").asText().contains("key"), remediation.toString());
    }
}
