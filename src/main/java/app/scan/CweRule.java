/*
 * Defines the per-finding CWE check contract and a shared helper that reports a hard-coded key for
 * any of the given languages.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.List;

public interface CweRule {

  List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata);

  /**
   * CWE-321 when the finding's function is in one of these languages and its key parameter
   * resolved from a literal in the code (a string, number or byte literal).
   */
  static List<CweAssessment> hardCodedKey(CryptoFinding finding, String label, String... languages) {
    ParameterEvidence key = AlgorithmLookup.findParameterEvidence(finding, "key");
    // The language must equal one of the arguments exactly, case included, and nothing matches
    // when no languages are given. The key must be RESOLVED, of LITERAL origin and non-blank.
    if (finding.functionMetadata() == null
        || !List.of(languages).contains(finding.functionMetadata().language())
        || key == null || key.resolution() != ParameterResolution.RESOLVED
        || key.origin() != ParameterOrigin.LITERAL || key.value().isBlank()) {
      return List.of();
    }
    // The label only fills the message text; the language reported is the finding's own.
    return List.of(CweAssessment.affected("CWE-321", "HIGH", ConfidenceScore.HIGH, CweEvidenceLevel.D2_PARAMETER,
        "Crypto key material is a resolved " + label + " literal.", finding.functionMetadata().language(),
        finding.functionMetadata().library()));
  }
}
