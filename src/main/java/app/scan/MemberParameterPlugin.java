/*
 * Group rule that seeds the contribution list from the members. It keeps the incoming
 * contributions, then appends one contribution for each entry of each member's parameterEvidence,
 * tagged with that member. GroupResultFinalizer skips the first rule in its list because it treats
 * that rule as this member collection.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects the parameter evidence of every member finding, retained context included, as one
 * contribution each, compared by the evidence value. Runs first for every group.
 */
public final class MemberParameterPlugin implements GroupContextRule {
    @Override public String getRuleId(){return "group-member-parameters";}

    @Override public boolean supports(CryptoOperationGroup group){return true;}

    @Override
    public List<GroupParameterContribution> adjustParameters(CryptoOperationGroup group,List<GroupParameterContribution> parameters){
        List<GroupParameterContribution> contributions=new ArrayList<>(parameters);
        for(CryptoFinding member:group.findings()){
            // Parameter names that repeat across members are all kept. The comparison value is the
            // raw evidence value, so later rules see the values unchanged.
            for(Map.Entry<String,ParameterEvidence> entry:member.parameterEvidence().entrySet())contributions.add(new GroupParameterContribution(entry.getKey(),entry.getValue(),entry.getValue().value(),member));
        }
        return List.copyOf(contributions);
    }
}
