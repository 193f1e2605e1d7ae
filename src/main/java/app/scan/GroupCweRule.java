package app.scan;

import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CWE check over a whole operation group rather than a single finding.
 */
public interface GroupCweRule {
  List<CweAssessment> assess(CryptoOperationGroup group);

  /**
   * Checks each member with the group's agreed evidence in place of its own, conflicting
   * parameters dropped; the first hit is returned, tagged with the group id.
   */
  static List<CweAssessment> assessMembers(CweRule rule, CryptoOperationGroup group) {
    Map<String, ParameterEvidence> merged = new LinkedHashMap<>(group.groupEvidence().resolvedParameters());
    group.groupEvidence().conflicts().forEach(conflict ->
        merged.keySet().removeIf(name -> name.equalsIgnoreCase(conflict.parameterName())));
    for (CryptoFinding finding : group.findings()) {
      CryptoFinding effective = finding.withParameterEvidenceAndRiskSignals(merged, finding.riskSignals());
      List<CweAssessment> found = rule.assess(effective, finding.algorithmMetadata());
      if (!found.isEmpty()) {
        return List.of(found.get(0).withGroupId(group.groupId()));
      }
    }
    return List.of();
  }
}
