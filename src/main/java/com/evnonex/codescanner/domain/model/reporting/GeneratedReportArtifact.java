/*
 * Pairs a report artifact's name with the file path it was written to.
 */
package com.evnonex.codescanner.domain.model.reporting;

import java.nio.file.Path;

public record GeneratedReportArtifact(String name, Path path) {
}
