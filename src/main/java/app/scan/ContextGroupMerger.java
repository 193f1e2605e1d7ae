/*
 * Merges lifecycle sequences of findings so that a sequence made only of root-role CREATE findings
 * for a named object joins that object's CONFIGURE sequence starting just after it. Each source
 * looks for its target among all the other sequences, and a source with exactly one match is moved
 * into it. The remaining sequences keep their input order, and each one is re-sorted by line and
 * rule id.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContextGroupMerger {
    // Folds a sequence of root CREATE findings into the single CONFIGURE sequence of the same object that follows within two lines.
    static List<List<CryptoFinding>> mergeSequences(List<List<CryptoFinding>> sequences){
        // merged collects, for each target index, the findings moved into it. absorbed records the
        // source indexes that must not be emitted on their own.
        Map<Integer,List<CryptoFinding>> merged=new LinkedHashMap<>(); Set<Integer> absorbed=new LinkedHashSet<>();
        for(int sourceIndex=0;sourceIndex<sequences.size();sourceIndex++){
            List<CryptoFinding> source=sequences.get(sourceIndex); CryptoFinding first=source.get(0);
            // Each sequence must be non-empty, since its first finding is read. Sources with a
            // native context scope, a blank object name, or any finding that is not a ROOT CREATE
            // step are skipped.
            if(hasContextScope(source)||nullToEmpty(first.objectName()).isBlank()||!source.stream().allMatch(f->{GroupingContext ctx=GroupingContext.of(f); return ctx.metadata!=null&&"CREATE".equals(ctx.metadata.lifecycleStage())&&"ROOT".equals(ctx.metadata.groupRole());}))continue;
            List<Integer> targets=new ArrayList<>();
            for(int candidateIndex=0;candidateIndex<sequences.size();candidateIndex++){
                if(candidateIndex==sourceIndex)continue;
                List<CryptoFinding> candidate=sequences.get(candidateIndex); CryptoFinding candidateFirst=candidate.get(0); GroupingContext candidateContext=GroupingContext.of(candidateFirst);
                if(!hasContextScope(candidate)&&first.file().equals(candidateFirst.file())&&nullToEmpty(first.objectScope()).equals(nullToEmpty(candidateFirst.objectScope()))&&nullToEmpty(first.objectName()).equals(nullToEmpty(candidateFirst.objectName()))&&candidateContext.metadata!=null&&"CONFIGURE".equals(candidateContext.metadata.lifecycleStage())&&GroupingContext.of(first).canAttachTo(candidateContext)&&minLine(candidate)>maxLine(source)&&minLine(candidate)-maxLine(source)<=2)targets.add(candidateIndex);
            }
            // Two or more qualifying targets count as ambiguous, so the source stays separate.
            int target=targets.size()==1?targets.get(0):-1;
            if(target>=0){merged.computeIfAbsent(target,ignored->new ArrayList<>()).addAll(sequences.get(sourceIndex));absorbed.add(sourceIndex);}
        }
        List<List<CryptoFinding>> result=new ArrayList<>();
        // Moved findings are placed ahead of the target's own findings, and the sort by line and
        // rule id then sets the final order.
        for(int index=0;index<sequences.size();index++){if(absorbed.contains(index))continue;List<CryptoFinding> value=new ArrayList<>(merged.getOrDefault(index,List.of()));value.addAll(sequences.get(index));value.sort(Comparator.comparingInt(CryptoFinding::line).thenComparing(CryptoFinding::ruleId));result.add(value);}
        return List.copyOf(result);
    }
    private static boolean hasContextScope(List<CryptoFinding> findings){return findings.stream().anyMatch(f->!f.catalogEvidence().contextScope().isBlank());}
    private static int minLine(List<CryptoFinding> findings){return findings.stream().mapToInt(CryptoFinding::line).min().orElse(0);}
    private static int maxLine(List<CryptoFinding> findings){return findings.stream().mapToInt(CryptoFinding::line).max().orElse(0);}
    private static String nullToEmpty(String value){return value==null?"":value;}
}
