/*
 * Decides the FIPS source assessment for one finding. One mapper, built from the catalog metadata,
 * does the mapping work. assess only chooses which of the mapper's two entry points to call, based
 * on how many distinct known operations appear among the related findings.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;

import java.util.List;

/**
 * Assesses one finding together with the findings of its operation: more than one known FIPS
 * operation among them gives NOT_ASSESSED, otherwise the finding is mapped on its own.
 */
public final class FipsSourceAssessor {

    private final FipsAssessmentMapper mapper;

    public FipsSourceAssessor(FipsSourceAssessmentMetadata metadata) {
        this.mapper = new FipsAssessmentMapper(metadata);
    }

    public FipsSourceAssessment assess(CryptoFinding finding, List<CryptoFinding> related) {
        // The count reads only the related list, not the finding itself. Null and UNKNOWN
        // operations are dropped before the distinct count. So two related findings that share one
        // operation, plus one UNKNOWN, count as 1 and go to map. An empty list counts as 0 and
        // also goes to map.
        long operations = related.stream()
                .map(CryptoFinding::fipsOperation)
                .filter(operation -> operation != null && operation != FipsOperation.UNKNOWN)
                .distinct()
                .count();
        if (operations > 1) {
            return mapper.notAssessed(finding, FipsNotAssessedReason.MULTIPLE_OPERATIONS,
                    "This operation includes more than one cryptographic action. "
                            + "A single FIPS conclusion would be misleading.");
        }
        return mapper.map(finding);
    }
}
