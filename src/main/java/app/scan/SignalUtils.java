/*
 * Static helpers for reading map values and adding risk signals.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.RiskSignal;

import java.util.List;
import java.util.Map;

public final class SignalUtils {

    /**
     * Missing keys, null values and blank values all yield false.
     */
    static boolean hasNonBlankValue(Map<String, String> map, String key) {
        String value = map.get(key);
        return value != null && !value.isBlank();
    }

    static void addSignal(List<RiskSignal> signals, RiskSignal signal) {
        // Skips duplicates, keeping first-insertion order.
        if (!signals.contains(signal)) {
            signals.add(signal);
        }
    }
}
