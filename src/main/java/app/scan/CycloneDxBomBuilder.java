/*
 * Assembles a CycloneDX 1.7 bill of materials as nested maps. The root holds schema identifiers
 * and a serial number, metadata naming the tool and the scanned application, the components built
 * by the component builder, and a dependency list in which the application depends on one
 * component per group. Linked hash maps keep insertion order, so the keys are serialized in the
 * order they are put.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * CycloneDX 1.7 BOM structure builder: dependencies, components, metadata.
 */
public final class CycloneDxBomBuilder {

    private final ComponentBuilder componentBuilder;
    private final String toolVersion;

    public CycloneDxBomBuilder(ComponentBuilder componentBuilder, String toolVersion) {
        this.componentBuilder = componentBuilder;
        this.toolVersion = Objects.requireNonNull(toolVersion);
    }

    public final Map<String, Object> buildBom(ReportGenerationInput input) {
        // The application reference and the serial number are name-based (MD5, version 3) UUIDs.
        // The same project name and version, or the same session id, therefore always yield the
        // same value across runs.
        String applicationRef = "application:" + nameUuid(input.projectName() + ":" + input.projectVersion());
        List<CryptoOperationGroup> groups = input.scanResult().groups();
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("$schema", "https://cyclonedx.org/schema/bom-1.7.schema.json");
        root.put("bomFormat", "CycloneDX");
        root.put("specVersion", "1.7");
        root.put("serialNumber", "urn:uuid:" + nameUuid("postq-cbom:" + input.scanSessionId()));
        root.put("version", 1);

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("timestamp", input.generatedAt().toString());
        metadata.put("lifecycles", List.of(Map.of("phase", "discovery")));
        Map<String, Object> toolComponent = new LinkedHashMap<>();
        toolComponent.put("type", "application");
        toolComponent.put("bom-ref", "tool:postq-code-scanner");
        toolComponent.put("name", "PostQ Code Scanner");
        toolComponent.put("version", this.toolVersion);
        metadata.put("tools", Map.of("components", List.of(toolComponent)));
        Map<String, Object> applicationComponent = new LinkedHashMap<>();
        applicationComponent.put("type", "application");
        applicationComponent.put("bom-ref", applicationRef);
        applicationComponent.put("name", input.projectName());
        // The version is left out when blank, but projectVersion must be non-null because isBlank
        // is called on it.
        if (!input.projectVersion().isBlank()) {
            applicationComponent.put("version", input.projectVersion());
        }
        metadata.put("component", applicationComponent);
        metadata.put(
                "properties",
                List.of(
                        entry("postq:report:schema-version", "0.5.0"),
                        entry("postq:scan:session-id", input.scanSessionId())));
        root.put("metadata", metadata);
        root.put("components", this.componentBuilder.components(groups));

        // Each group adds one reference, in group order. If two groups produce the same reference,
        // it appears twice, both in the application's dependsOn list and as separate entries.
        List<String> dependencies = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            dependencies.add(ComponentBuilder.component(group));
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        entries.add(Map.of("ref", applicationRef, "dependsOn", dependencies));
        // Each referenced component also gets its own dependency node, with an empty dependsOn
        // list.
        for (String ref : dependencies) {
            entries.add(Map.of("ref", ref, "dependsOn", List.of()));
        }
        root.put("dependencies", entries);
        return root;
    }

    private static Map<String, Object> entry(String name, String value) {
        return Map.of("name", name, "value", value);
    }
    private static UUID nameUuid(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }
}
