package app.scan;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives every group its final contributions: what the plugins produced for it, or, for a group
 * they did not reach, what the supporting rules produce when run here in order.
 */
public final class GroupContributionCollector {
    private final List<GroupContextRule> rules;

    public GroupContributionCollector(List<GroupContextRule> rules){this.rules=List.copyOf(rules);}

    public Map<CryptoOperationGroup,List<GroupParameterContribution>> collect(List<CryptoOperationGroup> groups,Map<CryptoOperationGroup,List<GroupParameterContribution>> pluginContributions){
        Map<CryptoOperationGroup,List<GroupParameterContribution>> collected=new LinkedHashMap<>();
        for(CryptoOperationGroup group:groups){
            List<GroupParameterContribution> contributions=pluginContributions.get(group);
            if(contributions==null){contributions=List.of(); for(GroupContextRule rule:rules)if(rule.supports(group))contributions=List.copyOf(rule.adjustParameters(group,contributions));}
            collected.put(group,List.copyOf(contributions));
        }
        return collected;
    }
}
