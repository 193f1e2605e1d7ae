package scan;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Loads the rule pack that the locator finds. */
public final class CatalogLoader {
    private final CatalogReader reader;
    private final CatalogLocator locator;

    public CatalogLoader(CatalogReader reader, CatalogLocator locator) {
        this.reader = reader;
        this.locator = locator;
    }

    /**
     * Opens the rule pack through the locator, parses it with the reader, and closes the stream
     * afterwards.
     */
    public JsonNode load() {
        // Try-with-resources closes the stream even when parsing fails. An IOException from
        // opening, reading or closing surfaces as UncheckedIOException, with the cause's message
        // appended.
        try (InputStream input = locator.open()) {
            return reader.read(input);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read the rule pack: " + ex.getMessage(), ex);
        }
    }
}
