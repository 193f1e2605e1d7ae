package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.List;
import java.util.Map;

/**
 * Binds one semgrep rule id to a cataloged function, with the facts a match of it carries.
 * Parameter metavariables map a parameter name to the metavariable ("$KEY") that holds it.
 */
public record OpenGrepRuleBinding(
        String ruleId,
        CryptoFunctionMetadata function,
        FindingKind findingKind,
        CryptoOperation operation,
        CryptoConstruct cryptoConstruct,
        FipsOperation fipsOperation,
        String algorithmHint,
        String displaySignature,
        int arity,
        Map<String, String> parameterMetavariables,
        List<OpenGrepContextRelation> contextRelations) {

    public OpenGrepRuleBinding {
        algorithmHint = algorithmHint == null ? "" : algorithmHint;
        displaySignature = displaySignature == null ? "" : displaySignature;
        parameterMetavariables = Map.copyOf(parameterMetavariables);
        contextRelations = List.copyOf(contextRelations);
    }
}
