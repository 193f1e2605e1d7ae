/*
 * Purposes a FIPS review can assign; UNKNOWN covers anything else.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

public enum FipsPurpose {
    DATA_PROTECTION,
    DIGITAL_SIGNATURE_GENERATION,
    DIGITAL_SIGNATURE_VERIFICATION,
    SECURITY_FUNCTION,
    UNKNOWN
}
