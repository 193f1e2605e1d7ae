package com.evnonex.codescanner.domain.model.analysis.grouping;

/** How a finding is linked to the context object of its group's root (e.g. SNAPSHOT). */
public record ContextRelationshipEvidence(String relation) {

    /** The finding works on a copy of the root's context. */
    public static ContextRelationshipEvidence snapshot() {
        return new ContextRelationshipEvidence("SNAPSHOT");
    }
}
