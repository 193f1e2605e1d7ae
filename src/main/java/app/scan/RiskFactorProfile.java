package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-finding risk profile: the CWE rules, the catalog's algorithms by upper-cased name or
 * alias, the hard-coded-setting signals and the reasons a finding needs manual assessment.
 */
public final class RiskFactorProfile {

    private static final Map<String, RiskSignal> HARDCODED_SIGNALS = Map.of(
            "algorithm", RiskSignal.HARDCODED_ALGORITHM,
            "transformation", RiskSignal.HARDCODED_ALGORITHM,
            "mode", RiskSignal.HARDCODED_MODE,
            "padding", RiskSignal.HARDCODED_PADDING,
            "keysize", RiskSignal.HARDCODED_KEY_SIZE,
            "provider", RiskSignal.HARDCODED_PROVIDER);

    final CweFilter cweEngine = new CweFilter();
    final Map<String, AlgorithmMetadata> algorithmsByName;

    public RiskFactorProfile(AlgorithmReferenceCatalog catalog) {
        Map<String, AlgorithmMetadata> byName = new HashMap<>(catalog.algorithms());
        catalog.aliases().forEach((alias, name) -> {
            if (catalog.algorithms().containsKey(name)) {
                byName.putIfAbsent(alias, catalog.algorithms().get(name));
            }
        });
        this.algorithmsByName = Map.copyOf(byName);
    }

    /**
     * One reason per parameter that is missing or unresolved, in evidence order. The processed
     * data never decides the assessment, so it gives no reason.
     */
    public static List<String> manualAssessmentReasons(CryptoFinding finding) {
        List<String> reasons = new ArrayList<>();
        finding.parameterEvidence().forEach((name, evidence) -> {
            if ("data".equalsIgnoreCase(name)) {
                return;
            }
            if (evidence.resolution() == ParameterResolution.MISSING) {
                reasons.add("Parameter '" + name + "' is missing at this call.");
            } else if (evidence.resolution() == ParameterResolution.DYNAMIC_OR_UNRESOLVED) {
                reasons.add("Parameter '" + name + "' is unresolved at this call.");
            }
        });
        return List.copyOf(reasons);
    }

    /** Adds a HARDCODED_* signal for each setting whose value is a literal in the code. */
    public CryptoFinding enrich(CryptoFinding finding) {
        List<RiskSignal> signals = new ArrayList<>(finding.riskSignals());
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            RiskSignal signal = HARDCODED_SIGNALS.get(entry.getKey().toLowerCase(Locale.ROOT));
            ParameterEvidence evidence = entry.getValue();
            if (signal != null && evidence.resolution() == ParameterResolution.RESOLVED
                    && evidence.origin() == ParameterOrigin.LITERAL) {
                SignalUtils.addSignal(signals, signal);
            }
        }
        return finding.withParameterEvidenceAndRiskSignals(finding.parameterEvidence(), signals);
    }
}
