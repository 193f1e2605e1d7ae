package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits lifecycle chunks further: a chunk that already holds a ROOT finding starts a new group at
 * the next ROOT finding, since the object was created again.
 */
public final class FindingSplitter {
    private final FindingKeyIndex keys=new FindingKeyIndex();

    public List<List<CryptoFinding>> split(List<List<CryptoFinding>> chunks){
        List<List<CryptoFinding>> pieces=new ArrayList<>();
        for(List<CryptoFinding> chunk:chunks){
            List<CryptoFinding> current=new ArrayList<>(); boolean rooted=false;
            for(CryptoFinding finding:chunk){
                boolean root=isRoot(finding);
                if(root&&rooted&&keys.startsNewGroup(finding,current.get(current.size()-1))){pieces.add(current); current=new ArrayList<>();}
                current.add(finding); rooted|=root;
            }
            if(!current.isEmpty())pieces.add(current);
        }
        return pieces;
    }

    private static boolean isRoot(CryptoFinding finding){GroupingContext ctx=GroupingContext.of(finding); return ctx.metadata!=null&&"ROOT".equals(ctx.metadata.groupRole());}
}
