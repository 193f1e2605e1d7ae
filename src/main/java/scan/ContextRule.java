package scan;

/**
 * The object that a language's findings of one asset type work on: its type and scope, and the
 * metavariable, if any, that names a native context grouping every call made on it.
 */
public record ContextRule(String language, String assetType, String objectType, String objectScope,
        String contextMetavariable) {
    public ContextRule {
        contextMetavariable = contextMetavariable == null ? "" : contextMetavariable;
    }
}
