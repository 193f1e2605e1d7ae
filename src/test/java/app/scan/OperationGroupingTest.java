/*
 * Tests how findings for calls on one cipher object become an operation group, and how that
 * group's evidence is merged and then copied back to its members. cipherCalls produces three Java
 * calls, getInstance, init and doFinal, on consecutive lines of App.java. CryptoFindingGrouper
 * forms the groups. GroupNormalizer, through a GroupEvidenceMerger with three plugins, resolves
 * the parameters the members agree on and records those that conflict. GroupPropagator then copies
 * resolved values into member findings. The tests cover grouping by object, normalizing a value to
 * its catalog name, reporting a conflict, and skipping call-scoped parameters during propagation.
 */
package app.scan;

import static app.scan.TestFindings.finding;
import static app.scan.TestFindings.function;
import static app.scan.TestFindings.grouping;
import static app.scan.TestFindings.literal;
import static app.scan.TestFindings.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class OperationGroupingTest {
    /**
     * These are the catalog entries for the three calls: getInstance is the ROOT create step, init
     * is a configuring MEMBER, and doFinal is a MEMBER whose ends flag is true.
     */
    private static final CryptoFunctionMetadata GET_INSTANCE =
            function("java", "javax.crypto.Cipher.getInstance", grouping("ROOT", "CREATE", false));
    private static final CryptoFunctionMetadata INIT =
            function("java", "javax.crypto.Cipher.init", grouping("MEMBER", "CONFIGURE", false));
    private static final CryptoFunctionMetadata DO_FINAL =
            function("java", "javax.crypto.Cipher.doFinal", grouping("MEMBER", "USE", true));

    /** Cipher.getInstance, init and doFinal on one object, from the given line on. */
    private static List<CryptoFinding> cipherCalls(String object, int line, Map<String, ParameterEvidence> initParameters,
            CryptoFunctionMetadata doFinal, Map<String, ParameterEvidence> doFinalParameters) {
        // getInstance always carries a literal AES algorithm; callers vary only the object, the
        // first line, the init and doFinal parameters, and the doFinal metadata.
        return List.of(
                call("java-cipher-getinstance", GET_INSTANCE, line, object, params("algorithm", literal("AES"))),
                call("java-cipher-init", INIT, line + 1, object, initParameters),
                call("java-cipher-dofinal", doFinal, line + 2, object, doFinalParameters));
    }

    private static CryptoFinding call(String ruleId, CryptoFunctionMetadata function, int line, String object,
            Map<String, ParameterEvidence> parameters) {
        return finding(ruleId, CryptoOperation.SYMMETRIC_ENCRYPTION, FipsOperation.ENCRYPT, function, "App.java",
                line, object, parameters);
    }

    /**
     * Each call builds a fresh normalizer; AlgorithmAliasNormalizer uses the shared test catalog,
     * where RIJNDAEL is an alias of AES.
     */
    private static GroupNormalizer normalizer() {
        return new GroupNormalizer(new GroupEvidenceMerger(List.of(new MemberParameterPlugin(),
                new AlgorithmAliasNormalizer(TestFindings.ALGORITHMS), new CsharpHashContextClassifier())));
    }

    @Test
    void groupsCreateInitAndDoFinalOnOneCipherIntoOneOperation() {
        List<CryptoFinding> calls = cipherCalls("cipher", 10, params(), DO_FINAL, params());

        List<CryptoOperationGroup> groups = new CryptoFindingGrouper().groupFindings(calls);

        assertEquals(1, groups.size());
        CryptoOperationGroup group = groups.get(0);
        assertEquals(calls, group.findings());
        // Group ids start at group-1, and the start and end lines span the first and last call,
        // from 10 to 12.
        assertEquals(List.of("group-1", "cipher", 10, 12),
                List.of(group.groupId(), group.objectName(), group.startLine(), group.endLine()));
    }

    @Test
    void givesEachCipherObjectItsOwnGroup() {
        List<CryptoFinding> calls = new ArrayList<>(cipherCalls("first", 10, params(), DO_FINAL, params()));
        calls.addAll(cipherCalls("second", 20, params(), DO_FINAL, params()));

        List<CryptoOperationGroup> groups = new CryptoFindingGrouper().groupFindings(calls);

        assertEquals(List.of(calls.subList(0, 3), calls.subList(3, 6)),
                groups.stream().map(CryptoOperationGroup::findings).toList());
    }

    @Test
    void resolvesAnAgreedParameterAndReportsAConflictingOne() {
        // algorithm appears twice, as AES on getInstance and as aes on init; keySize is 128 on
        // init and 256 on doFinal.
        List<CryptoFinding> calls = cipherCalls("cipher", 10,
                params("algorithm", literal("aes"), "keySize", literal("128")), DO_FINAL,
                params("keySize", literal("256")));

        CryptoOperationGroup group = normalizer().normalize(new CryptoFindingGrouper().groupFindings(calls)).get(0);

        // Only algorithm is traced, because both spellings normalize to AES; keySize disagrees
        // between members, so it is left out.
        assertEquals(Map.of("algorithm", "AES"), group.tracedParameters());
        assertEquals(ParameterEvidenceSource.GROUP_MEMBER_FINDING,
                group.groupEvidence().resolvedParameters().get("algorithm").evidenceSource());
        CryptoOperationGroupConflict conflict = group.groupEvidence().conflicts().get(0);
        // Exactly one conflict is expected, and it lists its values in member order, 128 from init
        // before 256 from doFinal.
        assertEquals(List.of(1, "keySize", List.of("128", "256")),
                List.of(group.groupEvidence().conflicts().size(), conflict.parameterName(), conflict.conflictingValues()));
    }

    @Test
    void propagatesAResolvedParameterToAMemberLackingItButNotToACallScopedOne() {
        // The lifecycle metadata gives algorithm the scope CALL on doFinal, which should keep the
        // group value out of this finding.
        CryptoFunctionMetadata callScopedDoFinal = function("java", "javax.crypto.Cipher.doFinal",
                new CryptoFunctionGroupingMetadata("CIPHER", "MEMBER", "USE", List.of("CIPHER"), true, false,
                        new CryptoContextLifecycleMetadata(true, "USE", Map.of("algorithm", "CALL"))));
        List<CryptoFinding> calls = cipherCalls("cipher", 10, params(), callScopedDoFinal, params());
        // The group is built by hand, so this test exercises only normalization and propagation.
        CryptoOperationGroup group = new CryptoOperationGroup("group-1", "App.java", CryptoOperation.SYMMETRIC_ENCRYPTION,
                CryptoConstruct.NONE, "cipher", "main", "", 10, 12, calls, Map.of(), Set.of());

        CryptoOperationGroupPropagationResult result = new GroupPropagator(new FindingPropagator())
                .propagate(calls, normalizer().normalize(List.of(group)));

        assertEquals(3, result.findings().size());
        // Index 1 is init, which had no algorithm of its own; it receives AES with the
        // group-member source.
        ParameterEvidence copied = result.findings().get(1).parameterEvidence().get("algorithm");
        assertEquals(List.of("AES", ParameterEvidenceSource.GROUP_MEMBER_FINDING),
                List.of(copied.value(), copied.evidenceSource()));
        // Index 2 is the call-scoped doFinal, which stays without an algorithm.
        assertFalse(result.findings().get(2).parameterEvidence().containsKey("algorithm"));
        // The returned group must hold the same updated findings as the flat list.
        assertEquals(result.findings(), result.groups().get(0).findings());
    }
}
