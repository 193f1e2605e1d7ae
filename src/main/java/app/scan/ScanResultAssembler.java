/*
 * Assembles the final scan result from the canonical findings, the assessed crypto functions, the
 * operation groups, and the raw report and validation counts. Canonical findings are replaced by
 * their assessed version where one matches, and the rest pass through unchanged.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.scanning.ScanAssemblyInput;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ScanResultAssembler {

  public static ScanResult assemble(ScanAssemblyInput input) {
    Objects.requireNonNull(input, "input is required");
    List<CryptoFinding> resolved =
        resolveFindings(input.canonicalFindings(), input.assessedCryptoFunctions());
    return new ScanResult(
        resolved,
        input.assessedCryptoFunctions(),
        input.operationGroups(),
        input.rawReport().rawResultCount(),
        input.validation().acceptedFindings().size(),
        input.validation().rejectedFindings(),
        input.rawReport().scannedFileCount());
  }

  // Replaces each finding by its assessed counterpart at the same location, if there is one.
  private static List<CryptoFinding> resolveFindings(
      List<CryptoFinding> allFindings, List<CryptoFinding> assessedCryptoFunctions) {
    List<CryptoFinding> resolved = new ArrayList<>();
    for (CryptoFinding finding : allFindings) {
      // A match needs the same file, line, rule id and operation, which is stricter than the
      // file-and-line test used when merging anti-pattern signals. The first match wins, and the
      // search is linear per finding.
      CryptoFinding match =
          assessedCryptoFunctions.stream()
              .filter(
                  assessed ->
                      finding.line() == assessed.line()
                          && finding.file().equals(assessed.file())
                          && finding.ruleId().equals(assessed.ruleId())
                          && finding.operation() == assessed.operation())
              .findFirst()
              .orElse(null);
      // Assessed functions without a canonical counterpart do not enter this list; they still
      // reach the result through the second argument.
      resolved.add(match != null ? match : finding);
    }
    return List.copyOf(resolved);
  }
}
