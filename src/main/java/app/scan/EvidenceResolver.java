package app.scan;

import scan.ParameterRetriever;

import java.util.Objects;

/** Gives the finding pipeline the catalog's parameter evidence. */
public final class EvidenceResolver {

    final ParameterRetriever parameterResolver;

    public EvidenceResolver(ParameterRetriever parameterResolver) {
        this.parameterResolver = Objects.requireNonNull(parameterResolver);
    }
}
