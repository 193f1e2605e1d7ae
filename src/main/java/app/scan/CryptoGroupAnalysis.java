package app.scan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How far each assessment dimension of a group is known (RESOLVED, MISSING, UNRESOLVED or
 * NOT_APPLICABLE), and what is still needed to complete it.
 */
public record CryptoGroupAnalysis(String groupId, Map<String, String> dimensions, List<String> openRequirements) {

    public CryptoGroupAnalysis {
        dimensions = Collections.unmodifiableMap(new LinkedHashMap<>(dimensions));
        openRequirements = List.copyOf(openRequirements);
    }
}
