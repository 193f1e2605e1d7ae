/*
 * Sends each match of one raw report through the rule resolver, in report order. A resolved match
 * adds its finding to the accepted list and an unresolved one only increments the rejected count.
 * So accepted plus rejected always equals the number of matches.
 */
package scan;

import app.scan.RuleResolver;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.scanning.FindingValidation;
import com.evnonex.codescanner.domain.model.scanning.RawScanReport;
import com.evnonex.codescanner.domain.model.scanning.ScanMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Binds each match of a semgrep run to a finding; matches that no rule binding holds are rejected. */
public final class AstAddressableCutExtractor {
    private final RuleResolver ruleResolver;

    public AstAddressableCutExtractor(RuleResolver ruleResolver) {
        this.ruleResolver = ruleResolver;
    }

    public FindingValidation extract(RawScanReport report) {
        List<CryptoFinding> accepted = new ArrayList<>();
        int rejected = 0;
        for (ScanMatch match : report.matches()) {
            // An empty Optional means no rule binding accepted this match; nothing about the match
            // is kept beyond the count.
            Optional<CryptoFinding> finding = ruleResolver.resolve(match);
            if (finding.isPresent()) {
                accepted.add(finding.get());
            } else {
                rejected++;
            }
        }
        return new FindingValidation(accepted, rejected);
    }
}
