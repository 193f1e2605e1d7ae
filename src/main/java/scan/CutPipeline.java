package scan;

import com.evnonex.codescanner.domain.model.scanning.RawScanReport;
import com.evnonex.codescanner.domain.model.scanning.ScanMatch;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads semgrep's JSON results: one match per result, the raw result count and the scanned file
 * count. A match carries the rule's own id from its metadata, since semgrep prefixes check_id with
 * the config's path.
 */
public final class CutPipeline {

    private static final String RULE_ID_KEY = "ruleId";

    private final JsonCodec codec;

    public CutPipeline(JsonCodec codec) {
        this.codec = codec;
    }

    /** File paths in the results are relative to the scanned source folder. */
    RawScanReport read(Path resultsPath, Path sourceDirectory) {
        JsonNode root = codec.read(resultsPath);
        List<ScanMatch> matches = new ArrayList<>();
        for (JsonNode result : root.path("results")) {
            JsonNode extra = result.path("extra");
            Map<String, String> metavariables = new LinkedHashMap<>();
            readMessage(extra, metavariables);
            if (metavariables.isEmpty()) {
                for (Map.Entry<String, JsonNode> metavariable : extra.path("metavars").properties()) {
                    metavariables.put(metavariable.getKey(), metavariable.getValue().path("abstract_content").asText());
                }
            }
            int startLine = result.path("start").path("line").asInt();
            int endLine = result.path("end").path("line").asInt();
            String file = result.path("path").asText();
            matches.add(new ScanMatch(extra.path("metadata").path(RULE_ID_KEY).asText(), file, startLine,
                    result.path("start").path("col").asInt(), endLine, result.path("end").path("col").asInt(),
                    snippet(extra.path("lines").asText(), sourceDirectory.resolve(file), startLine, endLine),
                    metavariables));
        }
        JsonNode scanned = root.path("paths").path("scanned");
        return new RawScanReport(matches, root.path("results").size(), scanned.isArray() ? scanned.size() : null);
    }

    /**
     * The rule pack's message carries the source text of metadata.metavariables in order, separated
     * by U+001E, since semgrep without a login leaves metavars out (and their abstract_content
     * rewrites literals). A value still reading as its own name was not bound.
     */
    private static void readMessage(JsonNode extra, Map<String, String> metavariables) {
        String[] values = extra.path("message").asText().split("\u001e", -1);
        JsonNode names = extra.path("metadata").path("metavariables");
        for (int i = 0; i < names.size() && i < values.length; i++) {
            String name = names.get(i).asText();
            if (!values[i].equals(name)) {
                metavariables.put(name, values[i]);
            }
        }
    }

    /** Semgrep without a login writes "requires login" for the lines; they are read from the file then. */
    private static String snippet(String lines, Path file, int startLine, int endLine) {
        if (!"requires login".equals(lines)) {
            return lines;
        }
        try {
            String[] fileLines = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split("\\R", -1);
            return String.join("\n", Arrays.asList(fileLines).subList(startLine - 1, endLine));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
