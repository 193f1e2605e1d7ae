/*
 * Parses a JSON file into a Jackson tree with the injected ObjectMapper, so callers deal only with
 * an unchecked failure.
 */
package scan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

/** Reads JSON files as trees with the shared ObjectMapper. */
public final class JsonCodec {

    private final ObjectMapper objectMapper;

    public JsonCodec(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    JsonNode read(Path path) {
        try {
            return objectMapper.readTree(path.toFile());
        } catch (IOException error) {
            // Only the cause's message is kept in the new exception; the IOException itself is not
            // chained.
            throw new IllegalStateException("Cannot read JSON file " + path + ": " + error.getMessage());
        }
    }
}
