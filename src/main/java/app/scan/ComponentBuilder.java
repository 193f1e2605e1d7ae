/*
 * Turns each operation group into a CycloneDX cryptographic-asset component map. For each group it
 * takes the inventory row from AlgorithmInventoryMapper and reuses its asset type, primitive,
 * functions, family and category. It then adds RiskEvaluator's highest risk and the group's CWEs
 * as name/value properties. Each member finding becomes one occurrence with its file and line, and
 * the bom-ref comes from component(group).
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One CycloneDX cryptographic-asset component per operation group, with its crypto properties,
 * the call locations as occurrences, and the scanner's findings as properties.
 */
public final class ComponentBuilder {

    /**
     * Supplied by the caller; its inventory row is the source of every component's crypto
     * properties, name and category.
     */
    private final AlgorithmInventoryMapper inventoryMapper;
    private final RiskEvaluator riskEvaluator = new RiskEvaluator();

    public ComponentBuilder(AlgorithmInventoryMapper inventoryMapper) {
        this.inventoryMapper = inventoryMapper;
    }

    /** In group order; a group with no identified algorithm is named after its operation. */
    public List<Map<String, Object>> components(List<CryptoOperationGroup> groups) {
        List<Map<String, Object>> components = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            Map<String, Object> inventory = inventoryMapper.build(group);
            Map<String, Object> cryptoProperties = new LinkedHashMap<>();
            cryptoProperties.put("assetType", inventory.get("assetType"));
            // Only algorithm assets carry algorithm properties in CycloneDX.
            if ("algorithm".equals(inventory.get("assetType"))) {
                cryptoProperties.put("algorithmProperties", Map.of(
                        "primitive", inventory.get("primitive"),
                        "cryptoFunctions", inventory.get("cryptoFunctions")));
            }
            List<Map<String, Object>> occurrences = new ArrayList<>();
            for (CryptoFinding finding : group.findings()) {
                // Map.of rejects null values, so each member needs a non-null file here.
                occurrences.add(Map.of("location", finding.file(), "line", finding.line()));
            }
            List<Map<String, Object>> properties = new ArrayList<>();
            properties.add(property("postq:group-id", group.groupId()));
            properties.add(property("postq:operation", group.operation().name()));
            // This is the raw highest risk, while the category property beside it was derived from
            // the effective risk inside the inventory mapper.
            properties.add(property("postq:quantum-risk", riskEvaluator.highestRisk(group)));
            properties.add(property("postq:quantum-vulnerability-category", inventory.get("quantumVulnerabilityCategory")));
            // One property per CWE, each under the same name postq:cwe, in the order
            // RiskEvaluator.cwes returns them.
            RiskEvaluator.cwes(group).forEach(cwe -> properties.add(property("postq:cwe", cwe)));

            Map<String, Object> component = new LinkedHashMap<>();
            component.put("type", "cryptographic-asset");
            component.put("bom-ref", component(group));
            Object algorithm = inventory.get("algorithmFamily");
            // A group with no algorithm metadata and operation HASHING is named "HASHING".
            component.put("name", algorithm != null ? algorithm : group.operation().name());
            component.put("cryptoProperties", cryptoProperties);
            component.put("evidence", Map.of("occurrences", occurrences));
            component.put("properties", properties);
            components.add(component);
        }
        return components;
    }

    /** The group's bom-ref, unique within one scan because group ids are. */
    public static String component(CryptoOperationGroup group) {
        return "crypto-asset:" + group.groupId();
    }

    private static Map<String, Object> property(String name, Object value) {
        // The value is always stringified, so it must be non-null; Map.of would also reject a
        // null.
        return Map.of("name", name, "value", value.toString());
    }
}
