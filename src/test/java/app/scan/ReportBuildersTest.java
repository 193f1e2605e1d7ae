/*
 * Builds one shared ReportGenerationInput and passes it to each report builder: the main JSON
 * report, the findings list, the function report, SARIF, a CycloneDX BOM and the report document.
 * assessed() gives the findings their results by copying every field and replacing the CWE list,
 * quantum risk, algorithm metadata and manual-review reasons. The cipher group carries its own
 * assessment with HIGH risk and CWE-321, while the hash belongs to no group. Each test reads
 * values out of the nested maps with at(), so moving or renaming a field in a builder changes the
 * key path a test expects.
 */
package app.scan;

import static app.scan.TestFindings.AES;
import static app.scan.TestFindings.dynamic;
import static app.scan.TestFindings.finding;
import static app.scan.TestFindings.function;
import static app.scan.TestFindings.grouping;
import static app.scan.TestFindings.literal;
import static app.scan.TestFindings.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Each report builder on one small result: a Java cipher group of two findings with CWE-321 and
 * HIGH risk, and one ungrouped Python hash whose algorithm was not identified.
 */
class ReportBuildersTest {

    private static final String CIPHER_FILE = "src/Crypto.java";
    /**
     * With these two-argument options the main report still shows rule ids in its steps, while the
     * findings test passes false as a third argument to drop them.
     */
    private static final ReportGenerationOptions OPTIONS = new ReportGenerationOptions(Path.of("out"), "all");

    /**
     * CREATE and INIT are both HIGH risk, with CWE-321 and AES metadata; HASH is the only finding
     * with a reason, so assessed() sets only its manual flag.
     */
    private static final CryptoFinding CREATE = assessed(finding("java-cipher-create", CryptoOperation.SYMMETRIC_ENCRYPTION,
            FipsOperation.ENCRYPT, function("java", "Cipher.getInstance", grouping("ROOT", "CREATE", false)), CIPHER_FILE, 10,
            "cipher", params("algorithm", literal("AES/ECB/PKCS5Padding"))), QuantumRisk.HIGH, AES, List.of("CWE-321"), List.of());
    /**
     * init has one resolved literal key and one unresolved dynamic mode, which the findings and
     * function reports count separately.
     */
    private static final CryptoFinding INIT = assessed(finding("java-cipher-init", CryptoOperation.SYMMETRIC_ENCRYPTION,
            FipsOperation.ENCRYPT, function("java", "Cipher.init", grouping("MEMBER", "CONFIGURE", false)), CIPHER_FILE, 11,
            "cipher", params("key", literal("secret"), "mode", dynamic("mode"))), QuantumRisk.HIGH, AES, List.of("CWE-321"), List.of());
    private static final CryptoFinding HASH = assessed(finding("python-md5", CryptoOperation.HASHING, FipsOperation.HASH,
            function("python", "hashlib.new", grouping("ROOT", "USE", true)), "app/hash.py", 3, "digest", params()),
            QuantumRisk.UNKNOWN, null, List.of(), List.of("The algorithm was not identified."));

    private static final CryptoOperationGroup GROUP = new CryptoOperationGroup("group-1", CIPHER_FILE,
            CryptoOperation.SYMMETRIC_ENCRYPTION, CryptoConstruct.NONE, "cipher", "main", "Cipher", 10, 11,
            List.of(CREATE, INIT), Map.of(), Set.of(RiskSignal.HARDCODED_ALGORITHM))
            .withGroupEvidence(new CryptoOperationGroupEvidence(params("algorithm", literal("AES/ECB/PKCS5Padding")), List.of()),
                    Map.of("algorithm", "AES"))
            .withGroupAssessment(new CryptoOperationGroupAssessment(List.of(), AES, List.of("CWE-321"), QuantumRisk.HIGH,
                    false, List.of(), null));

    /**
     * This must stay below CREATE, INIT, HASH and GROUP, because static fields are initialized in
     * order and input() reads them; the CryptoReviewAnalyzer result it holds is shared by every
     * test.
     */
    private static final ReportGenerationInput INPUT = input();

