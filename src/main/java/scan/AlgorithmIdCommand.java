/*
 * Resolves each given name through the algorithm lookup and prints one line per name: the catalog
 * name and category, or a note that the algorithm is unknown.
 */
package scan;

import app.scan.AlgorithmLookup;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;

import java.util.List;

/** Prints each name's canonical catalog algorithm (exact, alias or the part before '/') and category. */
public final class AlgorithmIdCommand {

    private final AlgorithmLookup algorithmLookup;

    public AlgorithmIdCommand(AlgorithmLookup algorithmLookup) {
        this.algorithmLookup = algorithmLookup;
    }

    /**
     * Always returns 0, even when every name is unknown, and an empty list prints nothing. For an
     * unmatched name X the line reads "X: unknown algorithm".
     */
    int run(List<String> names) {
        for (String name : names) {
            AlgorithmMetadata algorithm = algorithmLookup.findMetadata(name);
            System.out.println(name + ": " + (algorithm == null ? "unknown algorithm"
                    : algorithm.name() + " (" + algorithm.category() + ")"));
        }
        return 0;
    }
}
