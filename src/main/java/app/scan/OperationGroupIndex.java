package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crypto operations keyed as the grouper keys them: the same file and native context, or else
 * the same file, object scope and object name.
 */
public final class OperationGroupIndex {
    public final Map<String,List<CryptoFinding>> findingsByGroupKey=new LinkedHashMap<>();

    public OperationGroupIndex(List<CryptoFinding> findings){
        for(CryptoFinding finding:findings)if(finding.findingKind()==FindingKind.CRYPTO_OPERATION&&isGroupable(finding))findingsByGroupKey.computeIfAbsent(groupKey(finding),ignored->new ArrayList<>()).add(finding);
    }

    /** A finding without a context scope or an object name has nothing to share a group by. */
    public static boolean isGroupable(CryptoFinding finding){return !finding.catalogEvidence().contextScope().isBlank()||!nullToEmpty(finding.objectName()).isBlank();}

    public static String groupKey(CryptoFinding finding){
        String context=finding.catalogEvidence().contextScope();
        return context.isBlank()?finding.file()+"|"+nullToEmpty(finding.objectScope())+"|"+finding.objectName():finding.file()+"|native-context|"+context;
    }

    private static String nullToEmpty(String value){return value==null?"":value;}
}
