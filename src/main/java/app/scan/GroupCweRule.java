package app.scan;

import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

/**
 * CWE check over a whole operation group rather than a single finding.
 */
public interface GroupCweRule {
  List<CweAssessment> assess(CryptoOperationGroup group);
}
