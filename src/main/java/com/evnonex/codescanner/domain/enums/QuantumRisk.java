/*
 * Declaration order fixes ordinal(): UNKNOWN comes first, then LOW through CRITICAL.
 */
package com.evnonex.codescanner.domain.enums;

public enum QuantumRisk {
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
