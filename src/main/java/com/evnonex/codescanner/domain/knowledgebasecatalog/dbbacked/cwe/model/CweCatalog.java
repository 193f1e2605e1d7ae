package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model;

import java.util.Map;

/** CWE names keyed by upper-cased CWE id ("CWE-321"). */
public record CweCatalog(Map<String, String> names) {

    public CweCatalog {
        names = Map.copyOf(names);
    }
}
