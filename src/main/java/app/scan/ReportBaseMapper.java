package app.scan;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keys that every report starts with: schema version, generation time, scan session and
 * project. The map is mutable, so each builder adds its own keys after these.
 */
public final class ReportBaseMapper {

    public Map<String, Object> createBasePayload(ReportGenerationInput input) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("schemaVersion", "0.5.0");
        payload.put("generatedAt", input.generatedAt().toString());
        payload.put("scanSessionId", input.scanSessionId());
        payload.put("projectName", input.projectName());
        payload.put("projectVersion", input.projectVersion());
        return payload;
    }
}
