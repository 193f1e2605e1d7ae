package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a group's or a finding's effective quantum risk, CWEs, risk signals, manual-assessment
 * state and FIPS source assessment, and formats them for the reports.
 */
public final class RiskEvaluator {

    /**
     * A non-EMPTY group assessment's highest risk wins; otherwise the highest finding risk, or
     * UNKNOWN for a group with no findings.
     */
    public String highestRisk(CryptoOperationGroup group) {
        if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
            return group.groupAssessment().highestQuantumRisk().name();
        }
        String highest = QuantumRisk.UNKNOWN.name();
        for (CryptoFinding finding : group.findings()) {
            if (riskRank(finding.quantumRisk().name()) > riskRank(highest)) {
                highest = finding.quantumRisk().name();
            }
        }
        return highest;
    }

    /**
     * The group assessment's FIPS source assessment, else the first member's; null when none was
     * made.
     */
    public Map<String, Object> fipsAssessment(CryptoOperationGroup group) {
        FipsSourceAssessment assessment = group.groupAssessment().fipsSourceAssessment();
        for (int i = 0; assessment == null && i < group.findings().size(); i++) {
            assessment = group.findings().get(i).fipsSourceAssessment();
        }
        return fips(assessment);
    }

    /** The finding's FIPS source assessment; null when none was made. */
    public Map<String, Object> format(CryptoFinding finding) {
        return fips(finding.fipsSourceAssessment());
    }

    /** The finding's own quantum risk, classification, signals and CWEs. */
    public Map<String, Object> risk(CryptoFinding finding) {
        Map<String, Object> risk = new LinkedHashMap<>();
        risk.put("quantumRisk", finding.quantumRisk().name());
        risk.put("quantumClassification", QuantumRiskLabels.classify(finding.quantumRisk(), finding.algorithmMetadata()));
        risk.put("riskSignals", RiskSignalDescriber.names(finding.riskSignals()));
        risk.put("antiPatterns", RiskSignalDescriber.antiPatternNames(finding.riskSignals()));
        risk.put("cwes", finding.cwes());
        return risk;
    }

    public static int manualAssessmentCount(List<CryptoFinding> findings) {
        return (int) findings.stream().filter(CryptoFinding::manualAssessmentRequired).count();
    }

    /** The members' CWEs in finding order, then the group assessment's, without duplicates. */
    public static List<String> cwes(CryptoOperationGroup group) {
        Set<String> cwes = new LinkedHashSet<>();
        group.findings().forEach(finding -> cwes.addAll(finding.cwes()));
        cwes.addAll(group.groupAssessment().cwes());
        return new ArrayList<>(cwes);
    }

    /** The group's signals, then the group assessment's, then each member's, without duplicates. */
    public static List<RiskSignal> riskSignalsOf(CryptoOperationGroup group) {
        Set<RiskSignal> signals = new LinkedHashSet<>(group.riskSignals());
        signals.addAll(group.groupAssessment().riskSignals());
        group.findings().forEach(finding -> signals.addAll(finding.riskSignals()));
        return new ArrayList<>(signals);
    }

    /**
     * Required when the evidence conflicts, the group assessment asks for it, or any member does.
     * Reasons: the members' own, then the conflict reason, then the assessment's, without
     * duplicates.
     */
    public static Map<String, Object> manualAssessment(CryptoOperationGroup group) {
        Set<String> reasons = new LinkedHashSet<>();
        group.findings().forEach(finding -> reasons.addAll(finding.manualAssessmentReasons()));
        if (group.groupEvidence().hasConflicts()) {
            reasons.add("Grouped parameter evidence contains conflicting values.");
        }
        reasons.addAll(group.groupAssessment().manualAssessmentReasons());
        Map<String, Object> manualAssessment = new LinkedHashMap<>();
        manualAssessment.put("required", group.groupEvidence().hasConflicts()
                || group.groupAssessment().manualAssessmentRequired()
                || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired));
        manualAssessment.put("reasons", new ArrayList<>(reasons));
        return manualAssessment;
    }

    /** The manual assessment plus the review's open context, questions and next step. */
    public static Map<String, Object> manualReview(CryptoOperationGroup group, OperationGroupReview review) {
        Map<String, Object> manualReview = manualAssessment(group);
        manualReview.put("missingContext", review.missingContext);
        manualReview.put("questions", review.manualReviewQuestions);
        manualReview.put("nextStep", review.developerAction);
        return manualReview;
    }

    /** UNKNOWN and unrecognised names rank 0, CRITICAL ranks highest. */
    public static int riskRank(String risk) {
        return effectiveRisk(risk).ordinal();
    }

    /** The risk a name stands for; UNKNOWN for null or unrecognised names. */
    public static QuantumRisk effectiveRisk(String risk) {
        for (QuantumRisk value : QuantumRisk.values()) {
            if (value.name().equals(risk)) {
                return value;
            }
        }
        return QuantumRisk.UNKNOWN;
    }

    /** The finding's algorithm metadata; the group assessment's when the finding has none. */
    public static AlgorithmMetadata algorithmMetadata(CryptoOperationGroup group, CryptoFinding finding) {
        return finding.algorithmMetadata() != null ? finding.algorithmMetadata() : group.groupAssessment().algorithmMetadata();
    }

    private static Map<String, Object> fips(FipsSourceAssessment assessment) {
        if (assessment == null) {
            return null;
        }
        Map<String, Object> fips = new LinkedHashMap<>();
        fips.put("status", assessment.status().name());
        fips.put("label", assessment.displayLabel());
        fips.put("assessmentName", assessment.assessmentName());
        fips.put("standard", assessment.standard());
        fips.put("disclaimer", assessment.disclaimer());
        fips.put("reason", assessment.reason());
        fips.put("notAssessedReason", assessment.notAssessedReason() == null ? null : assessment.notAssessedReason().name());
        fips.put("details", assessment.details());
        fips.put("recommendations", assessment.recommendations());
        fips.put("evidenceGaps", assessment.evidenceGaps());
        fips.put("remediationAction", assessment.remediationAction());
        Map<String, Object> matched = new LinkedHashMap<>();
        matched.put("language", assessment.matchedLanguage());
        matched.put("function", assessment.matchedFunction());
        matched.put("use", assessment.matchedUse());
        matched.put("operation", assessment.matchedOperation());
        matched.put("algorithm", assessment.matchedAlgorithm());
        fips.put("matched", matched);
        Map<String, Object> observed = new LinkedHashMap<>();
        observed.put("keySize", assessment.observedKeySize());
        observed.put("mode", assessment.observedMode());
        observed.put("padding", assessment.observedPadding());
        fips.put("observed", observed);
        return fips;
    }
}