    @Test
    void mainReportDescribesTheGroupAndItsSteps() {
        Map<String, Object> report = new JsonReportBuilder(new ReportBaseMapper(), new ReportSummarizer(),
                new ReportComponents(new ReportDependencies()), OPTIONS).buildReport(INPUT);

        // totalFindings counts all three findings, but only the one group counts toward high or
        // critical quantum risk.
        assertEquals(3, at(report, "summary", "totalFindings"));
        assertEquals(1, at(report, "summary", "groupsWithHighOrCriticalQuantumRisk"));
        assertEquals("group-1", at(report, "groups", 0, "groupId"));
        assertEquals(2, at(report, "groups", 0, "summary", "findingCount"));
        assertEquals("HIGH", at(report, "groups", 0, "summary", "highestQuantumRisk"));
        assertEquals(List.of("CWE-321"), at(report, "groups", 0, "risk", "cwes"));
        assertEquals(QuantumRiskLabels.classify(QuantumRisk.HIGH, AES),
                at(report, "groups", 0, "assessment", "quantumVulnerability", "category"));
        // The assertion checks key order as well as content: the group's algorithm comes first,
        // followed by init's key and mode.
        assertEquals(List.of("algorithm", "key", "mode"),
                List.copyOf(((Map<?, ?>) at(report, "groups", 0, "parameterDetails")).keySet()));
        assertEquals("AES", at(report, "groups", 0, "algorithmInventory", "algorithmFamily"));
        // Steps sit in a zero-based list but are numbered from 1, so index 1 is INIT with
        // stepNumber 2.
        assertEquals("java-cipher-init", at(report, "groups", 0, "steps", 1, "ruleId"));
        assertEquals(2, at(report, "groups", 0, "steps", 1, "stepNumber"));
    }

    @Test
    void findingsReportListsEveryFindingWithoutRuleIdsWhenTheyAreOff() {
        Map<String, Object> report = new FindingsReportBuilder(new ReportBaseMapper(), new FindingMapper(),
                new ReportGenerationOptions(Path.of("out"), "all", false)).buildFindings(INPUT);

        assertEquals("session-1", report.get("scanSessionId"));
        assertFalse(report.containsKey("summary"));
        assertEquals(3, ((List<?>) report.get("findings")).size());
        assertFalse(((Map<?, ?>) at(report, "findings", 0)).containsKey("ruleId"));
        // Index 1 is INIT, which has two detected parameters: the literal key is resolved and the
        // dynamic mode is not.
        assertEquals(Map.of("detected", 2, "resolved", 1, "unresolved", 1, "missing", 0),
                at(report, "findings", 1, "parameterSummary"));
        // Index 2 is HASH, flagged for manual review because assessed() received a reason for it.
        assertEquals(true, at(report, "findings", 2, "manualAssessment", "required"));
    }

    @Test
    void functionReportCountsFunctionsFilesAndParameters() {
        Map<String, Object> report = new FunctionReportBuilder(new ReportBaseMapper(), new ReportSummarizer(),
                new FunctionMapper(new AlgorithmInventoryMapper()), OPTIONS).build(INPUT);

        // Each of the three findings counts as one function.
        assertEquals(3, at(report, "summary", "totalFunctions"));
        assertEquals(1, at(report, "summary", "uniqueCweCount"));
        assertEquals(1, at(report, "summary", "manualAssessmentCount"));
        // Two parameters are resolved, CREATE's algorithm and INIT's key; only INIT has an
        // unresolved one.
        assertEquals(2, at(report, "summary", "parameterEvidence", "resolved"));
        assertEquals(1, at(report, "summary", "parameterEvidence", "functionsWithUnresolvedParameters"));
        assertEquals(3, at(report, "summary", "algorithmInventory", "totalAssets"));
        // The two HIGH-risk AES findings are expected under QUANTUM_WEAKENED, and HASH, which has
        // no algorithm metadata, under UNKNOWN.
        assertEquals(Map.of("QUANTUM_WEAKENED", 2, "UNKNOWN", 1),
                at(report, "summary", "algorithmInventory", "quantumVulnerabilityCategories"));
        assertEquals(CIPHER_FILE, at(report, "fileSummaries", 0, "file"));
        assertEquals(2, at(report, "fileSummaries", 0, "functions"));
        assertEquals("group-1", at(report, "functions", 1, "groupId"));
        // HASH belongs to no group, so its entry has no groupId key at all.
        assertFalse(((Map<?, ?>) at(report, "functions", 2)).containsKey("groupId"));
    }

    @Test
    void sarifLevelsFollowRiskAndGroupedResultsPointAtEachOther() {
        Map<String, Object> sarif = new SarifReportBuilder().toSarif(INPUT);

        // Three rules are expected for three findings whose rule ids all differ.
        assertEquals(3, ((List<?>) at(sarif, "runs", 0, "tool", "driver", "rules")).size());
        // The two HIGH-risk cipher results are errors, while the UNKNOWN-risk hash is a warning.
        assertEquals("error", at(sarif, "runs", 0, "results", 0, "level"));
        assertEquals("error", at(sarif, "runs", 0, "results", 1, "level"));
        assertEquals("warning", at(sarif, "runs", 0, "results", 2, "level"));
        // The first cipher result points to the one other member of its group.
        assertEquals(1, ((List<?>) at(sarif, "runs", 0, "results", 0, "relatedLocations")).size());
        assertEquals("QUANTUM_WEAKENED", at(sarif, "runs", 0, "results", 1, "properties", "postq:quantum-vulnerability-category"));
        assertEquals("group-1", at(sarif, "runs", 0, "results", 1, "properties", "postq:group-id"));
        // HASH has null algorithm metadata, so algorithmFamily is listed as missing.
        assertTrue(((List<?>) at(sarif, "runs", 0, "results", 2, "properties", "postq:algorithm-inventory", "missingFields"))
                .contains("algorithmFamily"));
    }

