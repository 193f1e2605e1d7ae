/*
 * Filters a rule pack's JSON tree down to the rules whose metadata.apiKey names a function in the
 * catalog. The kept rules are written as an object with a single rules array to the given config
 * path, which is then returned.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the semgrep config: the rule pack's rules whose bound function (metadata.apiKey) is
 * cataloged.
 */
public final class RulePackTransformer {
    private final CryptoFunctionCatalog functionCatalog;
    private final ObjectMapper mapper = new ObjectMapper();

    public RulePackTransformer(CryptoFunctionCatalog functionCatalog) {
        this.functionCatalog = functionCatalog;
    }

    public Path write(JsonNode rulePack, Path config) {
        ObjectNode output = mapper.createObjectNode();
        ArrayNode rules = output.putArray("rules");
        // path() returns a missing node rather than null, so a pack without a rules array produces
        // an empty rules list instead of failing.
        for (JsonNode rule : rulePack.path("rules")) {
            if (functionCatalog.functions().containsKey(rule.path("metadata").path("apiKey").asText())) {
                // Kept rules are added as the same node objects, unchanged and in pack order.
                rules.add(rule);
            }
        }
        try {
            // toAbsolutePath gives even a bare file name a parent folder, and creating that folder
            // first lets the write succeed in a fresh workspace.
            Files.createDirectories(config.toAbsolutePath().getParent());
            mapper.writeValue(config.toFile(), output);
            return config;
        } catch (IOException ex) {
            // ScannerCli's scanThen catches this UncheckedIOException, prints its message and
            // returns 1.
            throw new UncheckedIOException("Cannot write the semgrep config " + config + ": " + ex.getMessage(), ex);
        }
    }
}
