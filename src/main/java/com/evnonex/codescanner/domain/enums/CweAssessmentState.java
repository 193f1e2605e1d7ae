/*
 * Assessment outcomes for a CWE; CweFilter collects ids only from AFFECTED ones.
 */
package com.evnonex.codescanner.domain.enums;

public enum CweAssessmentState {
    AFFECTED,
    NOT_AFFECTED,
    POTENTIALLY_AFFECTED,
    UNKNOWN,
    NOT_APPLICABLE,
    SUPPRESSED,
    ACCEPTED_RISK
}
