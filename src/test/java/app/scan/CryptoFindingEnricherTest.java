/*
 * Runs the enricher against in-memory catalogs built by the TestFindings helpers. The first test
 * checks every enriched result for a Java Cipher.init call: parameter defaults, risk signals,
 * CWEs, manual-assessment reasons, quantum risk and FIPS outcome. The second checks that an
 * anti-pattern flag survives when a signal found on the same line is merged in. Both tests use the
 * same collaborator wiring and differ only in the parameter-default catalog and the function the
 * FIPS catalog covers.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterDefinition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CatalogEvidence;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;
import org.junit.jupiter.api.Test;
import scan.ParameterRetriever;

import java.util.List;
import java.util.Map;

import static app.scan.TestFindings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoFindingEnricherTest {

    @Test
    void enrichesAJavaCipherCallFromItsEvidenceAndTheCatalogs() {
        CryptoFunctionMetadata init = function("java", "Cipher.init", grouping("MEMBER", "CONFIGURE", false));
        // The defaults are keyed by the function's apiKey. Only "provider" carries a default
        // value, so it is the one parameter the catalog can fill.
        var defaults = new ParameterEvidenceResolverCatalog(Map.of(init.apiKey(), List.of(
                new ParameterDefinition("transformation", true, null),
                new ParameterDefinition("provider", false, "SunJCE"),
                new ParameterDefinition("random", true, null))));
        CryptoFindingEnricher enricher = enricher(defaults, init);
        // The call supplies "transformation" (AES in ECB mode) and "key". It supplies neither
        // "provider" nor "random", and "key" is not among the catalog's definitions.
        CryptoFinding call = finding("java-cipher-init", CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.ENCRYPT,
                init, "Vault.java", 7, "cipher", params("transformation", literal("AES/ECB/PKCS5Padding"),
                        "key", literal("\"0123456789abcdef\".getBytes()")));

        // The same finding fills both lists of the input, and get(0) is the enriched form of that
        // single function.
        CryptoFinding enriched =
                enricher.enrich(new CryptoFunctionAssessmentInput(List.of(call), List.of(call))).get(0);

        assertEquals(AES, enriched.algorithmMetadata());
        // "provider" is absent at the call, so its evidence comes from the catalog default, and
        // provider() reads that value.
        assertEquals(ParameterOrigin.CATALOG_DEFAULT, enriched.parameterEvidence().get("provider").origin());
        assertEquals("SunJCE", enriched.provider());
        // containsAll allows further signals beyond these two.
        assertTrue(enriched.riskSignals().containsAll(
                List.of(RiskSignal.ALGORITHM_EXPOSURE, RiskSignal.KEY_MATERIAL_EXPOSURE)));
        assertEquals(List.of("CWE-321"), enriched.cwes());
        // The exact list shows that only "random", which is absent and has no default, produces a
        // reason; "provider" does not, because its default filled it.
        assertEquals(List.of("Parameter 'random' is missing at this call."), enriched.manualAssessmentReasons());
        assertEquals(QuantumRisk.MEDIUM, enriched.quantumRisk());
        // The FIPS catalog covers Cipher.init's apiKey, so this call is assessed, and the ECB mode
        // from the transformation is what the result reports.
        assertEquals(FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION, enriched.fipsSourceAssessment().status());
        assertEquals("ECB", enriched.fipsSourceAssessment().observedMode());
    }

    @Test
    void aFunctionFlaggedAsAntiPatternKeepsTheFlagWhenASignalOnItsLineIsMerged() {
        CryptoFunctionMetadata md5 = function("java", "MessageDigest.getInstance", grouping("ROOT", "USE", true));
        // The operation finding carries no risk signals of its own.
        CryptoFinding function = new CryptoFinding("java-md5", CryptoOperation.HASHING, CryptoConstruct.NONE,
                FindingKind.CRYPTO_OPERATION, FipsOperation.HASH, FipsPurpose.UNKNOWN, Map.of(), "Digest.java", 3,
                "md5()", true, List.of(), ConfidenceScore.MEDIUM, List.of(), QuantumRisk.UNKNOWN, "", false,
                List.of(), "", "", "", null, md5, null, CatalogEvidence.NONE);
        // The signal has the same file, line and snippet as the function, but a different kind,
        // and it carries HARDCODED_ALGORITHM.
        CryptoFinding signal = new CryptoFinding("java-hardcoded-md5", CryptoOperation.HASHING, CryptoConstruct.NONE,
                FindingKind.ANTI_PATTERN_SIGNAL, FipsOperation.HASH, FipsPurpose.UNKNOWN, Map.of(), "Digest.java", 3,
                "md5()", true, List.of(RiskSignal.HARDCODED_ALGORITHM), ConfidenceScore.MEDIUM, List.of(),
                QuantumRisk.UNKNOWN, "", false, List.of(), "", "", "", null, md5, null, CatalogEvidence.NONE);

        // The signal appears only in the second list, so it can be merged in but is never returned
        // as a finding itself.
        CryptoFinding enriched = enricher(new ParameterEvidenceResolverCatalog(Map.of()), md5)
                .enrich(new CryptoFunctionAssessmentInput(List.of(function), List.of(function, signal))).get(0);

        assertTrue(enriched.riskSignals().contains(RiskSignal.HARDCODED_ALGORITHM));
        assertTrue(enriched.antiPattern());
    }

    /**
     * ALGORITHMS is shared by the lookup, the risk profile and the index, and the rule-binding
     * catalog is empty. The FIPS catalog covers only the given function's apiKey.
     */
    private static CryptoFindingEnricher enricher(ParameterEvidenceResolverCatalog defaults,
            CryptoFunctionMetadata covered) {
        return new CryptoFindingEnricher(
                new RuleResolver(new OpenGrepRuleBindingCatalog(Map.of())), new AlgorithmLookup(ALGORITHMS),
                new EvidenceResolver(new ParameterRetriever(defaults)),
                new RiskAssessor(new SignalUtils(), new RiskFactorProfile(ALGORITHMS)),
                new AlgorithmCatalogIndex(ALGORITHMS), new FipsEnricher(fips(covered.apiKey())));
    }
}
