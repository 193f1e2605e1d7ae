/*
 * Reader-facing review of one operation group. It is filled once through its constructor and never
 * changes afterwards. Lists are copied unmodifiable, while the strings are kept as passed and may
 * be null.
 */
package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;

/**
 * The reader-facing review of one operation group, built by OperationGroupReviewBuilder; the
 * arguments come in the builder's order.
 */
public final class OperationGroupReview {

    public final String secureCodingClassification;
    public final String assessmentSummary;
    public final List<String> assessmentBasis;
    public final List<String> knownContext;
    public final List<String> missingContext;
    public final List<String> manualReviewQuestions;
    public final String remediationDirection;
    public final List<String> developerChecks;
    public final String codeImprovement;
    public final List<String> migrationDependencies;
    public final String developerAction;

    /**
     * Arguments map by position to fields with different names. weaknessStatus becomes
     * secureCodingClassification, whatWasDetected assessmentBasis, whyItMatters knownContext,
     * securityNotes missingContext and assessmentLimits manualReviewQuestions. migrationAdvice
     * becomes remediationDirection, verificationChecklist developerChecks, isolationAdvice
     * codeImprovement, pqcAlternatives migrationDependencies and nextStep developerAction. Since
     * most are Strings or List<String>, swapping two arguments compiles and silently moves text
     * into the wrong section.
     */
    public OperationGroupReview(String weaknessStatus, String summary, List<String> whatWasDetected,
            List<String> whyItMatters, List<String> securityNotes, List<String> assessmentLimits,
            String migrationAdvice, List<String> verificationChecklist, String isolationAdvice,
            List<String> pqcAlternatives, String nextStep) {
        this.secureCodingClassification = weaknessStatus;
        this.assessmentSummary = summary;
        this.assessmentBasis = List.copyOf(whatWasDetected);
        this.knownContext = List.copyOf(whyItMatters);
        this.missingContext = List.copyOf(securityNotes);
        this.manualReviewQuestions = List.copyOf(assessmentLimits);
        this.remediationDirection = migrationAdvice;
        this.developerChecks = List.copyOf(verificationChecklist);
        this.codeImprovement = isolationAdvice;
        this.migrationDependencies = List.copyOf(pqcAlternatives);
        this.developerAction = nextStep;
    }
}
