package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Names the object each finding works on: the text bound to its rule's first context relation.
 * The context rule of the function's language and asset type gives the object's type and scope,
 * and its context metavariable, when set, the native context scope that groups calls on it.
 */
public final class ContextEnricher {
    private final Map<String, ContextRule> rules = new LinkedHashMap<>();
    private final OpenGrepRuleBindingCatalog catalog;

    public ContextEnricher(List<ContextRule> rules, OpenGrepRuleBindingCatalog catalog) {
        rules.forEach(rule -> this.rules.put(rule.language() + "|" + rule.assetType(), rule));
        this.catalog = catalog;
    }

    public List<CryptoFinding> enrich(List<CryptoFinding> findings) {
        return findings.stream().map(this::enrich).toList();
    }

    private CryptoFinding enrich(CryptoFinding finding) {
        Map<String, String> bound = finding.catalogEvidence().metavariables();
        OpenGrepRuleBinding binding = catalog.bindings().get(finding.ruleId());
        String name = binding == null ? "" : binding.contextRelations().stream()
                .map(OpenGrepContextRelation::metavariable)
                .map(metavariable -> bound.getOrDefault(metavariable, "").trim())
                .filter(value -> !value.isEmpty())
                .findFirst().orElse("");
        CryptoFunctionMetadata function = finding.functionMetadata();
        ContextRule rule = function == null ? null
                : rules.get(function.language() + "|" + function.grouping().assetType());
        if (rule == null) {
            return finding.withContext(name, finding.objectScope(), finding.objectType(), finding.catalogEvidence());
        }
        String contextScope = bound.getOrDefault(rule.contextMetavariable(), "").trim();
        return finding.withContext(name, rule.objectScope(), rule.objectType(),
                finding.catalogEvidence().withContextScope(contextScope));
    }
}
