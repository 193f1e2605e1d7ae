/*
 * Checks the hard-coded key rules for eight languages at two levels: the finding-level checks in
 * CweFilter and the group-level detectors in DetectorRegistry. Each parameterized test builds an
 * encrypt call whose function metadata carries the language under test. At finding level, a
 * literal key must give exactly one CWE-321 assessment tagged with that language, and an
 * unresolved key must give none. At group level, a literal key that all members agree on gives one
 * assessment carrying the group id, while the same key with a recorded conflict gives none.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.scan.TestFindings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Every language's rule, run as CweFilter and DetectorRegistry list them. */
class LanguageCweRulesTest {

    @ParameterizedTest
    @ValueSource(strings = {"java", "python", "go", "c", "cpp", "javascript", "typescript", "rust"})
    void onlyTheFindingsLanguageReportsAHardCodedKeyAndNeverAVariableOne(String language) {
        // Every CweFilter check runs on this call, so a single result also shows that no other
        // language's rule matched it.
        List<CweAssessment> literal = assessAll(call(language, literal("k3y-m4t3rial")));

        assertEquals(1, literal.size());
        assertEquals("CWE-321", literal.get(0).cweId());
        assertEquals(language, literal.get(0).language());
        // A dynamic key from a method call is not a hard-coded key, so every rule stays silent.
        assertEquals(List.of(), assessAll(call(language, dynamic("loadKey()"))));
    }

    @ParameterizedTest
    @ValueSource(strings = {"java", "python", "go", "c", "cpp", "javascript", "typescript", "rust"})
    void aGroupReportsTheAgreedLiteralKeyButNotAConflictingOne(String language) {
        // The member has no parameters of its own, so any group assessment can only come from the
        // group evidence added below.
        CryptoFinding member = call(language, params());
        CryptoOperationGroup group = new CryptoOperationGroup("g-" + language, "f",
                CryptoOperation.SYMMETRIC_ENCRYPTION, CryptoConstruct.NONE, "cipher", "main", "", 1, 2,
                List.of(member), Map.of(), Set.of());
        CryptoOperationGroup agreed = group.withGroupEvidence(
                new CryptoOperationGroupEvidence(params("key", literal("k3y")), List.of()), Map.of());
        // This keeps the same resolved key but adds a conflict for Key with two different values,
        // and the detectors are expected to report nothing.
        CryptoOperationGroup disputed = group.withGroupEvidence(new CryptoOperationGroupEvidence(
                params("key", literal("k3y")),
                List.of(new CryptoOperationGroupConflict("Key", List.of("k3y", "x"), List.of(), "differ"))), Map.of());

        List<CweAssessment> found = assessGroup(agreed);

        assertEquals(1, found.size());
        assertEquals("g-" + language, found.get(0).groupId());
        assertEquals(List.of(), assessGroup(disputed));
    }

    private static CryptoFinding call(String language, ParameterEvidence key) {
        return call(language, params("key", key));
    }

    private static CryptoFinding call(String language, Map<String, ParameterEvidence> parameters) {
        return finding(language + "-encrypt", CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.ENCRYPT,
                function(language, "encrypt", grouping("ROOT", "USE", true)), "f", 1, "cipher", parameters);
    }

    /**
     * Gathers, in list order, the results of every CweFilter check, calling each with the finding
     * and null as its second argument.
     */
    private static List<CweAssessment> assessAll(CryptoFinding finding) {
        List<CweAssessment> found = new ArrayList<>();
        new CweFilter().checks.forEach(rule -> found.addAll(rule.assess(finding, null)));
        return found;
    }

    /**
     * Gathers the results of every DetectorRegistry detector in the same way; detectors take only
     * the group.
     */
    private static List<CweAssessment> assessGroup(CryptoOperationGroup group) {
        List<CweAssessment> found = new ArrayList<>();
        new DetectorRegistry().detectors.forEach(rule -> found.addAll(rule.assess(group)));
        return found;
    }
}
