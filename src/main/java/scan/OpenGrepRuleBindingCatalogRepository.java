/*
 * Turns each opengrep_rule_binding row into an OpenGrepRuleBinding keyed by rule id. Each binding
 * is linked to the already loaded CryptoFunctionMetadata for its api key, and its text columns are
 * converted to enums. The function catalog must therefore be complete before load runs. Rows whose
 * api key is not in it are dropped without notice.
 */
package scan;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the rule bindings; a binding whose function is not cataloged is left out. */
public final class OpenGrepRuleBindingCatalogRepository {
    private final KnowledgeBaseDatabase database;
    private final CryptoFunctionCatalog functionCatalog;

    public OpenGrepRuleBindingCatalogRepository(KnowledgeBaseDatabase database, CryptoFunctionCatalog functionCatalog) {
        this.database = database;
        this.functionCatalog = functionCatalog;
    }

    public OpenGrepRuleBindingCatalog load() {
        Map<String, OpenGrepRuleBinding> bindings = new LinkedHashMap<>();
        database.forEachRow("SELECT rule_id, api_key, finding_kind, operation, crypto_construct, fips_operation,"
                + " algorithm_hint, display_signature, arity, parameter_metavariables, context_relations"
                + " FROM opengrep_rule_binding", row -> {
            // The api key is looked up by its exact text, with no case folding, unlike the CWE
            // repositories.
            CryptoFunctionMetadata function = functionCatalog.functions().get(row.getString(2));
            if (function == null) {
                return;
            }
            // Column 11 holds name=value pairs split by KnowledgeBaseDatabase.pairs. For example,
            // "a=b, c=d" gives the relations (a, b) and (c, d) in column order.
            List<OpenGrepContextRelation> relations = KnowledgeBaseDatabase.pairs(row.getString(11)).entrySet()
                    .stream().map(relation -> new OpenGrepContextRelation(relation.getKey(), relation.getValue()))
                    .toList();
            // A repeated rule_id replaces the earlier binding but keeps its first position in the
            // map. Column 10 becomes a metavariable map through the same pair split, and a NULL
            // arity reads as 0.
            bindings.put(row.getString(1), new OpenGrepRuleBinding(row.getString(1), function,
                    FindingKind.fromText(row.getString(3)), CryptoOperation.fromText(row.getString(4)),
                    CryptoConstruct.fromText(row.getString(5)), FipsOperation.fromText(row.getString(6)),
                    row.getString(7), row.getString(8), row.getInt(9),
                    KnowledgeBaseDatabase.pairs(row.getString(10)), relations));
        });
        return new OpenGrepRuleBindingCatalog(bindings);
    }
}
