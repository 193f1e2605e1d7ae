package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;

/**
 * A rule that works on operation groups: it adjusts the parameter contributions of the groups it
 * supports, and may re-classify a member's operation or link it to the context of its group's root.
 */
public interface GroupContextRule {
    String getRuleId();

    boolean supports(CryptoOperationGroup group);

    /** Receives the contributions of the rules before it; its result replaces them. */
    List<GroupParameterContribution> adjustParameters(CryptoOperationGroup group, List<GroupParameterContribution> parameters);

    default Optional<CryptoOperation> inferOperation(CryptoFinding finding, CryptoFinding root) {
        return Optional.empty();
    }

    default Optional<ContextRelationshipEvidence> linkContext(CryptoFinding finding, CryptoFinding root, OpenGrepContextRelation contextRelation) {
        return Optional.empty();
    }
}
