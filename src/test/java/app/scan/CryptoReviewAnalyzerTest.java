/*
 * Builds a scan by hand with two operation groups and checks the review analysis produced from it.
 * One group holds two RSA key-generation findings rated CRITICAL. The other holds one finding
 * whose algorithm argument is dynamic. The assertions cover overall readiness, per-function
 * counts, quantum classification, guidance text, migration decisions and the resolved or
 * unresolved state of each dimension.
 */
package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

class CryptoReviewAnalyzerTest {

    @Test
    void reviewsAnRsaGroupAndAnUnresolvedGroup() {
        var keygen = TestFindings.function("java", "KeyPairGenerator", null);
        CryptoFinding create = TestFindings.finding("rsa-create", CryptoOperation.ASYMMETRIC_KEYGEN,
                FipsOperation.KEY_GENERATE, keygen, "Keys.java", 10, "generator",
                TestFindings.params("algorithm", TestFindings.literal("RSA")));
        CryptoFinding init = TestFindings.finding("rsa-init", CryptoOperation.ASYMMETRIC_KEYGEN,
                FipsOperation.KEY_GENERATE, keygen, "Keys.java", 11, "generator",
                TestFindings.params("keySize", TestFindings.literal("2048")));
        // Both RSA findings get RSA metadata and CRITICAL risk with no reasons, and the group
        // assessment below is given the same algorithm and risk.
        List<CryptoFinding> rsaFindings = List.of(create, init).stream()
                .map(finding -> finding.withAlgorithmMetadata(TestFindings.RSA).withQuantumRisk(QuantumRisk.CRITICAL, List.of()))
                .toList();
        CryptoOperationGroup rsa = new CryptoOperationGroup("g1", "Keys.java", CryptoOperation.ASYMMETRIC_KEYGEN,
                CryptoConstruct.NONE, "generator", "main", "", 10, 11, rsaFindings, Map.of("algorithm", "RSA"), Set.of())
                .withGroupAssessment(CryptoOperationGroupAssessment.EMPTY.withAlgorithmMetadata(TestFindings.RSA)
                        .withQuantumRisk(QuantumRisk.CRITICAL));
        // The algorithm argument is dynamic rather than a literal, and the risk reason given here
        // reappears last in the group's missing context.
        CryptoFinding unknown = TestFindings.finding("digest", CryptoOperation.UNKNOWN, FipsOperation.UNKNOWN,
                TestFindings.function("java", "MessageDigest", null), "Hash.java", 5, "digest",
                TestFindings.params("algorithm", TestFindings.dynamic("name")))
                .withQuantumRisk(QuantumRisk.UNKNOWN, List.of("No algorithm was identified."));
        CryptoOperationGroup unresolved = new CryptoOperationGroup("g2", "Hash.java", CryptoOperation.UNKNOWN,
                CryptoConstruct.NONE, "digest", "main", "", 5, 5, List.of(unknown), Map.of(), Set.of());
        List<CryptoFinding> all = List.of(rsaFindings.get(0), rsaFindings.get(1), unknown);
        // The same three findings are passed as both finding lists.
        ScanResult result = new ScanResult(all, all, List.of(rsa, unresolved), 3, 3, 0, 2);
        // The hand-made statistics match the findings' risks: two CRITICAL and one UNKNOWN.
        AnalysisStatistics statistics = new AnalysisStatistics(Map.of(QuantumRisk.CRITICAL, 2, QuantumRisk.UNKNOWN, 1),
                Map.of(ConfidenceScore.MEDIUM, 3), List.of());

        CryptoReviewAnalysis analysis = new CryptoReviewAnalyzer().analyze(result, statistics);

        assertEquals("CRITICAL_REVIEW_REQUIRED", analysis.assessment().readiness());
        // The function key has the form language:crypto:name, and both RSA findings share it,
        // giving a count of 2.
        assertEquals(2, analysis.cryptoFunctions().get("java:crypto:KeyPairGenerator").findingCount());
        assertEquals("QUANTUM_BROKEN", analysis.groups().get("g1").quantumClassification());
        OperationGroupReview rsaReview = analysis.guidance("g1");
        // "2 related call locations" matches the group's two findings.
        assertEquals("RSA key pair generation was identified at 2 related call locations.", rsaReview.assessmentSummary);
        assertEquals("Review this grouped crypto operation for post-quantum migration.", rsaReview.developerAction);
        assertEquals(List.of("ML-KEM", "ML-DSA"), rsaReview.migrationDependencies);
        assertTrue(rsaReview.developerChecks.contains("Find consumers of the generated or used public/private keys."));
        // The RSA group is to migrate and the unresolved one needs context, so only g1 appears in
        // migrateFirst.
        assertEquals(Map.of("g1", "MIGRATE", "g2", "RESOLVE_CONTEXT"), analysis.migration().decisionsByGroup());
        assertEquals(List.of("g1"), analysis.migration().migrateFirst());
        assertEquals("RESOLVED", analysis.group("g1").dimensions().get("keySize"));

        OperationGroupReview unresolvedReview = analysis.guidance("g2");
        assertEquals("A cryptographic call was found, but its algorithm was not identified.", unresolvedReview.assessmentSummary);
        assertEquals("Resolve manual assessment items before accepting this crypto usage.", unresolvedReview.developerAction);
        // The order is the group-level algorithm gap, then the unresolved parameter with its
        // dynamic label, then the finding's own risk reason.
        assertEquals(List.of("The algorithm was not identified from source.", "algorithm (name) was not resolved to a value.",
                "No algorithm was identified."), unresolvedReview.missingContext);
        assertEquals("UNRESOLVED", analysis.group("g2").dimensions().get("algorithm"));
        assertTrue(analysis.group("g2").openRequirements().contains("Identify the algorithm."));
    }
}
