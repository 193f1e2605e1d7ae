package com.evnonex.codescanner.domain.model.reporting;

import java.nio.file.Path;

/**
 * Where reports go, which format (all, json, sarif, cyclonedx), and whether rule ids are written.
 */
public record ReportGenerationOptions(Path outputDirectory, String reportFormat, boolean includeRuleIdentifiers) {

    public ReportGenerationOptions(Path outputDirectory, String reportFormat) {
        this(outputDirectory, reportFormat, true);
    }
}
