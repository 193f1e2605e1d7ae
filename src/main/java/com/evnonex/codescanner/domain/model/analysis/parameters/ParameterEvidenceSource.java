package com.evnonex.codescanner.domain.model.analysis.parameters;

/** What supplied a parameter's evidence. */
public enum ParameterEvidenceSource {
    MATCHED_CALL,
    CATALOG,
    RULE_METADATA,
    RETAINED_CONTEXT,
    GROUP_MEMBER_FINDING
}
