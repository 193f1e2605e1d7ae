/*
 * Rewrites the comparison value of resolved "algorithm" and "hash" parameters to the catalog's
 * canonical algorithm name, and leaves every other parameter as it is. A value is looked up first
 * in the algorithm map and then through the alias map. It is replaced only when it spells the same
 * name once case, whitespace, underscores and hyphens are dropped.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class AlgorithmAliasNormalizer implements GroupContextRule {
    private final Map<String,AlgorithmMetadata> algorithms;
    private final Map<String,String> aliases;

    public AlgorithmAliasNormalizer(AlgorithmReferenceCatalog catalog){
        this.algorithms=Objects.requireNonNull(catalog).algorithms();
        this.aliases=catalog.aliases();
    }

    @Override public String getRuleId(){return "group-catalog-algorithm-alias";}

    @Override public boolean supports(CryptoOperationGroup group){return !group.findings().isEmpty();}

    @Override
    public List<GroupParameterContribution> adjustParameters(CryptoOperationGroup group,List<GroupParameterContribution> parameters){
        List<GroupParameterContribution> adjusted=new ArrayList<>();
        for(GroupParameterContribution parameter:parameters){
            GroupParameterContribution value=parameter;
            if(("algorithm".equalsIgnoreCase(parameter.parameterName())||"hash".equalsIgnoreCase(parameter.parameterName()))
                    &&parameter.evidence().resolution()==ParameterResolution.RESOLVED){
                // Lookup keys are trimmed and upper-cased with the root locale, so " sha-256 "
                // becomes "SHA-256".
                String key=parameter.comparisonValue().trim().toUpperCase(Locale.ROOT);
                AlgorithmMetadata metadata=algorithms.get(key);
                // When the key is not an algorithm name, the alias map redirects it. A key with no
                // alias falls back to itself, so the second lookup simply misses again.
                if(metadata==null)metadata=algorithms.get(aliases.getOrDefault(key,key));
                // The spelling check stops aliases from renaming values. "SHA-256" against the
                // name "SHA256" normalizes to "SHA256" on both sides and is rewritten. An alias
                // "SHA2" that points at "SHA256" is left unchanged.
                if(metadata!=null&&normalizeKey(key).equals(normalizeKey(metadata.name())))value=parameter.withComparisonValue(metadata.name());
            }
            adjusted.add(value);
        }
        return List.copyOf(adjusted);
    }
    private static String normalizeKey(String value){return value.toUpperCase(Locale.ROOT).replaceAll("[\\s_-]+","");}
}
