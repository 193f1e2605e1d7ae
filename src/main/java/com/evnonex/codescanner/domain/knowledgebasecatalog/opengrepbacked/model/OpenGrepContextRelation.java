package com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model;

/**
 * A metavariable of a rule that names the context object a call works on, and the slot it
 * takes in the call (receiver or argument).
 */
public record OpenGrepContextRelation(String metavariable, String slot) {
}
