package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.Map;

/**
 * The classifiers and formatters that the main report reads. One RiskEvaluator serves as risk
 * evaluator and as risk and FIPS formatter; the inventory mapper comes from the dependencies.
 */
public final class ReportComponents {

    final ReviewGuidance intentClassifier = new ReviewGuidance();
    final FindingMapper parameterFormatter = new FindingMapper();
    final AlgorithmInventoryMapper algorithmInventory;
    final RiskEvaluator riskEvaluator = new RiskEvaluator();
    final RiskEvaluator fipsFormatter = riskEvaluator;
    final FunctionMapper functionFormatter;
    final RiskEvaluator riskFormatter = riskEvaluator;

    public ReportComponents(ReportDependencies dependencies) {
        this.algorithmInventory = dependencies.algorithmMapper;
        this.functionFormatter = new FunctionMapper(algorithmInventory);
    }

    /**
     * Adds each parameter not yet in the target. A resolved value replaces one already there that
     * did not resolve; otherwise the first entry stays.
     */
    static void collectParameters(Map<String, ParameterEvidence> target, Map<String, ParameterEvidence> source) {
        source.forEach((name, evidence) -> target.merge(name, evidence, (kept, next) ->
                kept.resolution() != ParameterResolution.RESOLVED && next.resolution() == ParameterResolution.RESOLVED
                        ? next : kept));
    }
}
