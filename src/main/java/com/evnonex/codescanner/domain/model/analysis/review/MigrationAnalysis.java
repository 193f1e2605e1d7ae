package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;
import java.util.Map;

/** Migration decisions by group id, and the group ids to migrate first. */
public record MigrationAnalysis(Map<String, String> decisionsByGroup, List<String> migrateFirst) {
}
