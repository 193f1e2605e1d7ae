/*
 * Turns a report generation input into a nested tree of maps and lists for JSON output, with one
 * entry per operation group holding its evidence, risk, assessment and numbered steps. The base
 * payload, metadata and summary come from the injected mapper and summarizer. Each group's
 * sections draw on the formatters and evaluators held in the components object, plus static
 * helpers for risk signals, quantum labels and assessment requirements. Guidance and dimensions
 * for each group are looked up in the review analysis by group id. The only option read is whether
 * step entries carry rule identifiers.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Its four fields are final, and buildReport creates fresh maps and lists on every call, so no
 * output map or list is shared between two reports.
 */
public final class JsonReportBuilder {

    private final ReportBaseMapper skeleton;
    private final ReportSummarizer metadataBuilder;
    private final ReportComponents components;
    private final ReportGenerationOptions options;

    public JsonReportBuilder(
            ReportBaseMapper skeleton,
            ReportSummarizer metadataBuilder,
            ReportComponents components,
            ReportGenerationOptions options
    ) {
        this.skeleton = skeleton;
        this.metadataBuilder = metadataBuilder;
        this.components = components;
        this.options = options;
    }

    /**
     * Starts from the base payload and then puts the metadata, summary and groups keys, replacing
     * any same-named keys the base mapper set. Groups keep the scan result's order and are
     * collected into a mutable ArrayList, as are the conflict and step lists.
     */
    public Map<String, Object> buildReport(ReportGenerationInput input) {
        Map<String, Object> root = skeleton.createBasePayload(input);
        root.put("metadata", metadataBuilder.buildMetadata(input));
        root.put("summary", metadataBuilder.buildSummary(input));

        // Read once outside the group lambda, so every step in this report uses the same setting.
        boolean includeRuleIdentifiers = options.includeRuleIdentifiers();
        CryptoReviewAnalysis analysis = input.reviewAnalysis();
        List<Map<String, Object>> groups = input.scanResult().groups().stream()
                .map(group -> {
                    Map<String, Object> groupMap = new LinkedHashMap<>();
                    groupMap.put("groupId", group.groupId());
                    groupMap.put("file", group.file());
                    groupMap.put("operation", group.operation().name());
                    groupMap.put("cryptoConstruct", group.cryptoConstruct().name());

                    // Stored beside the raw operation name so consumers can group by the operation
                    // that CryptoOperation.canonical maps it to.
                    groupMap.put("unifiedOperation", CryptoOperation.canonical(group.operation()).name());

                    // A construct other than NONE picks intent and category from the fixed texts
                    // in the switches below, and only plain operations fall back to the intent
                    // classifier. For example, a JWT group gets the token-security intent and
                    // category PROTOCOL whatever its operation, while a NONE group's intent
                    // depends only on its operation.
                    boolean hasConstruct = group.cryptoConstruct() != CryptoConstruct.NONE;
                    String intent = hasConstruct
                            ? switch (group.cryptoConstruct()) {
                                case PROTOCOL -> "Configure or use a cryptographic protocol";
                                case CERTIFICATE, PKI -> "Create, inspect, validate, or store PKI material";
                                case JWT -> "Create, verify, encrypt, decrypt, or parse token security data";
                                case PADDING -> "Configure or process cryptographic padding";
                                case SERIALIZATION -> "Encode, decode, import, or export cryptographic material";
                                // Reached by any construct not named above, so a construct missing
                                // from this switch gets this fixed text.
                                default -> "Construct intent is not known from current scanner evidence";
                            }
                            : components.intentClassifier.intentFor(group.operation());
                    groupMap.put("intent", intent);

                    String category = hasConstruct
                            ? switch (group.cryptoConstruct()) {
                                case PROTOCOL, JWT -> "PROTOCOL";
                                case CERTIFICATE, PKI -> "PKI";
                                // Padding and serialization are both reported under the same
                                // SUPPORTING_CONSTRUCT category.
                                case PADDING, SERIALIZATION -> "SUPPORTING_CONSTRUCT";
                                default -> "OTHER";
                            }
                            : components.intentClassifier.categoryFor(group.operation());
                    groupMap.put("category", category);

                    groupMap.put("objectName", group.objectName());
                    groupMap.put("objectScope", group.objectScope());
                    groupMap.put("objectType", group.objectType());
                    // Map.of gives an immutable two-key map with the group's first and last line.
                    groupMap.put("lineRange", Map.of(
                            "start", group.startLine(),
                            "end", group.endLine()
                    ));
                    groupMap.put("tracedParameters", group.tracedParameters());

                    Map<String, Object> evidenceMap = new LinkedHashMap<>();
                    // The group's resolved parameters are formatted as they are; the view merged
                    // with per-finding evidence is built separately below.
                    evidenceMap.put("resolvedParameters", components.parameterFormatter.format(group.groupEvidence().resolvedParameters()));
                    // conflictCount is the size of the same conflict list serialized next, so the
                    // count and the list always agree.
                    evidenceMap.put("conflictCount", group.groupEvidence().conflicts().size());
                    evidenceMap.put("conflicts", group.groupEvidence().conflicts().stream()
                            .map(conflict -> {
                                Map<String, Object> conflictMap = new LinkedHashMap<>();
                                conflictMap.put("parameterName", conflict.parameterName());
                                conflictMap.put("conflictingValues", conflict.conflictingValues());
                                conflictMap.put("findingReferences", conflict.findingReferences());
                                conflictMap.put("reason", conflict.reason());
                                return conflictMap;
                            })
                            .collect(Collectors.toCollection(ArrayList::new)));
                    groupMap.put("groupEvidence", evidenceMap);

                    // Group-level resolved parameters are collected first, then each finding's
                    // evidence in findings order. The LinkedHashMap keeps that order in the
                    // formatted parameterDetails, and collectParameters decides how repeated names
                    // merge.
                    Map<String, ParameterEvidence> mergedParamsMap = new LinkedHashMap<>();
                    ReportComponents.collectParameters(mergedParamsMap, group.groupEvidence().resolvedParameters());
                    for (CryptoFinding finding : group.findings()) {
                        ReportComponents.collectParameters(mergedParamsMap, finding.parameterEvidence());
                    }
                    groupMap.put("parameterDetails", components.parameterFormatter.format(mergedParamsMap));

                    groupMap.put("algorithmInventory", components.algorithmInventory.build(group));

                    // This entry names the group's own signals, while the risk and assessment
                    // sections pass the set returned by RiskEvaluator.riskSignalsOf.
                    groupMap.put("riskSignals", RiskSignalDescriber.names(group.riskSignals()));

                    // Counts findings and manual assessments, and repeats the highest risk, FIPS
                    // assessment and CWEs that also appear in the risk and assessment sections.
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("findingCount", group.findings().size());
                    summary.put("stepCount", group.findings().size());
                    summary.put("manualAssessmentCount", RiskEvaluator.manualAssessmentCount(group.findings()));
                    // The evaluator computes the highest risk from the whole group; the same call
                    // also feeds the risk and assessment sections below.
                    summary.put("highestQuantumRisk", components.riskEvaluator.highestRisk(group));
                    summary.put("fipsSourceAssessment", components.riskEvaluator.fipsAssessment(group));
                    summary.put("cwes", RiskEvaluator.cwes(group));
                    groupMap.put("summary", summary);

                    Map<String, Object> risk = new LinkedHashMap<>();
                    risk.put("quantumRisk", components.riskEvaluator.highestRisk(group));
                    risk.put("riskSignals", RiskSignalDescriber.names(RiskEvaluator.riskSignalsOf(group)));
                    risk.put("cwes", RiskEvaluator.cwes(group));
                    groupMap.put("risk", risk);

                    groupMap.put("antiPatterns", RiskSignalDescriber.antiPatternNames(group.riskSignals()));

                    groupMap.put("manualAssessment", RiskEvaluator.manualAssessment(group));

                    groupMap.put("manualReview", RiskEvaluator.manualReview(group, analysis.guidance(group.groupId())));

                    // Guidance is looked up by group id and its fields are read directly below, so
                    // the analysis must return guidance for every group id.
                    OperationGroupReview review = analysis.guidance(group.groupId());
                    // Finding with the highest baseline quantum risk; the first one wins on ties
                    CryptoFinding topFinding = group.findings().stream()
                            .max(Comparator.comparingInt(f -> RiskEvaluator.riskRank(f.quantumRisk().name())))
                            .orElse(group.findings().get(0));
                    Map<String, Object> assessment = new LinkedHashMap<>();
                    Map<String, Object> quantumVulnerability = new LinkedHashMap<>();
                    // level is the group's highest risk as is, while category and reason pass it
                    // through RiskEvaluator.effectiveRisk together with the algorithm metadata for
                    // the group and the top finding.
                    quantumVulnerability.put("level", components.riskEvaluator.highestRisk(group));
                    String vulnerabilityCategory = QuantumRiskLabels.classify(RiskEvaluator.effectiveRisk(components.riskEvaluator.highestRisk(group)), RiskEvaluator.algorithmMetadata(group, topFinding));
                    quantumVulnerability.put("category", vulnerabilityCategory);
                    quantumVulnerability.put("categoryLabel", QuantumRiskLabels.displayLabel(vulnerabilityCategory));
                    quantumVulnerability.put("reason", QuantumRiskLabels.explanation(RiskEvaluator.effectiveRisk(components.riskEvaluator.highestRisk(group)), RiskEvaluator.algorithmMetadata(group, topFinding)));
                    AlgorithmMetadata impactMetadata = RiskEvaluator.algorithmMetadata(group, topFinding);
                    // Without algorithm metadata, impact becomes an empty string and
                    // pqcAlternatives an empty list, so both keys are always present.
                    quantumVulnerability.put("impact", impactMetadata != null ? impactMetadata.quantumImpact() : "");
                    AlgorithmMetadata alternativesMetadata = RiskEvaluator.algorithmMetadata(group, topFinding);
                    quantumVulnerability.put("pqcAlternatives", alternativesMetadata != null ? alternativesMetadata.pqcAlternatives() : List.of());
                    assessment.put("quantumVulnerability", quantumVulnerability);
                    assessment.put("fipsSourceAssessment", components.riskEvaluator.fipsAssessment(group));
                    // Computed from the same risk and metadata inputs as the category inside
                    // quantumVulnerability.
                    assessment.put("quantumClassification", QuantumRiskLabels.classify(RiskEvaluator.effectiveRisk(components.riskEvaluator.highestRisk(group)), RiskEvaluator.algorithmMetadata(group, topFinding)));
                    // The secure-coding, summary, context, question and remediation entries come
                    // straight from the group's guidance fields, without formatting.
                    assessment.put("secureCodingClassification", review.secureCodingClassification);
                    // Confidence comes from the top finding alone and is not combined across the
                    // group.
                    assessment.put("confidence", topFinding.confidence().name());
                    assessment.put("assessmentSummary", review.assessmentSummary);
                    assessment.put("assessmentBasis", review.assessmentBasis);
                    assessment.put("knownContext", review.knownContext);
                    assessment.put("missingContext", review.missingContext);
                    assessment.put("manualReviewQuestions", review.manualReviewQuestions);
                    assessment.put("riskSignals", RiskSignalDescriber.names(RiskEvaluator.riskSignalsOf(group)));
                    assessment.put("cwes", RiskEvaluator.cwes(group));
                    assessment.put("antiPatterns", RiskSignalDescriber.antiPatternNames(RiskEvaluator.riskSignalsOf(group)));
                    assessment.put("manualAssessment", RiskEvaluator.manualAssessment(group));
                    assessment.put("manualReview", RiskEvaluator.manualReview(group, review));
                    assessment.put("remediationDirection", review.remediationDirection);
                    assessment.put("developerChecks", review.developerChecks);
                    assessment.put("codeImprovement", review.codeImprovement);
                    assessment.put("migrationDependencies", review.migrationDependencies);
                    assessment.put("developerAction", review.developerAction);
                    groupMap.put("assessment", assessment);

                    // The dimensions are stored as the analysis returns them, and are also passed
                    // to AssessmentRequirements.summarize for the summary stored beside them.
                    var dimensions = analysis.group(group.groupId());
                    groupMap.put("assessmentDimensions", dimensions);
                    groupMap.put("assessmentRequirementsSummary", AssessmentRequirements.summarize(dimensions));

                    // An AtomicInteger gives the lambda a counter it can change. The sequential
                    // stream numbers steps in findings order, so a three-finding group gets steps
                    // 1, 2 and 3.
                    AtomicInteger stepNumber = new AtomicInteger(1);
                    List<Map<String, Object>> steps = group.findings().stream()
                            .map(finding -> {
                                Map<String, Object> stepMap = new LinkedHashMap<>();
                                stepMap.put("stepNumber", stepNumber.getAndIncrement());
                                // When rule identifiers are turned off, the ruleId key is left out
                                // of the step entirely rather than set to null.
                                if (includeRuleIdentifiers) {
                                    stepMap.put("ruleId", finding.ruleId());
                                }
                                stepMap.put("line", finding.line());
                                stepMap.put("operation", finding.operation().name());
                                stepMap.put("cryptoConstruct", finding.cryptoConstruct().name());
                                // Pairs the finding's FIPS operation and purpose as enum names.
                                stepMap.put("fipsUsage", Map.of(
                                        "operation", finding.fipsOperation().name(),
                                        "purpose", finding.fipsPurpose().name()
                                ));
                                stepMap.put("functionMetadata", components.functionFormatter.format(finding));
                                stepMap.put("evidence", Map.of(
                                        "snippet", finding.codeSnippet()
                                ));
                                stepMap.put("parameters", finding.parameters());
                                stepMap.put("parameterSummary", components.parameterFormatter.summary(finding));
                                // Unlike the group's parameterDetails, this formats only this
                                // finding's own evidence.
                                stepMap.put("parameterDetails", components.parameterFormatter.format(finding.parameterEvidence()));
                                stepMap.put("risk", components.riskFormatter.risk(finding));
                                stepMap.put("fipsSourceAssessment", components.fipsFormatter.format(finding));
                                // Mirrors the finding's own manual-assessment flag and reasons,
                                // separate from the group-level manualAssessment above.
                                stepMap.put("manualAssessment", Map.of(
                                        "required", finding.manualAssessmentRequired(),
                                        "reasons", finding.manualAssessmentReasons()
                                ));
                                return stepMap;
                            })
                            .collect(Collectors.toCollection(ArrayList::new));
                    groupMap.put("steps", steps);

                    return groupMap;
                })
                .collect(Collectors.toCollection(ArrayList::new));

        // An empty group list in the scan result gives an empty groups array.
        root.put("groups", groups);

        return root;
    }
}
