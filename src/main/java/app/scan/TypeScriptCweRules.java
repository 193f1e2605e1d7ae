/*
 * TypeScript entry point for both single findings and operation groups. Each assess method only
 * forwards to a static helper, so the rule's actual checks live in CweRule and GroupCweRule.
 */
package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

/**
 * Reports CWE-321 for TypeScript findings whose key parameter resolved from a literal in the code.
 */
public final class TypeScriptCweRules implements CweRule, GroupCweRule {

    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata) {
        // The metadata argument goes unused; only the finding and two spellings of the language, a
        // display name and a lower-case id, reach the shared helper.
        return CweRule.hardCodedKey(finding, "TypeScript", "typescript");
    }

    @Override
    public List<CweAssessment> assess(CryptoOperationGroup group) {
        // Passes this rule itself, so the group helper can reuse the per-finding assess above.
        return GroupCweRule.assessMembers(this, group);
    }
}
