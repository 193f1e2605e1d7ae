/*
 * Derives report metadata and the scan summary from a ReportGenerationInput, and provides the
 * algorithm-inventory aggregation that function reports also use. buildSummary mixes totals taken
 * directly from the scan result and analysis statistics with counts it computes by walking the
 * groups several times: manual-review groups, groups with evidence conflicts, and groups with
 * unknown or high-or-critical quantum risk. It also counts FIPS source statuses over the crypto
 * functions. Each group is mapped to an inventory row by this instance's AlgorithmInventoryMapper,
 * and buildInventory folds those rows into count tables.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ReportSummarizer {

    /**
     * Reported as scannerVersion in metadata; null is rejected at construction, and the
     * no-argument constructor uses "unknown".
     */
    private final String scannerVersion;
    private final AlgorithmInventoryMapper algorithmMapper = new AlgorithmInventoryMapper();

    public ReportSummarizer() {
        this("unknown");
    }

    public ReportSummarizer(final String scannerVersion) {
        this.scannerVersion = Objects.requireNonNull(scannerVersion);
    }

    /**
     * generatedAt is stored as its toString form, while the project name and version are stored as
     * given, so null values become null entries.
     */
    public final Map<String, Object> buildMetadata(final ReportGenerationInput input) {
        final var metadata = new java.util.LinkedHashMap<String, Object>();
        metadata.put("reportVersion", "0.1.0");
        metadata.put("generatedAt", input.generatedAt().toString());
        metadata.put("projectName", input.projectName());
        metadata.put("projectVersion", input.projectVersion());
        metadata.put("scannerVersion", this.scannerVersion);
        metadata.put("aiAnalytics", "skipped");
        return metadata;
    }

    public final Map<String, Object> buildSummary(final ReportGenerationInput input) {
        final var summary = new java.util.LinkedHashMap<String, Object>();
        // totalFindings holds the crypto-function total and rawFindingCount holds the raw finding
        // total, so the two keys count different things.
        summary.put("totalFindings", input.scanResult().getTotalCryptoFunctions());
        summary.put("rawFindingCount", input.scanResult().getTotalFindings());
        summary.put("totalGroups", input.scanResult().getTotalGroups());
        summary.putAll(buildScannedFileCount(input));
        // Critical and high come from the statistics getters, while medium, low and unknown are
        // looked up in vulnerabilityCounts, with 0 for a risk that has no entry.
        summary.put("criticalVulnerabilities", input.analysisStatistics().getCriticalCount());
        summary.put("highVulnerabilities", input.analysisStatistics().getHighCount());
        summary.put("mediumVulnerabilities", countByRisk(input, QuantumRisk.MEDIUM));
        summary.put("lowVulnerabilities", countByRisk(input, QuantumRisk.LOW));
        summary.put("unknownVulnerabilities", countByRisk(input, QuantumRisk.UNKNOWN));
        summary.put("highConfidenceFindings", input.analysisStatistics().getHighConfidenceCount());
        summary.put("uniqueCwes", input.analysisStatistics().getUniqueCweCount());
        summary.put("manualAssessmentCount", input.cryptoFindingAssessment().manualAssessmentCount());

        // A group without conflicts counts only when its assessment is non-empty and requires
        // manual review, or when any of its findings requires it; because && binds tighter than
        // ||, the finding check still applies when the assessment is EMPTY.
        int manualReviewGroupCount = 0;
        for (final CryptoOperationGroup group : input.scanResult().groups()) {
            // Groups with conflicting evidence always count as needing manual review.
            if (!group.groupEvidence().hasConflicts()) {
                final boolean manualFinding = !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                        && group.groupAssessment().manualAssessmentRequired()
                        || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired);
                if (!manualFinding) {
                    continue;
                }
            }
            manualReviewGroupCount++;
        }
        summary.put("groupManualReviewCount", manualReviewGroupCount);

        int groupsWithEvidenceConflicts = 0;
        for (final CryptoOperationGroup group : input.scanResult().groups()) {
            if (group.groupEvidence().hasConflicts()) {
                groupsWithEvidenceConflicts++;
            }
        }
        summary.put("groupsWithEvidenceConflicts", groupsWithEvidenceConflicts);

        // Risk per group comes from groupQuantumRisk, so a group with an empty assessment and no
        // findings counts as UNKNOWN.
        int groupsWithUnknownQuantumRisk = 0;
        for (final CryptoOperationGroup group : input.scanResult().groups()) {
            if (groupQuantumRisk(group) == QuantumRisk.UNKNOWN) {
                groupsWithUnknownQuantumRisk++;
            }
        }
        summary.put("groupsWithUnknownQuantumRisk", groupsWithUnknownQuantumRisk);

        int groupsWithHighOrCriticalQuantumRisk = 0;
        for (final CryptoOperationGroup group : input.scanResult().groups()) {
            final QuantumRisk risk = groupQuantumRisk(group);
            if (risk == QuantumRisk.CRITICAL || risk == QuantumRisk.HIGH) {
                groupsWithHighOrCriticalQuantumRisk++;
            }
        }
        summary.put("groupsWithHighOrCriticalQuantumRisk", groupsWithHighOrCriticalQuantumRisk);
        summary.put("fipsSourceViolations", countFipsStatus(input, FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION));
        summary.put("fipsSourceEvidenceGaps", countFipsStatus(input, FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP));

        // One inventory row per group, built by this instance's mapper and then aggregated by
        // buildInventory.
        final List<Map<String, Object>> algorithmRows = new java.util.ArrayList<>();
        for (final CryptoOperationGroup group : input.scanResult().groups()) {
            algorithmRows.add(algorithmMapper.build(group));
        }
        summary.put("algorithmInventory", buildInventory(algorithmRows));
        return summary;
    }

    /**
     * Map.of rejects null values, so a null count yields an empty map and putAll in the callers
     * simply adds no scannedFileCount key.
     */
    public static Map<String, Object> buildScannedFileCount(final ReportGenerationInput input) {
        final var scannedFileCount = input.scanResult().scannedFileCount();
        if (scannedFileCount == null) {
            return Map.of();
        }
        return Map.of("scannedFileCount", scannedFileCount);
    }

    /**
     * Each row adds one asset and one tally each for its asset type, primitive, family and quantum
     * category, with null values counted under "unknown"; every entry of its cryptoFunctions and
     * missingFields lists adds one to that entry's tally. For example, two rows whose primitives
     * are "cipher" and null give primitives {cipher: 1, unknown: 1}. Both lists must be present in
     * every row, and keys keep first-seen order.
     */
    static Map<String, Object> buildInventory(final List<Map<String, Object>> rows) {
        final var assetTypes = new LinkedHashMap<String, Integer>();
        final var primitives = new LinkedHashMap<String, Integer>();
        final var algorithmFamilies = new LinkedHashMap<String, Integer>();
        final var cryptoFunctions = new LinkedHashMap<String, Integer>();
        final var quantumCategories = new LinkedHashMap<String, Integer>();
        final var missingFields = new LinkedHashMap<String, Integer>();
        int totalAssets = 0;

        for (final Map<String, Object> row : rows) {
            totalAssets++;
            incrementCount(assetTypes, stringOrUnknown(row.get("assetType")));
            incrementCount(primitives, stringOrUnknown(row.get("primitive")));
            incrementCount(algorithmFamilies, stringOrUnknown(row.get("algorithmFamily")));
            incrementCount(quantumCategories, stringOrUnknown(row.get("quantumVulnerabilityCategory")));
            @SuppressWarnings("unchecked")
            final var rowFunctions = (Iterable<Object>) row.get("cryptoFunctions");
            rowFunctions.forEach(item -> incrementCount(cryptoFunctions, item.toString()));
            @SuppressWarnings("unchecked")
            final var rowMissingFields = (Iterable<Object>) row.get("missingFields");
            rowMissingFields.forEach(item -> incrementCount(missingFields, item.toString()));
        }

        final var inventory = new java.util.LinkedHashMap<String, Object>();
        inventory.put("totalAssets", totalAssets);
        inventory.put("assetTypes", assetTypes);
        inventory.put("primitives", primitives);
        inventory.put("algorithmFamilies", algorithmFamilies);
        inventory.put("cryptoFunctions", cryptoFunctions);
        inventory.put("quantumVulnerabilityCategories", quantumCategories);
        inventory.put("missingFields", missingFields);
        return inventory;
    }

    /**
     * Absent keys start at 0, so the first occurrence stores 1.
     */
    private static void incrementCount(final Map<String, Integer> counts, final String key) {
        counts.put(key, counts.getOrDefault(key, 0) + 1);
    }

    private static String stringOrUnknown(final Object value) {
        return value == null ? "unknown" : value.toString();
    }

    private static int countByRisk(final ReportGenerationInput input, final QuantumRisk risk) {
        return input.analysisStatistics().vulnerabilityCounts().getOrDefault(risk, 0);
    }

    /**
     * A non-empty group assessment decides outright; otherwise the highest risk by enum ordinal
     * among the findings wins, starting from UNKNOWN, so findings whose risk ordinal is not above
     * UNKNOWN leave the result at UNKNOWN.
     */
    private static QuantumRisk groupQuantumRisk(final CryptoOperationGroup group) {
        if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
            return group.groupAssessment().highestQuantumRisk();
        }
        var risk = QuantumRisk.UNKNOWN;
        for (final CryptoFinding finding : group.findings()) {
            if (finding.quantumRisk().ordinal() > risk.ordinal()) {
                risk = finding.quantumRisk();
            }
        }
        return risk;
    }

    /**
     * Scans the crypto-function list, not the groups or raw findings; functions without a FIPS
     * source assessment are skipped.
     */
    private static int countFipsStatus(
            final ReportGenerationInput input,
            final FipsSourceAssessmentStatus status) {
        int count = 0;
        for (final CryptoFinding finding : input.scanResult().cryptoFunctions()) {
            final FipsSourceAssessment assessment = finding.fipsSourceAssessment();
            if (assessment != null && assessment.status() == status) {
                count++;
            }
        }
        return count;
    }
}
