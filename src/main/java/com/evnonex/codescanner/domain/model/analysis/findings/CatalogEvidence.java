package com.evnonex.codescanner.domain.model.analysis.findings;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;

import java.util.List;
import java.util.Map;

/**
 * What the rule binding and the match say about a finding: the algorithm hint, the matched
 * signature and arity, the source range, the context scope, the context relations and the
 * metavariables' bound text.
 */
public record CatalogEvidence(
        String algorithmHint,
        String displaySignature,
        int matchedArity,
        SourceRange sourceRange,
        String contextScope,
        List<OpenGrepContextRelation> contextRelations,
        Map<String, String> metavariables) {

    public static final CatalogEvidence NONE =
            new CatalogEvidence("", "", 0, SourceRange.UNKNOWN, "", List.of(), Map.of());

    public CatalogEvidence {
        algorithmHint = algorithmHint == null ? "" : algorithmHint;
        displaySignature = displaySignature == null ? "" : displaySignature;
        sourceRange = sourceRange == null ? SourceRange.UNKNOWN : sourceRange;
        contextScope = contextScope == null ? "" : contextScope;
        contextRelations = List.copyOf(contextRelations);
        metavariables = Map.copyOf(metavariables);
    }

    public CatalogEvidence withContextScope(String scope) {
        return new CatalogEvidence(algorithmHint, displaySignature, matchedArity, sourceRange, scope,
                contextRelations, metavariables);
    }
}
