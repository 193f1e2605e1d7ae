package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Chains a group's members to its root. Each member's operation is re-classified from the root,
 * and a member linked to the root's context (e.g. a snapshot of it) retains the root's
 * parameters that it lacks, as retained-context evidence.
 */
public final class FindingChainer {
    private final GroupContextRule classifier=new CsharpHashContextClassifier();

    public List<CryptoFinding> chain(List<CryptoFinding> bucket,Map<String,CryptoFinding> index){
        // The root is the first ROOT finding, else the first finding of another root role.
        CryptoFinding root=bucket.stream().filter(f->hasRole(f,"ROOT")).findFirst().or(()->bucket.stream().filter(f->GroupingContext.ROOT_ROLES.contains(role(f))).findFirst()).orElse(null);
        List<CryptoFinding> chained=new ArrayList<>();
        for(CryptoFinding finding:bucket){
            if(finding==root){chained.add(finding); continue;}
            CryptoFinding member=finding, memberRoot=root;
            // Without a root of its own, a member's context relation may name a root object elsewhere in its file.
            for(OpenGrepContextRelation relation:finding.catalogEvidence().contextRelations()){
                CryptoFinding linkedRoot=root!=null?root:namedRoot(finding,relation,index);
                if(linkedRoot!=null&&classifier.linkContext(finding,linkedRoot,relation).isPresent()){member=retainContext(finding,linkedRoot); memberRoot=linkedRoot; break;}
            }
            chained.add(classifier.inferOperation(member,memberRoot).map(member::withOperation).orElse(member));
        }
        return chained;
    }

    /** The nearest ROOT finding at or before the finding's line whose object name is the relation's bound text. */
    private static CryptoFinding namedRoot(CryptoFinding finding,OpenGrepContextRelation relation,Map<String,CryptoFinding> index){
        String bound=finding.catalogEvidence().metavariables().getOrDefault(relation.metavariable(),"").trim();
        CryptoFinding named=null;
        for(CryptoFinding candidate:index.values())if(!bound.isEmpty()&&hasRole(candidate,"ROOT")&&candidate.file().equals(finding.file())&&bound.equals(candidate.objectName())&&candidate.line()<=finding.line()&&(named==null||candidate.line()>named.line()))named=candidate;
        return named;
    }

    /** Copies the root's parameters that the member lacks, marking where they were set. */
    private static CryptoFinding retainContext(CryptoFinding member,CryptoFinding root){
        Map<String,ParameterEvidence> evidence=new LinkedHashMap<>(member.parameterEvidence());
        root.parameterEvidence().forEach((name,e)->{
            if(evidence.keySet().stream().noneMatch(name::equalsIgnoreCase)){
                List<String> flowPath=new ArrayList<>(e.flowPath()); flowPath.add(root.file()+":"+root.line());
                evidence.put(name,new ParameterEvidence(e.detectedExpression(),e.value(),e.resolution(),e.confidence(),ParameterOrigin.GROUP_RESOLVED,ParameterEvidenceSource.RETAINED_CONTEXT,flowPath,List.of()));
            }
        });
        return member.withParameterEvidenceAndRiskSignals(evidence,member.riskSignals());
    }

    private static String role(CryptoFinding finding){GroupingContext ctx=GroupingContext.of(finding); return ctx.metadata==null?"":Objects.toString(ctx.metadata.groupRole(),"");}

    private static boolean hasRole(CryptoFinding finding,String role){return role.equals(role(finding));}
}
