package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys that identify findings and the objects they work on, and the order groups are built in.
 */
public final class FindingKeyIndex {
    /** Each finding by its stable key; the first of equal keys stays. */
    public Map<String,CryptoFinding> index(List<CryptoFinding> findings){
        Map<String,CryptoFinding> index=new LinkedHashMap<>();
        for(CryptoFinding finding:findings)index.putIfAbsent(key(finding),finding);
        return index;
    }

    /** File, object scope and object name; "" when the finding names no object. */
    public String nameKey(CryptoFinding finding){
        String name=finding.objectName()==null?"":finding.objectName();
        return name.isBlank()?"":finding.file()+"|"+(finding.objectScope()==null?"":finding.objectScope())+"|"+name;
    }

    public String stableKey(CryptoFinding finding){return key(finding);}

    public Comparator<CryptoFinding> order(){return Comparator.comparingInt(CryptoFinding::line).thenComparing(CryptoFinding::ruleId);}

    /** A finding on the previous member's line belongs to the same statement, so it never starts a group. */
    public boolean startsNewGroup(CryptoFinding next,CryptoFinding previous){return next.line()>previous.line();}

    public Map<CryptoFinding,String> buildIndex(List<CryptoFinding> findings){
        Map<CryptoFinding,String> keys=new LinkedHashMap<>();
        for(CryptoFinding finding:findings)keys.putIfAbsent(finding,key(finding));
        return keys;
    }

    /** A finding rebuilt by a later stage is not in the index; its stable key still matches its original's. */
    public static String findingKey(CryptoFinding finding,Map<CryptoFinding,String> keys){return keys.getOrDefault(finding,key(finding));}

    /**
     * File, line, rule id and matched range. The operation is left out, since chaining may
     * re-classify a member and it must still replace its original.
     */
    private static String key(CryptoFinding finding){return finding.file()+"|"+finding.line()+"|"+finding.ruleId()+"|"+finding.catalogEvidence().sourceRange();}
}
