/*
 * Provides fixed catalog data and factory helpers so the scan tests can build findings without
 * running a scan. ALGORITHMS holds three algorithm entries and one alias. grouping() and
 * function() build catalog function metadata, literal() and dynamic() build parameter evidence,
 * and params() collects evidence into an ordered map. finding() combines all of these into an
 * unassessed CryptoFinding, and fips() builds a FIPS review configuration limited to the API keys
 * passed in.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CatalogEvidence;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the in-memory catalog entries and findings that the tests share. */
final class TestFindings {

    /**
     * AES's MEDIUM risk is the value the enrichment test expects to reach the group assessment.
     */
    static final AlgorithmMetadata AES = new AlgorithmMetadata("AES", "SYMMETRIC", QuantumRisk.MEDIUM,
            "Grover's algorithm halves the effective key strength.", List.of("AES-256"), true);
    static final AlgorithmMetadata MD5 = new AlgorithmMetadata("MD5", "HASH", QuantumRisk.HIGH, "", List.of("SHA3-256"), false);
    static final AlgorithmMetadata RSA = new AlgorithmMetadata("RSA", "ASYMMETRIC", QuantumRisk.CRITICAL, "",
            List.of("ML-KEM", "ML-DSA"), true);

    /**
     * The second map makes RIJNDAEL an alias of the AES entry.
     */
    static final AlgorithmReferenceCatalog ALGORITHMS = new AlgorithmReferenceCatalog(
            Map.of("AES", AES, "MD5", MD5, "RSA", RSA), Map.of("RIJNDAEL", "AES"));

    private TestFindings() {
    }

    /** FIPS review of Java and C# encrypt, decrypt and sign calls of the given functions. */
    static FipsSourceAssessmentMetadata fips(String... coveredApiKeys) {
        // Only the API keys the caller passes are covered; List.of copies the varargs into an
        // immutable list.
        return new FipsSourceAssessmentMetadata("FIPS source review", "FIPS 140-3", "Source level only.",
                List.of("java", "csharp"), List.of(coveredApiKeys),
                List.of(FipsOperation.ENCRYPT, FipsOperation.DECRYPT, FipsOperation.SIGN), Map.of("RSA", 2048),
                List.of("GCM", "CBC"), List.of("NOPADDING"), List.of("java.util.Random"), 1000);
    }

    static CryptoFunctionGroupingMetadata grouping(String role, String stage, boolean ends) {
        // The group kind and the allowed kinds are always CIPHER, the sixth argument is false and
        // there is no lifecycle, so a test that needs a lifecycle builds the record directly.
        return new CryptoFunctionGroupingMetadata("CIPHER", role, stage, List.of("CIPHER"), ends, false, null);
    }

    static CryptoFunctionMetadata function(String language, String name, CryptoFunctionGroupingMetadata grouping) {
        // The first field joins language, crypto and name with colons; for example, java with
        // Cipher.init gives java:crypto:Cipher.init.
        return new CryptoFunctionMetadata(language + ":crypto:" + name, name, "crypto", language, grouping);
    }

    /** Evidence resolved from a literal in the matched call. */
    static ParameterEvidence literal(String value) {
        // The literal fills both of the first two fields, with HIGH confidence and a MATCHED_CALL
        // source.
        return new ParameterEvidence(value, value, ParameterResolution.RESOLVED, ConfidenceScore.HIGH,
                ParameterOrigin.LITERAL, ParameterEvidenceSource.MATCHED_CALL, List.of(), List.of());
    }

    /** Evidence of a variable whose value the scan could not resolve. */
    static ParameterEvidence dynamic(String expression) {
        // The DYNAMIC_OR_UNRESOLVED resolution, LOW confidence and EXPRESSION origin are what the
        // hard-coded key rules are expected to ignore.
        return new ParameterEvidence(expression, "", ParameterResolution.DYNAMIC_OR_UNRESOLVED, ConfidenceScore.LOW,
                ParameterOrigin.EXPRESSION, ParameterEvidenceSource.MATCHED_CALL, List.of(), List.of());
    }

    static Map<String, ParameterEvidence> params(Object... nameThenEvidence) {
        // A LinkedHashMap keeps the parameters in argument order, and the map stays mutable even
        // when there are no arguments.
        Map<String, ParameterEvidence> values = new LinkedHashMap<>();
        // Arguments alternate between name and evidence; an odd count throws
        // ArrayIndexOutOfBoundsException, a repeated name keeps the later value, and a wrong type
        // throws ClassCastException.
        for (int i = 0; i < nameThenEvidence.length; i += 2) {
            values.put((String) nameThenEvidence[i], (ParameterEvidence) nameThenEvidence[i + 1]);
        }
        return values;
    }

    /** A crypto operation finding on an object, with no assessment yet. */
    static CryptoFinding finding(String ruleId, CryptoOperation operation, FipsOperation fipsOperation,
            CryptoFunctionMetadata function, String file, int line, String objectName,
            Map<String, ParameterEvidence> parameters) {
        // The snippet is the rule id followed by (...), for example java-cipher-init(...); the
        // finding starts with UNKNOWN risk, MEDIUM confidence, scope main, no CWEs and null
        // algorithm metadata.
        return new CryptoFinding(ruleId, operation, CryptoConstruct.NONE, FindingKind.CRYPTO_OPERATION,
                fipsOperation, FipsPurpose.UNKNOWN, parameters, file, line, ruleId + "(...)", false, List.of(),
                ConfidenceScore.MEDIUM, List.of(), QuantumRisk.UNKNOWN, "", false, List.of(), objectName, "main",
                "", null, function, null, CatalogEvidence.NONE);
    }
}
