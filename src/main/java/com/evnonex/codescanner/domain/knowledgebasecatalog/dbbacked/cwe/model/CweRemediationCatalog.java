package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model;

import java.util.Map;

/** Remediation text keyed by upper-cased CWE id. */
public record CweRemediationCatalog(Map<String, String> remediations) {

    public CweRemediationCatalog {
        remediations = Map.copyOf(remediations);
    }
}
