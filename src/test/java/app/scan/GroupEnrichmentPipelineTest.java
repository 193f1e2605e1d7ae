/*
 * Runs a two-call C# AES group through an enrichment pipeline built from six collaborators and
 * checks the single group assessment it returns. The group evidence holds a literal algorithm, a
 * literal mode and a literal key, and the FIPS assessor is given both functions' API keys. The
 * test therefore expects the AES catalog entry, its MEDIUM quantum risk, CWE-321 for the literal
 * key, and signals for the hard-coded algorithm and mode. It also expects a FIPS status of no
 * source-level violation, with AES and CBC matched.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.scan.TestFindings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroupEnrichmentPipelineTest {

    @Test
    void givesACsharpGroupItsAlgorithmQuantumRiskHardCodedKeyCweAndFipsStatus() {
        // The create call is ROOT and does not end the group, while the transform call is a MEMBER
        // that passes true as grouping()'s ends flag.
        CryptoFunctionMetadata create = function("csharp", "Aes.Create", grouping("ROOT", "CREATE", false));
        CryptoFunctionMetadata encrypt = function("csharp", "ICryptoTransform.TransformFinalBlock",
                grouping("MEMBER", "USE", true));
        String key = "new byte[] { 1, 2, 3, 4 }";
        List<CryptoFinding> findings = List.of(
                finding("cs-aes-create", CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.UNKNOWN, create,
                        "Vault.cs", 10, "aes", params("algorithm", literal("AES"), "mode", literal("CBC"))),
                finding("cs-aes-encrypt", CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.ENCRYPT, encrypt,
                        "Vault.cs", 12, "aes", params("key", literal(key), "data", dynamic("plain"))));
        // The two findings split the parameters between them, so only the group-level evidence
        // holds algorithm, mode and key together, with no conflicts.
        CryptoOperationGroup group = new CryptoOperationGroup("group-1", "Vault.cs",
                CryptoOperation.SYMMETRIC_ENCRYPTION, CryptoConstruct.NONE, "aes", "main", "Aes", 10, 12, findings,
                Map.of(), Set.of()).withGroupEvidence(new CryptoOperationGroupEvidence(
                        params("algorithm", literal("AES"), "mode", literal("CBC"), "key", literal(key)), List.of()),
                Map.of());
        // fips() receives both functions' API keys, so the assessor covers this group's calls; CBC
        // is one of the modes fips() lists.
        GroupEnrichmentPipeline pipeline = new GroupEnrichmentPipeline(new RiskSignalMerger(),
                new AlgorithmLookup(ALGORITHMS), new CatalogRiskEnricher(new RiskFactorProfile(ALGORITHMS)),
                new ManualReasonCollector(), new CatalogRiskResolver(ALGORITHMS),
                new FipsGroupAssessor(fips(create.apiKey(), encrypt.apiKey())));

        // One group goes in, and only the first enriched group's assessment is examined.
        CryptoOperationGroupAssessment assessment = pipeline.enrichGroups(List.of(group)).get(0).groupAssessment();

        assertEquals(AES, assessment.algorithmMetadata());
        // MEDIUM is the quantum risk stored on TestFindings.AES, so the group takes the catalog
        // entry's value.
        assertEquals(QuantumRisk.MEDIUM, assessment.highestQuantumRisk());
        assertEquals(List.of("CWE-321"), assessment.cwes());
        assertTrue(assessment.riskSignals().containsAll(
                List.of(RiskSignal.HARDCODED_ALGORITHM, RiskSignal.HARDCODED_MODE)));
        assertEquals(FipsSourceAssessmentStatus.NO_SOURCE_LEVEL_VIOLATION_FOUND,
                assessment.fipsSourceAssessment().status());
        assertEquals("AES", assessment.fipsSourceAssessment().matchedAlgorithm());
        assertEquals("CBC", assessment.fipsSourceAssessment().observedMode());
    }
}
