/*
 * Builds one ordered inventory map, either for an operation group or for a single finding, through
 * the shared row method. The group path takes algorithm metadata from the group assessment or its
 * first member that has some, and takes risk from the group's highest member risk passed through
 * RiskEvaluator.effectiveRisk. The single-finding path uses the finding's own metadata and quantum
 * risk unchanged. The row fills asset type, primitive and crypto functions from switches over the
 * construct, the canonical operation and the FIPS operation. It also lists under missingFields
 * each value that came out absent or unknown.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One crypto-asset inventory row for a group or a single finding, in CycloneDX terms: asset type,
 * primitive, crypto functions, plus the algorithm family, quantum category and the fields left
 * unknown.
 */
public final class AlgorithmInventoryMapper {

    /**
     * Used only by the group overload, to rank the members' risks into one.
     */
    private final RiskEvaluator riskEvaluator = new RiskEvaluator();

    /** The group's algorithm is its assessment's, else the first member's that has one. */
    public Map<String, Object> build(CryptoOperationGroup group) {
        AlgorithmMetadata metadata = group.groupAssessment().algorithmMetadata();
        // The loop condition stops at the first non-null metadata, so earlier members win; if no
        // member has any, metadata stays null and the row reports algorithmFamily as missing.
        for (int i = 0; metadata == null && i < group.findings().size(); i++) {
            metadata = group.findings().get(i).algorithmMetadata();
        }
        return row(group.operation(), group.cryptoConstruct(), group.findings(), metadata,
                RiskEvaluator.effectiveRisk(riskEvaluator.highestRisk(group)));
    }

    public Map<String, Object> build(CryptoFinding finding) {
        // A lone finding is wrapped in a one-element list so that function collection runs the
        // same way as for a group.
        return row(finding.operation(), finding.cryptoConstruct(), List.of(finding), finding.algorithmMetadata(),
                finding.quantumRisk());
    }

    private static Map<String, Object> row(CryptoOperation operation, CryptoConstruct construct,
            List<CryptoFinding> findings, AlgorithmMetadata metadata, QuantumRisk risk) {
        // The LinkedHashSet drops repeats but keeps first-seen order, so members that encrypt,
        // decrypt and encrypt again give [encrypt, decrypt].
        Set<String> functions = new LinkedHashSet<>();
        findings.forEach(finding -> functions.add(cryptoFunction(finding)));
        String category = QuantumRiskLabels.classify(risk, metadata);
        String primitive = primitive(operation);
        List<String> missingFields = new ArrayList<>();
        if (metadata == null) {
            missingFields.add("algorithmFamily");
        }
        if ("unknown".equals(primitive)) {
            missingFields.add("primitive");
        }
        // Functions count as missing only when every member mapped to "unknown"; a mix such as
        // {unknown, sign} is kept as known.
        if (Set.of("unknown").equals(functions)) {
            missingFields.add("cryptoFunctions");
        }
        // The category string is compared to "UNKNOWN" in upper case, unlike the lower-case
        // primitive and function markers above.
        if ("UNKNOWN".equals(category)) {
            missingFields.add("quantumVulnerabilityCategory");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("assetType", assetType(construct));
        row.put("primitive", primitive);
        // The key is always written, with null when no metadata was found, so consumers see a
        // fixed set of keys.
        row.put("algorithmFamily", metadata == null ? null : metadata.name());
        row.put("quantumVulnerabilityCategory", category);
        row.put("quantumVulnerabilityCategoryLabel", QuantumRiskLabels.displayLabel(category));
        // The set is copied into a list for the output.
        row.put("cryptoFunctions", new ArrayList<>(functions));
        row.put("missingFields", missingFields);
        return row;
    }

    private static String assetType(CryptoConstruct construct) {
        // JWT is reported as a protocol asset, PKI as a certificate, and every construct not named
        // here as an algorithm.
        return switch (construct) {
            case PROTOCOL, JWT -> "protocol";
            case CERTIFICATE, PKI -> "certificate";
            case SERIALIZATION -> "related-crypto-material";
            default -> "algorithm";
        };
    }

    private static String primitive(CryptoOperation operation) {
        // The switch expression has no default and names each canonical operation, so a new
        // canonical operation will not compile until it is given a primitive here.
        return switch (CryptoOperation.canonical(operation)) {
            case SYMMETRIC_ENCRYPTION -> "block-cipher";
            case ASYMMETRIC_ENCRYPTION -> "pke";
            case KEY_EXCHANGE -> "key-agree";
            case DIGITAL_SIGNATURES -> "signature";
            case HASHING -> "hash";
            case MAC -> "mac";
            case KDF_PASSWORD -> "kdf";
            case RNG -> "drbg";
            case ASYMMETRIC_KEYGEN -> "other";
            case UNKNOWN -> "unknown";
        };
    }

    /** The FIPS operation's CycloneDX function; for none, what the operation implies. */
    private static String cryptoFunction(CryptoFinding finding) {
        return switch (finding.fipsOperation()) {
            case ENCRYPT -> "encrypt";
            case DECRYPT -> "decrypt";
            case SIGN -> "sign";
            case VERIFY -> "verify";
            case KEY_GENERATE -> "keygen";
            case HASH -> "digest";
            case MAC -> "tag";
            // Only an UNKNOWN FIPS operation falls back to the operation: password KDF, RNG and
            // asymmetric key generation give keyderive, generate and keygen, and anything else
            // stays "unknown", which feeds the cryptoFunctions missing-field check.
            case UNKNOWN -> switch (CryptoOperation.canonical(finding.operation())) {
                case KDF_PASSWORD -> "keyderive";
                case RNG -> "generate";
                case ASYMMETRIC_KEYGEN -> "keygen";
                default -> "unknown";
            };
        };
    }
}
