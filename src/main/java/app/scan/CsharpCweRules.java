/*
 * Flags CWE-321 for C# findings whose key-like parameter resolved to a byte-array literal written
 * in the code. The single-finding check scans the evidence map and returns at most one assessment.
 * The group check applies it to each C# member using the group's agreed evidence with conflicting
 * parameters removed, and tags the first hit with the group id.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class CsharpCweRules implements CweRule, GroupCweRule {

  /**
   * Matches a whole byte-array initializer of decimal values from 0 to 255, in one of two forms.
   * The first is comma-separated in single braces with an optional trailing comma, as in new
   * byte[] { 0, 255, 16, }. The second is space-separated in double braces. A value of 256, a hex
   * element or a sized form such as new byte[16] does not match.
   */
  private static final Pattern BYTE_ARRAY_LITERAL_PATTERN =
      Pattern.compile(
          "new\\s+byte\\s*\\[\\s*\\]\\s*"
              + "(?:"
              + "\\{\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(?:\\s*,\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5]))*\\s*,?\\s*\\}"
              + "|"
              + "\\{\\{\\s*(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])(?:\\s+(?:[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5]))*\\s*\\}\\}"
              + ")");

  private static final Set<String> KEY_PARAMETER_NAMES =
      Set.of(
          "key", "secretkey", "secret_key", "privatekey", "private_key",
          "mackey", "mac_key", "hmackey", "hmac_key");

  @Override
  public List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata) {
    if (!isCsharpFinding(finding)) {
      return List.of();
    }
    for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
      // Names are compared in lower case, so SecretKey or HMAC_KEY qualify. The first qualifying
      // entry in map order whose value matches ends the scan.
      if (KEY_PARAMETER_NAMES.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
        ParameterEvidence evidence = entry.getValue();
        if (evidence.resolution() == ParameterResolution.RESOLVED
            && BYTE_ARRAY_LITERAL_PATTERN.matcher(evidence.value().trim()).matches()) {
        	return List.of(
  				CweAssessment.affected(
  						"CWE-321",
  						"HIGH",
  						ConfidenceScore.HIGH,
  						CweEvidenceLevel.D2_PARAMETER,
  						"Crypto key material is a resolved C# byte-array literal.",
  						"csharp",
  						finding.functionMetadata().library()));
        	}
      }
    }
    return List.of();
  }

  @Override
  public List<CweAssessment> assess(CryptoOperationGroup group) {
    Map<String, ParameterEvidence> mergedEvidence =
        new LinkedHashMap<>(group.groupEvidence().resolvedParameters());
    // Conflict names are removed case-insensitively, so a conflict on Key also drops key.
    group.groupEvidence().conflicts().forEach(conflict -> mergedEvidence.keySet().removeIf(key -> key.equalsIgnoreCase(conflict.parameterName())));

    for (CryptoFinding finding : group.findings()) {
      if (!isCsharpFinding(finding)) {
        continue;
      }
      CryptoFinding effectiveFinding =
          finding.withParameterEvidenceAndRiskSignals(mergedEvidence, finding.riskSignals());
      List<CweAssessment> assessment =
          assess(effectiveFinding, finding.algorithmMetadata());
      if (!assessment.isEmpty()) {
        return List.of(assessment.get(0).withGroupId(group.groupId()));
      }
    }
    return List.of();
  }

  private static boolean isCsharpFinding(CryptoFinding finding) {
    return finding.functionMetadata() != null
        && "csharp".equalsIgnoreCase(finding.functionMetadata().language());
  }
}
