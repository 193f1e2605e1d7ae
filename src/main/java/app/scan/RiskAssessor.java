/*
 * Holds the signal helpers and risk factor profile it is built with; both must be non-null.
 */
package app.scan;

import java.util.Objects;

public final class RiskAssessor {

    final SignalUtils signals;
    final RiskFactorProfile profile;

    public RiskAssessor(SignalUtils signals, RiskFactorProfile profile) {
        this.signals = Objects.requireNonNull(signals);
        this.profile = Objects.requireNonNull(profile);
    }
}
