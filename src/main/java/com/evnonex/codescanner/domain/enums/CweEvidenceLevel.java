/*
 * Six evidence levels, named from D1_DIRECT through D6_EXTERNAL.
 */
package com.evnonex.codescanner.domain.enums;

public enum CweEvidenceLevel {
    D1_DIRECT,
    D2_PARAMETER,
    D3_DATAFLOW,
    D4_CONTROL_FLOW,
    D5_CROSS_OPERATION,
    D6_EXTERNAL
}
