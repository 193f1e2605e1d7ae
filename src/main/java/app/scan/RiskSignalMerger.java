package app.scan;

import com.evnonex.codescanner.domain.enums.RiskSignal;

import java.util.List;

/**
 * Merges risk signals into a target list.
 * No signal is lost — only deduplicated.
 */
public final class RiskSignalMerger {

    /**
     * Keeps the target's order and appends only signals not already in it, so the target must be
     * mutable.
     */
    static void mergeSignals(List<RiskSignal> target, Iterable<RiskSignal> source) {
        for (RiskSignal signal : source) {
            if (!target.contains(signal)) {
                target.add(signal);
            }
        }
    }
}
