package app.scan;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the rules after member collection see each merged group: its resolved parameters go
 * through every rule that supports the group, and a rewritten comparison value becomes the
 * resolved value. A group nothing changed in is returned as it is.
 */
public final class GroupResultFinalizer {
    private final List<GroupContextRule> rules;

    /** The first rule is the member collection, which only reads members, so it is skipped. */
    public GroupResultFinalizer(List<GroupContextRule> rules){this.rules=List.copyOf(rules.subList(1,rules.size()));}

    public List<CryptoOperationGroup> finish(List<CryptoOperationGroup> groups){
        List<CryptoOperationGroup> finished=new ArrayList<>();
        for(CryptoOperationGroup group:groups){
            // A merged value has no single member, so its contribution names no finding.
            List<GroupParameterContribution> contributions=new ArrayList<>();
            for(Map.Entry<String,ParameterEvidence> entry:group.groupEvidence().resolvedParameters().entrySet())contributions.add(new GroupParameterContribution(entry.getKey(),entry.getValue(),entry.getValue().value(),null));
            for(GroupContextRule rule:rules)if(rule.supports(group))contributions=new ArrayList<>(rule.adjustParameters(group,contributions));
            Map<String,ParameterEvidence> resolved=new LinkedHashMap<>(); Map<String,String> traced=new LinkedHashMap<>();
            for(GroupParameterContribution contribution:contributions){
                ParameterEvidence evidence=contribution.evidence();
                resolved.put(contribution.parameterName(),evidence.value().equals(contribution.comparisonValue())?evidence:new ParameterEvidence(evidence.detectedExpression(),contribution.comparisonValue(),evidence.resolution(),evidence.confidence(),evidence.origin(),evidence.evidenceSource(),evidence.flowPath(),evidence.policyAssessments()));
                traced.put(contribution.parameterName(),contribution.comparisonValue());
            }
            finished.add(resolved.equals(group.groupEvidence().resolvedParameters())?group:group.withGroupEvidence(new CryptoOperationGroupEvidence(resolved,group.groupEvidence().conflicts()),Map.copyOf(traced)));
        }
        return List.copyOf(finished);
    }
}
