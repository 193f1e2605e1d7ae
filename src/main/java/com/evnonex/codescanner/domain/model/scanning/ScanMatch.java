package com.evnonex.codescanner.domain.model.scanning;

import java.util.Map;

/**
 * One semgrep match: the rule's own id, the file, the matched range, the matched text and the
 * metavariables' bound text.
 */
public record ScanMatch(String ruleId, String file, int startLine, int startColumn, int endLine, int endColumn,
        String snippet, Map<String, String> metavariables) {

    public ScanMatch {
        metavariables = Map.copyOf(metavariables);
    }
}
