/*
 * Turns one semgrep match into a crypto finding, using the rule binding stored for its rule id.
 * resolve looks up the binding and walks its parameter-to-metavariable map in parameter-name
 * order. It passes each bound metavariable's text to evidenceOf, which uses the recursive
 * isLiteral test to ask whether the text is built only from literals. The finding takes its
 * operation, construct, kind and function from the binding, and its file, line and snippet from
 * the match. It starts at QuantumRisk.UNKNOWN and ConfidenceScore.MEDIUM.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CatalogEvidence;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.findings.SourceRange;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;
import com.evnonex.codescanner.domain.model.scanning.ScanMatch;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds a semgrep match to a finding through the rule binding of its rule id. Each parameter
 * metavariable that the match bound becomes evidence: RESOLVED from a literal, otherwise
 * DYNAMIC_OR_UNRESOLVED.
 */
public final class RuleResolver {
    /** A string literal with an optional b/r/u/f/@ prefix; group 1 is the prefix. */
    private static final Pattern STRING = Pattern.compile(
            "([bBrRuUfF]{0,2}|@)(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|`[^`]*`)", Pattern.DOTALL);
    /**
     * An optional minus, then hex or decimal digits with underscores and an optional fraction; the
     * trailing \w* takes suffixes, so 0x1F, 1_000L and 3.5f all match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0[xX][0-9a-fA-F_]+|\\d[\\d_]*(?:\\.\\d+)?)\\w*");
    /** Array or list literals: new byte[] { 1, 2 }, []byte{1}, [1, 2], {1, 2}; group 1 holds the elements. */
    private static final Pattern ARRAY = Pattern.compile(
            "(?:new\\s+[\\w.]+\\s*\\[\\s*\\]\\s*|\\[\\]\\w+\\s*)?[\\[{](.*)[\\]}]", Pattern.DOTALL);
    /** Conversions of one literal: []byte("..."), Buffer.from("..."); group 1 is the literal. */
    private static final Pattern WRAPPED = Pattern.compile("(?:\\[\\]byte|Buffer\\.from)\\((.*)\\)", Pattern.DOTALL);
    /** A literal's bytes: "...".getBytes(...), "...".encode(...), "...".as_bytes(), b"...".to_vec(). */
    private static final Pattern BYTES =
            Pattern.compile("(.*)\\.(?:getBytes|encode|as_bytes|to_vec)\\(.*\\)", Pattern.DOTALL);

    private final OpenGrepRuleBindingCatalog catalog;

    public RuleResolver(OpenGrepRuleBindingCatalog catalog) {
        this.catalog = catalog;
    }

    /** Empty when no binding holds the match's rule id. */
    public Optional<CryptoFinding> resolve(ScanMatch match) {
        OpenGrepRuleBinding binding = catalog.bindings().get(match.ruleId());
        if (binding == null) {
            return Optional.empty();
        }
        Map<String, String> bound = match.metavariables();
        Map<String, ParameterEvidence> evidence = new LinkedHashMap<>();
        // The TreeMap copy fixes evidence order by parameter name, whatever order the binding's
        // map uses. A parameter whose metavariable the match did not bind gets no evidence at all,
        // not a MISSING entry.
        new TreeMap<>(binding.parameterMetavariables()).forEach((parameter, metavariable) -> {
            if (bound.containsKey(metavariable)) {
                evidence.put(parameter, evidenceOf(bound.get(metavariable)));
            }
        });
        // The source range spans the match's start and end positions, and the whole bound
        // metavariable map travels with the catalog evidence.
        CatalogEvidence catalogEvidence = new CatalogEvidence(binding.algorithmHint(), binding.displaySignature(),
                binding.arity(), new SourceRange(match.startLine(), match.startColumn(), match.endLine(),
                        match.endColumn()), "", binding.contextRelations(), bound);
        return Optional.of(new CryptoFinding(binding.ruleId(), binding.operation(), binding.cryptoConstruct(),
                binding.findingKind(), binding.fipsOperation(), FipsPurposeMapper.purposeOf(binding.fipsOperation()),
                evidence, match.file(), match.startLine(), match.snippet(),
                binding.findingKind() == FindingKind.ANTI_PATTERN_SIGNAL, List.of(), ConfidenceScore.MEDIUM, List.of(),
                QuantumRisk.UNKNOWN, "", false, List.of(), "", "", "", null, binding.function(), null,
                catalogEvidence));
    }

    private static ParameterEvidence evidenceOf(String text) {
        String expression = text.trim();
        // Non-literal text keeps the expression, leaves the value empty and gets LOW confidence
        // with origin EXPRESSION.
        if (!isLiteral(expression)) {
            return new ParameterEvidence(expression, "", ParameterResolution.DYNAMIC_OR_UNRESOLVED,
                    ConfidenceScore.LOW, ParameterOrigin.EXPRESSION, ParameterEvidenceSource.MATCHED_CALL,
                    List.of(), List.of());
        }
        // A plain string gives its unquoted text; bytes and other literals keep their source text.
        Matcher string = STRING.matcher(expression);
        // matches() must run first, since group() throws without a successful match. Examples:
        // 'AES' gives AES and @"k" gives k. b'key' and rb"x" keep their full text because their
        // prefix holds a b. 256 does not match STRING, so it keeps 256.
        String value = string.matches() && string.group(1).toLowerCase(Locale.ROOT).indexOf('b') < 0
                ? string.group(2).substring(1, string.group(2).length() - 1)
                : expression;
        return new ParameterEvidence(expression, value, ParameterResolution.RESOLVED, ConfidenceScore.HIGH,
                ParameterOrigin.LITERAL, ParameterEvidenceSource.MATCHED_CALL, List.of(), List.of());
    }

    /** A string or number, or a literal built only from literals. */
    private static boolean isLiteral(String text) {
        // Trimmed again because recursive calls pass split elements with their surrounding spaces.
        String value = text.trim();
        if (STRING.matcher(value).matches() || NUMBER.matcher(value).matches()) {
            return true;
        }
        Matcher array = ARRAY.matcher(value);
        if (array.matches()) {
            // Example: {1, 2,} loses its trailing comma, leaving 1 and 2 to test recursively; []
            // counts as a literal. Elements split on commas or semicolons.
            String elements = array.group(1).trim().replaceAll(",$", "");
            return elements.isEmpty() || Arrays.stream(elements.split("[,;]")).allMatch(RuleResolver::isLiteral);
        }
        // Example: []byte("k") passes because "k" is a string; the whole parenthesised text must
        // be one literal.
        Matcher wrapped = WRAPPED.matcher(value);
        if (wrapped.matches()) {
            return isLiteral(wrapped.group(1));
        }
        // The greedy first group ends at the last conversion call, so "k".getBytes(UTF_8) tests
        // "k".
        Matcher bytes = BYTES.matcher(value);
        return bytes.matches() && isLiteral(bytes.group(1));
    }
}
