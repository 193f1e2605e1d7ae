/*
 * Turns a flat list of crypto findings into numbered operation groups. Findings that are not
 * reviewable crypto activity, or that are anti-pattern signals, are dropped. The rest are bucketed
 * by a context key, and each bucket is sorted and cut into lifecycle chunks. The chunks pass
 * through the splitter, the context merger and the chainer, and each then becomes a group with a
 * representative finding, a line span and the union of its risk signals. The key index built from
 * the full input list is shared by bucketing, ordering and chaining.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class CryptoFindingGrouper {
    private final FindingKeyIndex keys=new FindingKeyIndex();
    private final FindingChainer chainer=new FindingChainer();
    private final FindingSplitter splitter=new FindingSplitter();
    private final ContextGroupMerger merger=new ContextGroupMerger();
    public List<CryptoOperationGroup> groupFindings(List<CryptoFinding> findings){
        // Map each name key to its native context group; conflicting contexts are marked ambiguous.
        Map<String, CryptoFinding> index=keys.index(findings); Map<String, String> contextGroups=new LinkedHashMap<>();
        // Only the first context seen for a name is kept. A later, different context turns the
        // entry into the ambiguous marker, which the bucketing step then refuses to use as a
        // fallback.
        for(CryptoFinding finding:findings){ if(isIgnorable(finding))continue; String name=keys.nameKey(finding); String context=nativeContextKey(finding); if(!name.isBlank()&&!context.isBlank()){String existing=contextGroups.putIfAbsent(name,context); if(existing!=null&&!existing.equals(context))contextGroups.put(name,"<ambiguous-context-group>");}}
        Map<String, List<CryptoFinding>> buckets=new LinkedHashMap<>();
        // Bucket keys are chosen in this order: the finding's own native context; else the context
        // its name maps to, if that is not ambiguous; else, for lifecycle-enabled findings, a
        // per-finding unproven-context key; else file, scope, asset and member. The asset is the
        // first attachable asset type for non-ROOT findings that list one, and otherwise the
        // finding's own asset key. A finding without an object name uses "line-" plus its line,
        // e.g. "line-42".
        for(CryptoFinding finding:findings){ if(isIgnorable(finding))continue; String context=nativeContextKey(finding); String key; if(!context.isBlank())key=context; else { String fallback=contextGroups.getOrDefault(keys.nameKey(finding),""); if(!fallback.isBlank()&&!"<ambiguous-context-group>".equals(fallback))key=fallback; else if(GroupingContext.of(finding).hasLifecycle())key=finding.file()+"|unproven-context|"+keys.stableKey(finding); else { String member=nullToEmpty(finding.objectName()); if(member.isBlank())member="line-"+finding.line(); GroupingContext ctx=GroupingContext.of(finding); String asset=ctx.metadata==null?ctx.assetKey():ctx.metadata.canAttachToAssetTypes().isEmpty()||"ROOT".equals(ctx.metadata.groupRole())?ctx.assetKey():ctx.metadata.canAttachToAssetTypes().get(0); key=finding.file()+"|"+nullToEmpty(finding.objectScope())+"|"+asset+"|"+member;} }
            buckets.computeIfAbsent(key,ignored->new ArrayList<>()).add(finding);}
        // Split each bucket into lifecycle chunks; a new chunk may start after a terminal finding or on a fresh context lifecycle action.
        List<List<CryptoFinding>> chunks=new ArrayList<>();
        // A finding opens a new chunk only when the key index agrees and one of two things holds:
        // the previous finding set the terminal flag, or this finding is a NEW, CLEAR, or
        // non-CONFIGURE RESET_MESSAGE lifecycle action. A finding sets the terminal flag when it
        // ends a group. It also sets it when its metadata asks for that and no later finding in
        // the bucket ends a group.
        for(List<CryptoFinding> bucket:buckets.values()){ List<CryptoFinding> ordered=new ArrayList<>(bucket); ordered.sort(keys.order()); List<List<CryptoFinding>> lifecycleChunks=new ArrayList<>(); List<CryptoFinding> current=new ArrayList<>(); boolean terminal=false; for(int i=0;i<ordered.size();i++){ CryptoFinding f=ordered.get(i); if(!current.isEmpty()){ GroupingContext ctx=GroupingContext.of(f); boolean freshCreate=false; if(ctx.metadata!=null){ String action=ctx.metadata.contextLifecycle().action(); freshCreate="NEW".equals(action)||"CLEAR".equals(action)||("RESET_MESSAGE".equals(action)&&!"CONFIGURE".equals(ctx.metadata.lifecycleStage()));} if((freshCreate||terminal)&&keys.startsNewGroup(f,current.get(current.size()-1))){lifecycleChunks.add(current); current=new ArrayList<>(); terminal=false;}} current.add(f); GroupingContext fctx=GroupingContext.of(f); if(fctx.endsGroup()||(fctx.metadata!=null&&fctx.metadata.terminalWhenNoLaterTerminal()&&!ordered.subList(i+1,ordered.size()).stream().anyMatch(later->GroupingContext.of(later).endsGroup())))terminal=true;} if(!current.isEmpty())lifecycleChunks.add(current); chunks.addAll(lifecycleChunks);}
        // The representative is the finding with the lowest-rank operation: 1 for asymmetric
        // keygen, asymmetric encryption, signatures and key exchange, 2 for symmetric encryption
        // and MAC, and 3 otherwise. On equal rank, a group-ending finding replaces one that does
        // not end a group. Group ids count up from group-1 in output order, and object name, scope
        // and type fall back to the first non-blank member value.
        List<List<CryptoFinding>> ordered=merger.mergeSequences(splitter.split(chunks)); List<CryptoOperationGroup> grouped=new ArrayList<>(); int idSequence=1; for(List<CryptoFinding> bucket:ordered){bucket=chainer.chain(bucket,index); CryptoFinding representative=bucket.get(0); for(CryptoFinding candidate:bucket){int rank=operationRank(candidate); int current=operationRank(representative); if(rank<current||rank==current&&GroupingContext.of(candidate).endsGroup()&&!GroupingContext.of(representative).endsGroup())representative=candidate;} int start=representative.line(), end=representative.line(); Set<RiskSignal> signals=new LinkedHashSet<>(); for(CryptoFinding member:bucket){start=Math.min(start,member.line()); end=Math.max(end,member.line()); signals.addAll(member.riskSignals());} grouped.add(new CryptoOperationGroup("group-"+idSequence++,representative.file(),representative.operation(),representative.cryptoConstruct(),pickNonBlank(representative.objectName(),bucket,CryptoFinding::objectName),pickNonBlank(representative.objectScope(),bucket,CryptoFinding::objectScope),pickNonBlank(representative.objectType(),bucket,CryptoFinding::objectType),start,end,bucket,Map.of(),signals));}
        return grouped;
    }
    private static boolean isIgnorable(CryptoFinding finding){ return !(finding.findingKind().isReviewableCryptoActivity()&&finding.findingKind()!=FindingKind.ANTI_PATTERN_SIGNAL); }
    private static String nativeContextKey(CryptoFinding finding){return finding.catalogEvidence().contextScope().isBlank()?"":finding.file()+"|native-context|"+finding.catalogEvidence().contextScope();}
    /**
     * Returns preferred unchanged, possibly null or blank, when no member has a non-blank value.
     */
    private static String pickNonBlank(String preferred,List<CryptoFinding> members,Function<CryptoFinding,String> accessor){ if(!nullToEmpty(preferred).isBlank())return preferred; for(CryptoFinding member:members){String value=accessor.apply(member); if(!nullToEmpty(value).isBlank())return value;} return preferred;}
    // Lower rank wins when choosing a group's representative finding.
    private static int operationRank(CryptoFinding finding){CryptoOperation operation=CryptoOperation.canonical(finding.operation()); if(operation==CryptoOperation.ASYMMETRIC_KEYGEN||operation==CryptoOperation.ASYMMETRIC_ENCRYPTION||operation==CryptoOperation.DIGITAL_SIGNATURES||operation==CryptoOperation.KEY_EXCHANGE)return 1; if(operation==CryptoOperation.SYMMETRIC_ENCRYPTION||operation==CryptoOperation.MAC)return 2; return 3;}
    private static String nullToEmpty(String value){return value==null?"":value;}
}
