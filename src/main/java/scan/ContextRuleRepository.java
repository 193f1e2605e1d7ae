/*
 * Reads each context_rule row into a ContextRule in the order the database returns them. It
 * returns them as an unmodifiable list.
 */
package scan;

import java.util.ArrayList;
import java.util.List;

/** Reads the context rules. */
public final class ContextRuleRepository {
    private final KnowledgeBaseDatabase database;

    public ContextRuleRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public List<ContextRule> loadRules() {
        List<ContextRule> rules = new ArrayList<>();
        // Columns map in SELECT order to the record's components. A null context_metavariable
        // becomes an empty string through ContextRule's compact constructor.
        database.forEachRow("SELECT language, asset_type, object_type, object_scope, context_metavariable"
                + " FROM context_rule", row -> rules.add(new ContextRule(row.getString(1), row.getString(2),
                row.getString(3), row.getString(4), row.getString(5))));
        return List.copyOf(rules);
    }
}
