/*
 * Converts a report generation input into a SARIF 2.1.0 log held as nested maps, with one run, one
 * rule per distinct rule id and one result per scanned crypto finding. Each finding is matched to
 * its operation group through a text fingerprint built from its location and match data. When a
 * group is found, it supplies the effective quantum risk, extra CWEs, risk signals, manual review
 * reasons and related locations. A fixed ladder sets severity levels, from FIPS source violations
 * down to notes. Prefixed custom properties on each result and on the log root carry the scanner's
 * own fields, and the same fingerprint seeds a stable UUID for each result.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class SarifReportBuilder {

    /**
     * Reported as the driver version; the no-argument constructor uses "unknown", and a null value
     * is rejected.
     */
    private final String toolVersion;

    /**
     * One inventory mapper instance serves every call of toSarif.
     */
    private final AlgorithmInventoryMapper inventoryBuilder = new AlgorithmInventoryMapper();

    public SarifReportBuilder() {
        this("unknown");
    }

    public SarifReportBuilder(String toolVersion) {
        this.toolVersion = Objects.requireNonNull(toolVersion);
    }

    public Map<String, Object> toSarif(ReportGenerationInput input) {
        Map<String, Object> root = new LinkedHashMap<>();

        // The LinkedHashSet drops repeated rule ids but keeps first-seen order, so the rules array
        // lists each id once, using the id as its name too.
        Set<String> distinctRules = new LinkedHashSet<>();
        for (CryptoFinding finding : input.scanResult().cryptoFunctions()) {
            distinctRules.add(finding.ruleId());
        }
        List<Map<String, Object>> driverRules = new ArrayList<>();
        for (String ruleId : distinctRules) {
            driverRules.add(Map.of(
                    "id", ruleId,
                    "name", ruleId
            ));
        }
        Map<String, Object> driver = Map.of(
                "name", "pqc-code-scanner",
                "version", toolVersion,
                "rules", driverRules
        );

        root.put("version", "2.1.0");
        root.put("$schema", "https://docs.oasis-open.org/sarif/sarif/v2.1.0/errata01/os/schemas/sarif-schema-2.1.0.json");

        Map<String, Object> tool = Map.of("driver", driver);

        // Build group map for O(1) finding-to-group lookup
        Map<String, CryptoOperationGroup> groupsByFinding = new LinkedHashMap<>();
        // If two findings share a fingerprint source, the later group overwrites the earlier one,
        // so both findings resolve to the last group.
        for (CryptoOperationGroup g : input.scanResult().groups()) {
            for (CryptoFinding f : g.findings()) {
                groupsByFinding.put(fingerprintSource(f), g);
            }
        }

        List<Map<String, Object>> results = new ArrayList<>();
        // Results cover every crypto finding, not just grouped ones, so a finding that belongs to
        // no group still gets a result, with a null group.
        for (CryptoFinding finding : input.scanResult().cryptoFunctions()) {
            CryptoOperationGroup group = groupsByFinding.get(fingerprintSource(finding));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ruleId", finding.ruleId());
            String effectiveRisk = effectiveQuantumRisk(finding, group);
            String level;
            // The first matching rule wins. A FIPS source-level violation or a CRITICAL or HIGH
            // effective risk gives error; MEDIUM or UNKNOWN risk, any CWE, required manual
            // assessment or conflicting group evidence gives warning; anything else is a note. For
            // example, a LOW finding with one CWE is a warning, and a LOW finding with a
            // source-level violation is an error.
            if (finding.fipsSourceAssessment() != null
                    && finding.fipsSourceAssessment().status() == FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION) {
                level = "error";
            } else if ("CRITICAL".equals(effectiveRisk) || "HIGH".equals(effectiveRisk)) {
                level = "error";
            } else if ("MEDIUM".equals(effectiveRisk) || !finding.cwes().isEmpty()
                    || "UNKNOWN".equals(effectiveRisk)
                    || finding.manualAssessmentRequired()
                    || (group != null && group.groupEvidence().hasConflicts())) {
                level = "warning";
            } else {
                level = "note";
            }
            result.put("level", level);
            // Joins the operation name and the effective risk, then adds the group id and the
            // unresolved-risk note where they apply, for example "<operation> UNKNOWN in group
            // <id> - quantum risk unresolved; manual review required."
            String msgText = finding.operation().name() + " " + effectiveRisk;
            if (group != null) {
                msgText += " in group " + group.groupId();
            }
            if ("UNKNOWN".equals(effectiveRisk)) {
                msgText += " - quantum risk unresolved; manual review required.";
            }
            result.put("message", Map.of("text", msgText));
            result.put("locations", List.of(location(finding)));
            // UUID.nameUUIDFromBytes hashes the fingerprint source into a name-based UUID, so the
            // same finding data yields the same fingerprint on every run.
            Map<String, String> partialFingerprints = new LinkedHashMap<>();
            partialFingerprints.put(
                    "postqFindingFingerprint",
                    UUID.nameUUIDFromBytes(fingerprintSource(finding).getBytes(StandardCharsets.UTF_8)).toString()
            );
            result.put("partialFingerprints", partialFingerprints);

            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("postq:operation", finding.operation().name());
            properties.put("postq:crypto-construct", finding.cryptoConstruct().name());
            // The finding's own risk is kept beside the effective one, which comes from the group
            // assessment when that assessment is not EMPTY.
            properties.put("postq:quantum-risk", finding.quantumRisk().name());
            properties.put("postq:effective-quantum-risk", effectiveRisk);

            // The inventory, and the two category properties read from it, describe the whole
            // group when there is one and the single finding otherwise.
            Map<String, Object> algorithmInventory = group != null
                    ? inventoryBuilder.build(group)
                    : inventoryBuilder.build(finding);
            properties.put("postq:quantum-vulnerability-category", algorithmInventory.get("quantumVulnerabilityCategory"));
            properties.put("postq:quantum-vulnerability-category-label", algorithmInventory.get("quantumVulnerabilityCategoryLabel"));
            properties.put("postq:algorithm-inventory", algorithmInventory);

            properties.put("postq:confidence", finding.confidence().name());

            // The finding's CWEs come first and the group assessment's CWEs are appended without
            // repeats; an EMPTY assessment adds nothing.
            Set<String> effectiveCwes = new LinkedHashSet<>(finding.cwes());
            if (group != null && !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
                effectiveCwes.addAll(group.groupAssessment().cwes());
            }
            properties.put("postq:cwes", new ArrayList<>(effectiveCwes));
            // Signal names are gathered from the finding, then the group, then a non-EMPTY group
            // assessment, with repeats dropped and that order kept.
            Set<String> effectiveSignals = new LinkedHashSet<>();
            finding.riskSignals().forEach(signal -> effectiveSignals.add(signal.name()));
            if (group != null) {
                group.riskSignals().forEach(signal -> effectiveSignals.add(signal.name()));
                if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
                    group.groupAssessment().riskSignals().forEach(signal -> effectiveSignals.add(signal.name()));
                }
            }
            properties.put("postq:risk-signals", new ArrayList<>(effectiveSignals));
            // Review is required when the finding asks for it or, for a grouped finding, when the
            // group evidence conflicts or the group assessment asks for it.
            boolean manualReviewRequired = finding.manualAssessmentRequired()
                    || (group != null && (group.groupEvidence().hasConflicts()
                    || group.groupAssessment().manualAssessmentRequired()));
            properties.put("postq:manual-review-required", manualReviewRequired);
            // The finding's reasons are kept as given; the conflict reason and the group reasons
            // are appended only when they are non-blank and not yet listed.
            List<String> manualReviewReasons = new ArrayList<>(finding.manualAssessmentReasons());
            if (group != null) {
                if (group.groupEvidence().hasConflicts()) {
                    addReasonIfAbsent(manualReviewReasons, "Grouped parameter evidence contains conflicting values.");
                }
                for (String reason : group.groupAssessment().manualAssessmentReasons()) {
                    addReasonIfAbsent(manualReviewReasons, reason);
                }
            }
            properties.put("postq:manual-review-reasons", manualReviewReasons);
            properties.put("postq:provider", finding.provider());
            // The group id is left out for ungrouped findings, while the conflict count is always
            // written and is 0 without a group.
            putIfPresent(properties, "postq:group-id", group == null ? null : group.groupId());
            properties.put("postq:group-evidence-conflict-count", group == null ? 0 : group.groupEvidence().conflicts().size());
            // Function name, library, language, signature and arity are written only when function
            // metadata exists, and a blank signature is left out.
            if (finding.functionMetadata() != null) {
                properties.put("postq:function-name", finding.functionMetadata().name());
                properties.put("postq:function-library", finding.functionMetadata().library());
                properties.put("postq:function-language", finding.functionMetadata().language());
                putIfPresent(properties, "postq:matched-signature", finding.catalogEvidence().displaySignature());
                properties.put("postq:matched-arity", finding.catalogEvidence().matchedArity());
            }
            if (finding.algorithmMetadata() != null) {
                properties.put("postq:algorithm", finding.algorithmMetadata().name());
                properties.put("postq:algorithm-baseline-quantum-risk", finding.algorithmMetadata().quantumRisk());
                properties.put("postq:pqc-alternatives", finding.algorithmMetadata().pqcAlternatives());
            }
            // FIPS fields are written only when an assessment exists, matching the null check in
            // the level ladder.
            FipsSourceAssessment sa = finding.fipsSourceAssessment();
            if (sa != null) {
                properties.put("postq:fips-source-status", sa.status().name());
                properties.put("postq:fips-source-label", sa.displayLabel());
                properties.put("postq:fips-source-reason", sa.reason());
                properties.put("postq:fips-source-remediation", sa.remediationAction());
            }
            result.put("properties", properties);

            // Related locations list the group's other findings with ids 1, 2 and so on in group
            // order. The skip compares by reference, so the current finding is left out only when
            // the group holds that same object.
            if (group != null && group.findings().size() > 1) {
                List<Map<String, Object>> relatedLocations = new ArrayList<>();
                int idx = 1;
                for (CryptoFinding relatedFinding : group.findings()) {
                    if (relatedFinding == finding) {
                        continue;
                    }
                    Map<String, Object> loc = new LinkedHashMap<>(location(relatedFinding));
                    loc.put("id", idx++);
                    loc.put("message", Map.of("text", "Related " + relatedFinding.operation().name() + " evidence in group " + group.groupId()));
                    relatedLocations.add(loc);
                }
                result.put("relatedLocations", relatedLocations);
            }

            results.add(result);
        }

        // All results go into a single run that shares the one tool driver.
        Map<String, Object> run = Map.of(
                "tool", tool,
                "results", results
        );

        root.put("runs", List.of(run));

        // Log-level properties record the report schema version, the generation time in its
        // toString form, and the session and project identifiers.
        Map<String, Object> reportSchemaProps = new LinkedHashMap<>();
        reportSchemaProps.put("postq:report-schema-version", "0.5.0");
        reportSchemaProps.put("postq:generated-at", input.generatedAt().toString());
        reportSchemaProps.put("postq:scan-session-id", input.scanSessionId());
        reportSchemaProps.put("postq:project-name", input.projectName());
        reportSchemaProps.put("postq:project-version", input.projectVersion());
        root.put("properties", reportSchemaProps);

        return root;
    }

    private static Map<String, Object> location(CryptoFinding finding) {
        Map<String, Object> region = Map.of(
                "startLine", Math.max(1, finding.line())
        );

        Map<String, Object> artifactLocation = Map.of(
                "uri", toArtifactUri(finding.file())
        );

        Map<String, Object> physicalLocation = Map.of(
                "artifactLocation", artifactLocation,
                "region", region
        );

        return Map.of("physicalLocation", physicalLocation);
    }

    private static String toArtifactUri(String filePath) {
        String normalized = filePath.replace('\\', '/');
        try {
            if (normalized.matches("^[A-Za-z]:/.*")) {
                return new URI("file", "", "/" + normalized, null).toASCIIString();
            }
            return new URI(null, null, normalized, null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("Invalid SARIF artifact path: " + filePath, ex);
        }
    }

    /**
     * Joins file, line, rule id, operation, construct and snippet with newlines, treating a null
     * snippet as empty text and appending the source range only when it is known. The same text
     * keys the group lookup and seeds the result fingerprint, so both change together.
     */
    private static String fingerprintSource(CryptoFinding finding) {
        return finding.file()
                + "\n" + finding.line()
                + "\n" + finding.ruleId()
                + "\n" + finding.operation().name()
                + "\n" + finding.cryptoConstruct().name()
                + "\n" + nullToEmpty(finding.codeSnippet())
                + (finding.catalogEvidence().sourceRange().known() ? "\n" + finding.catalogEvidence().sourceRange() : "");
    }

    /**
     * A non-EMPTY group assessment's highest risk overrides the finding's own, while ungrouped
     * findings and EMPTY assessments keep the finding's risk.
     */
    private static String effectiveQuantumRisk(CryptoFinding finding, CryptoOperationGroup group) {
        if (group != null && !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
            return group.groupAssessment().highestQuantumRisk().name();
        }
        return finding.quantumRisk().name();
    }

    /**
     * Null or blank values leave the key absent instead of writing an empty property.
     */
    private static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        target.put(key, value);
    }

    /**
     * The duplicate check is a linear contains on the list, and new reasons go at the end, so
     * first-seen order is kept.
     */
    private static void addReasonIfAbsent(List<String> target, String reason) {
        if (reason == null || reason.isBlank() || target.contains(reason)) {
            return;
        }
        target.add(reason);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
