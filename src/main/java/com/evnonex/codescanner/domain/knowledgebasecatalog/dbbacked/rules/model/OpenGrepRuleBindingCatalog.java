package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model;

import java.util.Map;

/** Rule bindings keyed by the rule's own id. */
public record OpenGrepRuleBindingCatalog(Map<String, OpenGrepRuleBinding> bindings) {

    public OpenGrepRuleBindingCatalog {
        bindings = Map.copyOf(bindings);
    }
}
