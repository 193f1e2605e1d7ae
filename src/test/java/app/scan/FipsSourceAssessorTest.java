/*
 * Drives the FIPS source assessor with a catalog that covers only Java Signature.sign. One helper
 * builds signing findings that vary in language, function, FIPS operation, algorithm and key-size
 * evidence. The tests cover a key-size violation, evidence gaps, and each reason for leaving a
 * finding not assessed.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import org.junit.jupiter.api.Test;

import java.util.List;

import static app.scan.TestFindings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FipsSourceAssessorTest {

    private static final String COVERED = "java:crypto:Signature.sign";
    /**
     * Every other apiKey, in another language or for another function, falls outside this catalog.
     */
    private final FipsSourceAssessor assessor = new FipsSourceAssessor(fips(COVERED));

    @Test
    void aKeySizeBelowTheMinimumIsAViolation() {
        // RSA with a literal 1024 is expected to be a violation whose reason cites 2048.
        FipsSourceAssessment result = assess(sign("java", "Signature.sign", FipsOperation.SIGN, RSA, literal("1024")));

        assertEquals(FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION, result.status());
        assertEquals("1024", result.observedKeySize());
        assertTrue(result.reason().contains("2048"), result.reason());
    }

    @Test
    void anUnresolvedAlgorithmOrNeededKeySizeIsAnEvidenceGap() {
        // A dynamic key size is expected to produce exactly one gap. A null algorithm gives a gap
        // even when the key size is a literal 4096.
        FipsSourceAssessment unresolvedKeySize =
                assess(sign("java", "Signature.sign", FipsOperation.SIGN, RSA, dynamic("bits")));
        FipsSourceAssessment unresolvedAlgorithm =
                assess(sign("java", "Signature.sign", FipsOperation.SIGN, null, literal("4096")));

        assertEquals(FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP, unresolvedKeySize.status());
        assertEquals(1, unresolvedKeySize.evidenceGaps().size());
        assertEquals(FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP, unresolvedAlgorithm.status());
    }

    @Test
    void eachUncoveredCaseIsNotAssessedWithItsReason() {
        // Each case changes one input from the covered Java Signature.sign SIGN case: the
        // language, the function, an UNKNOWN operation, or KEY_GENERATE in place of SIGN.
        assertNotAssessed(FipsNotAssessedReason.LANGUAGE_NOT_COVERED,
                assess(sign("python", "Signature.sign", FipsOperation.SIGN, RSA, literal("4096"))));
        assertNotAssessed(FipsNotAssessedReason.CHECK_NOT_COVERED,
                assess(sign("java", "KeyPairGenerator.initialize", FipsOperation.SIGN, RSA, literal("4096"))));
        assertNotAssessed(FipsNotAssessedReason.MISSING_OPERATION,
                assess(sign("java", "Signature.sign", FipsOperation.UNKNOWN, RSA, literal("4096"))));
        assertNotAssessed(FipsNotAssessedReason.USE_NOT_COVERED,
                assess(sign("java", "Signature.sign", FipsOperation.KEY_GENERATE, RSA, literal("4096"))));
        CryptoFinding signing = sign("java", "Signature.sign", FipsOperation.SIGN, RSA, literal("4096"));
        // The second argument is the set of findings judged together, and adding a VERIFY finding
        // next to the signing one yields MULTIPLE_OPERATIONS.
        assertNotAssessed(FipsNotAssessedReason.MULTIPLE_OPERATIONS, assessor.assess(signing,
                List.of(signing, sign("java", "Signature.verify", FipsOperation.VERIFY, RSA, literal("4096")))));
    }

    /**
     * The finding serves as its own only context, so multiple operations can only arise when a
     * test passes a longer list.
     */
    private FipsSourceAssessment assess(CryptoFinding finding) {
        return assessor.assess(finding, List.of(finding));
    }

    private static void assertNotAssessed(FipsNotAssessedReason reason, FipsSourceAssessment result) {
        assertEquals(FipsSourceAssessmentStatus.NOT_ASSESSED, result.status());
        assertEquals(reason, result.notAssessedReason());
    }

    private static CryptoFinding sign(String language, String function, FipsOperation operation,
            AlgorithmMetadata algorithm, ParameterEvidence keySize) {
        // Every finding built here uses the same rule id, file and line, and puts the key-size
        // evidence under "keySize". The algorithm may be null.
        return finding("rsa-sign", CryptoOperation.DIGITAL_SIGNATURES, operation,
                function(language, function, grouping("ROOT", "USE", true)), "Signer.java", 3, "signer",
                params("keySize", keySize)).withAlgorithmMetadata(algorithm);
    }
}
