package com.evnonex.codescanner.domain.model.analysis.findings;

/** Where a match stands in its file; lines and columns start at 1, 0 means unknown. */
public record SourceRange(int startLine, int startColumn, int endLine, int endColumn) {

    public static final SourceRange UNKNOWN = new SourceRange(0, 0, 0, 0);

    public boolean known() {
        return startLine > 0;
    }

    @Override
    public String toString() {
        return startLine + ":" + startColumn + "-" + endLine + ":" + endColumn;
    }
}
