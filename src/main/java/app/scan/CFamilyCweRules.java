package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

/**
 * Reports CWE-321 for C or C++ findings whose key parameter resolved from a literal in the code.
 */
public final class CFamilyCweRules implements CweRule, GroupCweRule {

    @Override
    public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata) {
        return CweRule.hardCodedKey(finding, "C or C++", "c", "cpp");
    }

    @Override
    public List<CweAssessment> assess(CryptoOperationGroup group) {
        return GroupCweRule.assessMembers(this, group);
    }
}