    @Test
    void bomHasOneComponentPerGroupReferencedByTheApplication() {
        Map<String, Object> bom = new CycloneDxBomBuilder(new ComponentBuilder(new AlgorithmInventoryMapper()), "1.0")
                .buildBom(INPUT);

        // component() yields the group's bom-ref, which must match both the component and its
        // entries in the dependency graph.
        String ref = ComponentBuilder.component(GROUP);
        assertEquals(1, ((List<?>) bom.get("components")).size());
        assertEquals(ref, at(bom, "components", 0, "bom-ref"));
        assertEquals("AES", at(bom, "components", 0, "name"));
        // There is one occurrence for each group finding, CREATE and INIT.
        assertEquals(2, ((List<?>) at(bom, "components", 0, "evidence", "occurrences")).size());
        // The first dependency entry lists the component as its only dependency, and the second
        // entry is the component's own.
        assertEquals(List.of(ref), at(bom, "dependencies", 0, "dependsOn"));
        assertEquals(ref, at(bom, "dependencies", 1, "ref"));
    }

    @Test
    void reportDocumentCarriesArtifactsAndTheAssessmentCounts() {
        ScanSummaryMapper statsMapper = new ScanSummaryMapper();
        Map<String, Object> document = new ReportDocumentBuilder(new ReportBaseMapper(), new ReportSummarizer(), statsMapper)
                .build(INPUT, List.of(new GeneratedReportArtifact("sarif", Path.of("out/report.sarif"))),
                        statsMapper.operationCounts(INPUT), statsMapper.algorithmCounts(INPUT));

        // Counts are per group, not per finding; counting findings would give two symmetric
        // encryptions and one hashing entry.
        assertEquals(Map.of("SYMMETRIC_ENCRYPTION", 1), at(document, "summary", "operationCounts"));
        assertEquals(Map.of("AES", 1), at(document, "summary", "algorithmCounts"));
        // The summary nested under summary is expected to report the single group.
        assertEquals(1, at(document, "summary", "summary", "totalGroups"));
        assertEquals("sarif", at(document, "artifacts", 0, "name"));
        // skipFolders comes straight from the skip list passed to the input.
        assertEquals(List.of("build"), at(document, "inputs", "skipFolders"));
    }

    private static ReportGenerationInput input() {
        List<CryptoFinding> findings = List.of(CREATE, INIT, HASH);
        // The findings list is passed twice, along with the one group and the counts 3, 3, 0 and
        // 2.
        ScanResult scan = new ScanResult(findings, findings, List.of(GROUP), 3, 3, 0, 2);
        // The statistics match the findings: two HIGH, one UNKNOWN, three of MEDIUM confidence,
        // and the single CWE.
        AnalysisStatistics statistics = new AnalysisStatistics(Map.of(QuantumRisk.HIGH, 2, QuantumRisk.UNKNOWN, 1),
                Map.of(ConfidenceScore.MEDIUM, 3), List.of("CWE-321"));
        return new ReportGenerationInput("demo", "", "session-1", Instant.parse("2026-01-01T00:00:00Z"), scan, statistics,
                new CryptoReviewAnalyzer().analyze(scan, statistics), List.of("build"), Path.of("results.json"), Path.of("out"));
    }

    private static CryptoFinding assessed(CryptoFinding f, QuantumRisk risk, AlgorithmMetadata metadata, List<String> cwes,
            List<String> reasons) {
        // Every component of f is copied in record order, except the CWE list, the risk, the
        // manual flag, the reasons and the algorithm metadata; the manual flag is true exactly
        // when reasons is non-empty.
        return new CryptoFinding(f.ruleId(), f.operation(), f.cryptoConstruct(), f.findingKind(), f.fipsOperation(),
                f.fipsPurpose(), f.parameterEvidence(), f.file(), f.line(), f.codeSnippet(), f.antiPattern(), f.riskSignals(),
                f.confidence(), cwes, risk, f.provider(), !reasons.isEmpty(), reasons, f.objectName(), f.objectScope(),
                f.objectType(), metadata, f.functionMetadata(), f.fipsSourceAssessment(), f.catalogEvidence());
    }

    /** Walks maps by key and lists by index. */
    private static Object at(Object root, Object... path) {
        Object current = root;
        for (Object step : path) {
            // An Integer step indexes a list and any other step is a map key; a missing key yields
            // null, which throws a NullPointerException only if another step follows.
            current = step instanceof Integer index ? ((List<?>) current).get(index) : ((Map<?, ?>) current).get(step);
        }
        return current;
    }
}
