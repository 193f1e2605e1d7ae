/*
 * Writes a report map to disk as indented JSON with Jackson, creating any missing parent
 * directories first and turning I/O failures into an unchecked exception that names the path.
 */
package app.scan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class JsonReportWriter {

    private final ObjectMapper mapper;

    public JsonReportWriter() {
        this(new ObjectMapper());
    }

    public JsonReportWriter(final ObjectMapper mapper) {
        // Works on a copy so enabling indentation does not change the caller's mapper.
        this.mapper = mapper.copy().enable(SerializationFeature.INDENT_OUTPUT);
    }

    public final void writeJson(final Path path, final Map<String, Object> payload) {
        try {
            final var parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            this.mapper.writeValue(path.toFile(), payload);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to write report JSON: " + path, error);
        }
    }
}
