/*
 * Checks the generated knowledge-base file end to end: each catalog repository is loaded from one
 * KnowledgeBaseDatabase and spot-checked against known entries. The rule-binding repository needs
 * the loaded function catalog, so functions are always loaded first. The packaged OpenGrep rule
 * pack is cross-checked against the bindings. Raw scan matches are run through rule resolution,
 * extraction and context enrichment to check how metavariables become parameter evidence.
 */
package scan;

import app.scan.RuleResolver;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterDefinition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBinding;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.scanning.FindingValidation;
import com.evnonex.codescanner.domain.model.scanning.RawScanReport;
import com.evnonex.codescanner.domain.model.scanning.ScanMatch;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnowledgeBaseTest {
    /**
     * Password given to every KnowledgeBaseDatabase opened on the generated file; the failure test
     * below uses a different one.
     */
    private static final String PASSWORD = "<file-password> <user-password>";

    /**
     * Opens the generated file at the location derived from the default WorkspacePaths, so these
     * tests read the shipped data rather than a fixture.
     */
    private static KnowledgeBaseDatabase database() {
        return new KnowledgeBaseDatabase(KnowledgeBaseDatabase.databasePath(new WorkspacePaths()), PASSWORD);
    }

    @Test
    void loadsEveryCatalogFromTheGeneratedFile(@TempDir Path workspace) throws IOException {
        KnowledgeBaseDatabase database = database();
        CryptoFunctionCatalog functions = new CryptoFunctionCatalogRepository(database).load();
        assertEquals(
                new CryptoFunctionGroupingMetadata("CIPHER", "MEMBER", "USE", List.of("CIPHER"), true, false, null),
                functions.functions().get("java:jca:javax.crypto.Cipher.doFinal").grouping());

        // The binding repository takes the function catalog just loaded, so each binding's
        // function() can be checked by its apiKey.
        OpenGrepRuleBindingCatalog bindings = new OpenGrepRuleBindingCatalogRepository(database, functions).load();
        OpenGrepRuleBinding init = bindings.bindings().get("java-cipher-init");
        assertEquals("java:jca:javax.crypto.Cipher.init", init.function().apiKey());
        assertEquals(Map.of("key", "$KEY"), init.parameterMetavariables());
        assertEquals(List.of(new OpenGrepContextRelation("$C", "receiver")), init.contextRelations());
        assertEquals(FipsOperation.ENCRYPT, init.fipsOperation());

        // Every packaged rule is bound to its own function, and the semgrep config keeps them all.
        JsonNode rulePack = new CatalogLoader(new CatalogReader(), new CatalogLocator(new WorkspacePaths())).load();
        // A rule id with no binding makes binding null and the loop fails with an exception rather
        // than an assertion; together with the size check below, rules and bindings must match in
        // number.
        for (JsonNode rule : rulePack.path("rules")) {
            OpenGrepRuleBinding binding = bindings.bindings().get(rule.path("metadata").path("ruleId").asText());
            assertEquals(rule.path("metadata").path("apiKey").asText(), binding.function().apiKey(), rule.toString());
        }
        assertEquals(bindings.bindings().size(), rulePack.path("rules").size());
        // Reading the written config back and comparing it as JSON checks that the transformer
        // writes out the same rule content it was given.
        Path config = new RulePackTransformer(functions).write(rulePack, workspace.resolve("semgrep/rules.json"));
        assertEquals(rulePack, new CatalogReader().read(Files.newInputStream(config)));

        AlgorithmReferenceCatalog algorithms = new AlgorithmReferenceCatalogRepository(database).load();
        // The alias map gives a canonical key, not an algorithm, so the lookup takes two steps:
        // DESEDE resolves to the key whose entry is named 3DES.
        assertEquals("3DES", algorithms.algorithms().get(algorithms.aliases().get("DESEDE")).name());
        assertTrue(algorithms.algorithms().get("ML-KEM").fipsApproved());
        assertFalse(algorithms.algorithms().get("MD5").fipsApproved());

        assertTrue(new ParameterEvidenceResolverCatalogRepository(database).load().definitions()
                .get("csharp:cryptography:System.Security.Cryptography.Aes.Create")
                .contains(new ParameterDefinition("mode", false, "CBC")));
        assertTrue(new ContextRuleRepository(database).loadRules()
                .contains(new ContextRule("c", "CIPHER_CONTEXT", "EVP_CIPHER_CTX", "local", "$CTX")));
        assertEquals("Use of Hard-coded Cryptographic Key",
                new CweCatalogRepository(database).load().names().get("CWE-321"));
        assertTrue(new RemediationCatalogRepository(database).load().remediations().get("CWE-328").contains("SHA-256"));

        FipsSourceAssessmentMetadata fips = new FipsSourceAssessmentMetadataRepository(database).load();
        assertEquals("FIPS 140-3", fips.standard());
        assertEquals(128, fips.minimumKeySizes().get("AES"));
        assertTrue(fips.coveredApiKeys().contains("java:jca:javax.crypto.Cipher.init"));
        // Cipher.init is covered but the SecretKeySpec constructor is not, so FIPS coverage is per
        // API key and not per library.
        assertFalse(fips.coveredApiKeys().contains("java:jca:javax.crypto.spec.SecretKeySpec.<init>"));
        assertTrue(fips.coveredOperations().contains(FipsOperation.HASH));
        assertTrue(fips.approvedModes().contains("GCM") && !fips.approvedModes().contains("ECB"));
        assertEquals(1000, fips.minimumIterationCount());
    }

    @Test
    void aMissingOrUnreadableFileFailsNamingThePath(@TempDir Path folder) {
        // The missing file lives in a fresh temp folder, so its path is absolute and must appear
        // in the message as is.
        Path missing = folder.resolve("absent.mv.db");
        IllegalStateException absent = assertThrows(IllegalStateException.class,
                () -> new KnowledgeBaseDatabase(missing, PASSWORD));
        assertTrue(absent.getMessage().contains(missing.toString()), absent.getMessage());

        Path generated = KnowledgeBaseDatabase.databasePath(new WorkspacePaths());
        // The lambda both constructs the database and loads, so the test holds whichever of the
        // two steps rejects the wrong password; the message must carry the absolute path.
        IllegalStateException unreadable = assertThrows(IllegalStateException.class,
                () -> new CweCatalogRepository(new KnowledgeBaseDatabase(generated, "wrong wrong")).load());
        assertTrue(unreadable.getMessage().contains(generated.toAbsolutePath().toString()), unreadable.getMessage());
    }

    @Test
    void bindsLiteralAndVariableMetavariablesAndRejectsAnUnboundRule() {
        KnowledgeBaseDatabase database = database();
        OpenGrepRuleBindingCatalog bindings = new OpenGrepRuleBindingCatalogRepository(database,
                new CryptoFunctionCatalogRepository(database).load()).load();
        // Four matches go in: a literal and a variable argument for Java, a C# array expression,
        // and a rule id with no binding, which the extractor rejects and counts.
        FindingValidation validation = new AstAddressableCutExtractor(new RuleResolver(bindings)).extract(
                new RawScanReport(List.of(
                        match("java-cipher-getinstance", 7, Map.of("$C", "c", "$T", "\"AES/ECB/PKCS5Padding\"")),
                        match("java-cipher-init", 8, Map.of("$C", "c", "$KEY", "key")),
                        match("csharp-symmetric-key", 9, Map.of("$A", "aes", "$KEY", "new byte[] { 1, 2, 3, 4 }")),
                        match("not-in-the-catalog", 10, Map.of())), 4, 2));
        assertEquals(1, validation.rejectedFindings());
        // The later assertions index findings by position, so enrichment must keep the order of
        // the accepted matches.
        List<CryptoFinding> findings = new ContextEnricher(new ContextRuleRepository(database).loadRules(), bindings)
                .enrich(validation.acceptedFindings());
        assertEquals(3, findings.size());

        ParameterEvidence transformation = findings.get(0).parameterEvidence().get("transformation");
        assertEquals(ParameterResolution.RESOLVED, transformation.resolution());
        assertEquals("AES/ECB/PKCS5Padding", transformation.value());
        // value drops the surrounding quotes of the string literal, while detectedExpression keeps
        // the source text as matched.
        assertEquals("\"AES/ECB/PKCS5Padding\"", transformation.detectedExpression());

        CryptoFinding init = findings.get(1);
        // A bare variable such as key cannot be resolved from the match alone, so it gets an empty
        // value rather than the variable name.
        assertEquals(ParameterResolution.DYNAMIC_OR_UNRESOLVED, init.parameterEvidence().get("key").resolution());
        assertEquals("", init.parameterEvidence().get("key").value());
        // objectName comes from the $C binding and objectType from the bound function's class,
        // because the init binding relates $C as the receiver.
        assertEquals("c", init.objectName());
        assertEquals("javax.crypto.Cipher", init.objectType());
        assertEquals(8, init.catalogEvidence().sourceRange().startLine());
        assertEquals("Cipher.init(int opmode, Key key)", init.catalogEvidence().displaySignature());

        ParameterEvidence key = findings.get(2).parameterEvidence().get("key");
        assertEquals(ParameterResolution.RESOLVED, key.resolution());
        // A non-literal expression such as an array initializer still counts as resolved, with its
        // text kept verbatim as the value.
        assertEquals("new byte[] { 1, 2, 3, 4 }", key.value());
    }

    /**
     * Builds a one-line match in Sample.java spanning columns 9 to 40, so only the rule id, line
     * and metavariables differ between matches.
     */
    private static ScanMatch match(String ruleId, int line, Map<String, String> metavariables) {
        return new ScanMatch(ruleId, "Sample.java", line, 9, line, 40, "snippet", metavariables);
    }
}
