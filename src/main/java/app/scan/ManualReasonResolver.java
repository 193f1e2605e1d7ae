package app.scan;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Formats manual assessment reasons for review in the context of their group.
 */
public final class ManualReasonResolver {
    /** Trimmed, blanks dropped, later duplicates dropped, first-seen order kept. */
    public static List<String> resolveReasons(List<String> reasons,CryptoOperationGroup group){
        Set<String> resolved=new LinkedHashSet<>();
        for(String reason:reasons)if(reason!=null&&!reason.isBlank())resolved.add(reason.trim());
        return List.copyOf(resolved);
    }
}
