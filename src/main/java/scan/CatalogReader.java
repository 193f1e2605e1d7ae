package scan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/** Parses a semgrep rule pack (a JSON rules file). */
public final class CatalogReader {
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonNode read(InputStream input) throws IOException {
        return mapper.readTree(input);
    }
}
