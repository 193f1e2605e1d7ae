package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterDefinition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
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
        var defaults = new ParameterEvidenceResolverCatalog(Map.of(init.apiKey(), List.of(
                new ParameterDefinition("transformation", true, null),
                new ParameterDefinition("provider", false, "SunJCE"),
                new ParameterDefinition("random", true, null))));
        CryptoFindingEnricher enricher = new CryptoFindingEnricher(
                new RuleResolver(new OpenGrepRuleBindingCatalog(Map.of())), new AlgorithmLookup(ALGORITHMS),
                new EvidenceResolver(new ParameterRetriever(defaults)),
                new RiskAssessor(new SignalUtils(), new RiskFactorProfile(ALGORITHMS)),
                new AlgorithmCatalogIndex(ALGORITHMS), new FipsEnricher(fips(init.apiKey())));
        CryptoFinding call = finding("java-cipher-init", CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.ENCRYPT,
                init, "Vault.java", 7, "cipher", params("transformation", literal("AES/ECB/PKCS5Padding"),
                        "key", literal("\"0123456789abcdef\".getBytes()")));

        CryptoFinding enriched =
                enricher.enrich(new CryptoFunctionAssessmentInput(List.of(call), List.of(call))).get(0);

        assertEquals(AES, enriched.algorithmMetadata());
        assertEquals(ParameterOrigin.CATALOG_DEFAULT, enriched.parameterEvidence().get("provider").origin());
        assertEquals("SunJCE", enriched.provider());
        assertTrue(enriched.riskSignals().containsAll(
                List.of(RiskSignal.ALGORITHM_EXPOSURE, RiskSignal.KEY_MATERIAL_EXPOSURE)));
        assertEquals(List.of("CWE-321"), enriched.cwes());
        assertEquals(List.of("Parameter 'random' is missing at this call."), enriched.manualAssessmentReasons());
        assertEquals(QuantumRisk.MEDIUM, enriched.quantumRisk());
        assertEquals(FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION, enriched.fipsSourceAssessment().status());
        assertEquals("ECB", enriched.fipsSourceAssessment().observedMode());
    }
}
