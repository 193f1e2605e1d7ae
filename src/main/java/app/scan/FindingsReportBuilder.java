/*
 * Builds the findings report payload: the base mapper supplies the starting map, the finding
 * mapper turns the scan's findings into one map per finding according to the rule-identifier
 * option, and that list is stored under "findings".
 */
package app.scan;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.List;
import java.util.Map;

public final class FindingsReportBuilder {

    private final ReportBaseMapper baseMapper;
    private final FindingMapper findingMapper;
    private final ReportGenerationOptions options;

    public FindingsReportBuilder(
            final ReportBaseMapper baseMapper,
            final FindingMapper findingMapper,
            final ReportGenerationOptions options) {
        this.baseMapper = baseMapper;
        this.findingMapper = findingMapper;
        this.options = options;
    }

    /**
     * Relies on createBasePayload returning a mutable map, since put is called on it directly; any
     * "findings" entry it already held would be replaced.
     */
    public final Map<String, Object> buildFindings(final ReportGenerationInput input) {
        final var payload = this.baseMapper.createBasePayload(input);
        final List<Map<String, Object>> findings = this.findingMapper.mapFindings(
                input.scanResult().findings(),
                this.options.includeRuleIdentifiers());
        payload.put("findings", findings);
        return payload;
    }
}
