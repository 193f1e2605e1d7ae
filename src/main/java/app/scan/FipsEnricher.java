package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;

/** Gives the finding pipeline its FIPS source assessor. */
public final class FipsEnricher {

    final FipsSourceAssessor assessor;

    public FipsEnricher(FipsSourceAssessmentMetadata metadata) {
        this.assessor = new FipsSourceAssessor(metadata);
    }
}
