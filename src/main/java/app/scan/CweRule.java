package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;

/**
 * Per-finding CWE check. The metadata may be null. Returns an empty list when nothing applies.
 */
public interface CweRule {

  List<CweAssessment> assess(CryptoFinding finding, AlgorithmMetadata metadata);
}
