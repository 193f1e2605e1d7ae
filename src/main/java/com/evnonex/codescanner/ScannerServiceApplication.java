/*
 * Wires the scanner command-line application: createCli loads settings, opens the knowledge base
 * database, eagerly loads every catalog from it, builds the commands and pipeline stages around
 * those catalogs, and hands them all to ScannerCli. main builds the CLI and turns an
 * IllegalStateException during that wiring into a message on stderr and exit code 1. Otherwise it
 * exits with the code that cli.run returns. Several objects are built once and shared: the
 * ObjectMapper, WorkspacePaths, the algorithm catalog and lookup, the rule resolver, the risk
 * profile and the FIPS metadata. Because every catalog loads before any command runs, even a
 * command that needs no catalog still needs a readable database.
 */
package com.evnonex.codescanner;

import app.scan.AlgorithmAliasNormalizer;
import app.scan.AlgorithmCatalogIndex;
import scan.AlgorithmIdCommand;
import app.scan.AlgorithmLookup;
import scan.AlgorithmReferenceCatalogRepository;
import scan.AstAddressableCutExtractor;
import app.scan.CatalogHolder;
import scan.CatalogLoader;
import scan.CatalogLocator;
import scan.CatalogReader;
import app.scan.CatalogRiskEnricher;
import app.scan.CatalogRiskResolver;
import scan.CommandMetadata;
import scan.ContextEnricher;
import scan.ContextRuleRepository;
import app.scan.CryptoFindingEnricher;
import app.scan.CryptoFindingGrouper;
import scan.CryptoFunctionCatalogRepository;
import app.scan.CsharpHashContextClassifier;
import scan.CutPipeline;
import scan.CweCatalogRepository;
import scan.CweRemediationCommand;
import scan.CweReportCommand;
import app.scan.EvidenceResolver;
import app.scan.FindingPropagator;
import app.scan.FipsEnricher;
import app.scan.FipsGroupAssessor;
import scan.FipsSourceAssessmentMetadataRepository;
import app.scan.GroupEnrichmentPipeline;
import app.scan.GroupEvidenceMerger;
import app.scan.GroupNormalizer;
import app.scan.GroupPropagator;
import scan.JsonCodec;
import app.scan.JsonReportWriter;
import scan.KnowledgeBaseDatabase;
import scan.LanguageCommand;
import scan.LanguageIdCommand;
import app.scan.ManualReasonCollector;
import app.scan.MemberParameterPlugin;
import scan.NserRiskCommand;
import scan.OpenGrepRuleBindingCatalogRepository;
import scan.ParameterEvidenceResolverCatalogRepository;
import scan.ParameterRetriever;
import scan.QuantumRiskCommand;
import scan.RemediationCatalogRepository;
import scan.ReportGenerator;
import app.scan.RiskAssessor;
import app.scan.RiskFactorProfile;
import app.scan.RiskSignalMerger;
import scan.RulePackTransformer;
import app.scan.RuleResolver;
import scan.ScanCommand;
import scan.ScannerCli;
import scan.ScannerSettings;
import scan.ScannerSettingsLoader;
import scan.SemgrepExecutor;
import scan.SemgrepRunner;
import app.scan.SignalUtils;
import scan.SubIntentCommand;
import scan.SummaryBuilder;
import scan.SummaryStage;
import scan.WorkspacePaths;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweRemediationCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.rules.model.OpenGrepRuleBindingCatalog;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.nio.file.Path;
import java.util.List;

public final class ScannerServiceApplication {

    private ScannerServiceApplication() {
    }

    public static void main(String[] args) {
        // Declared outside the try so it stays in scope for the run call below.
        ScannerCli cli;
        try {
            // Only IllegalStateException is caught; any other exception thrown while wiring
            // escapes main uncaught.
            cli = createCli();
        } catch (IllegalStateException startup) {
            // A missing or unreadable knowledge base stops startup with one line naming its path.
            System.err.println(startup.getMessage());
            System.exit(1);
            // Unreachable after System.exit, but it lets the compiler see cli as definitely
            // assigned on every path that reaches the run call.
            return;
        }
        // The exit status is whatever ScannerCli.run returns for the given arguments.
        System.exit(cli.run(args));
    }

    /** Builds the CLI as main runs it. */
    public static ScannerCli createCli() {
        // Settings supply the output directory shared by the scan, CWE and report stages, and the
        // report format.
        ScannerSettings settings = ScannerSettingsLoader.load();
        // One ObjectMapper is shared by the cut pipeline's codec and the JSON report writers.
        ObjectMapper objectMapper = new ObjectMapper();
        // Shared by the database path, the catalog locator and the CLI, which finds the semgrep
        // config and results through it.
        WorkspacePaths workspacePaths = new WorkspacePaths();
        // Every repository below reads through this one database.
        Path databasePath = KnowledgeBaseDatabase.databasePath(workspacePaths);
        // file password and user password, separated by a space
        KnowledgeBaseDatabase database = new KnowledgeBaseDatabase(databasePath, "<file-password> <user-password>");
        // Loaded first because the rule binding repository below takes this catalog as input.
        CryptoFunctionCatalog functionCatalog = new CryptoFunctionCatalogRepository(database).load();
        // Feeds both the context enricher and the rule resolver.
        OpenGrepRuleBindingCatalog rulesCatalog = new OpenGrepRuleBindingCatalogRepository(database, functionCatalog).load();
        // One loaded instance backs the per-finding and per-group algorithm lookups, both
        // quantum-risk resolvers and the algorithm commands.
        AlgorithmReferenceCatalog algorithmCatalog = new AlgorithmReferenceCatalogRepository(database).load();
        // The parameter resolver catalog feeds ParameterRetriever, which the evidence resolver
        // wraps.
        ParameterEvidenceResolverCatalog resolverCatalog = new ParameterEvidenceResolverCatalogRepository(database).load();
        // One FIPS metadata instance serves both the per-finding FipsEnricher and the group
        // FipsGroupAssessor.
        FipsSourceAssessmentMetadata fipsMetadata = new FipsSourceAssessmentMetadataRepository(database).load();
        // The CWE catalog and the remediation catalog are each used by a single command.
        CweCatalog cweCatalog = new CweCatalogRepository(database).load();
        CweRemediationCatalog remediationCatalog = new RemediationCatalogRepository(database).load();
        // One CommandMetadata instance is passed to QuantumRiskCommand, SubIntentCommand and
        // NserRiskCommand.
        CommandMetadata commandMetadata = new CommandMetadata();
        // Each command that writes files gets the same output directory from settings.
        ScanCommand scanCommand = new ScanCommand(settings.outputDirectory);
        CweRemediationCommand cweRemediationCommand = new CweRemediationCommand(settings.outputDirectory,
                remediationCatalog, new JsonReportWriter(objectMapper));
        CweReportCommand cweReportCommand = new CweReportCommand(settings.outputDirectory, cweCatalog,
                new JsonReportWriter(objectMapper));
        LanguageCommand languageCommand = new LanguageCommand();
        // Shared by the algorithm commands and the per-finding and per-group stages.
        AlgorithmLookup algorithmLookup = new AlgorithmLookup(algorithmCatalog);
        AlgorithmIdCommand algorithmIdCommand = new AlgorithmIdCommand(algorithmLookup);
        LanguageIdCommand languageIdCommand = new LanguageIdCommand();
        QuantumRiskCommand quantumRiskCommand = new QuantumRiskCommand(commandMetadata, algorithmLookup);
        SubIntentCommand subIntentCommand = new SubIntentCommand(commandMetadata);
        NserRiskCommand nserRiskCommand = new NserRiskCommand(commandMetadata);
        CatalogReader catalogReader = new CatalogReader();
        // The loader reads catalogs through CatalogReader from locations that a CatalogLocator
        // resolves over the shared workspace paths.
        CatalogLoader catalogLoader = new CatalogLoader(catalogReader, new CatalogLocator(workspacePaths));
        // The grouper builds its key index, chainer, splitter and merger itself.
        CatalogHolder catalogHolder = new CatalogHolder(new CryptoFindingGrouper());
        // This codec wraps the shared ObjectMapper.
        CutPipeline cutPipeline = new CutPipeline(new JsonCodec(objectMapper));
        // Context rules are read from the database once, here at wiring time; the enricher
        // combines them with the rule binding catalog.
        ContextEnricher contextEnricher = new ContextEnricher(new ContextRuleRepository(database).loadRules(), rulesCatalog);
        // SemgrepExecutor delegates to its own SemgrepRunner.
        SemgrepExecutor semgrepExecutor = new SemgrepExecutor(new SemgrepRunner());
        // The cut extractor and the per-finding enricher share one rule resolver.
        RuleResolver ruleResolver = new RuleResolver(rulesCatalog);
        AstAddressableCutExtractor astAddressableCutExtractor = new AstAddressableCutExtractor(ruleResolver);
        // ParameterRetriever is built once and reaches the per-finding stage only through the
        // EvidenceResolver below.
        ParameterRetriever parameterRetriever = new ParameterRetriever(resolverCatalog);
        // The rule pack transformer works from the function catalog loaded first above.
        RulePackTransformer rulePackTransformer = new RulePackTransformer(functionCatalog);
        // One risk profile serves the per-finding risk assessor and the group risk enricher.
        RiskFactorProfile riskProfile = new RiskFactorProfile(algorithmCatalog);
        // Per-finding stages; FipsEnricher runs the FIPS source checks in the order that
        // FipsAssessmentMapper gives them.
        CryptoFindingEnricher enricher = new CryptoFindingEnricher(ruleResolver,
                algorithmLookup, new EvidenceResolver(parameterRetriever),
                new RiskAssessor(new SignalUtils(), riskProfile), new AlgorithmCatalogIndex(algorithmCatalog),
                new FipsEnricher(fipsMetadata));
        // ScannerCli takes its collaborators by position, so the argument order here must match
        // its constructor. After the single per-finding enricher come the group-level objects: a
        // normalizer, an enrichment pipeline, a propagator, a summary stage and a report
        // generator, each built inline.
        return new ScannerCli(scanCommand, cweRemediationCommand, cweReportCommand, languageCommand, algorithmIdCommand, languageIdCommand, quantumRiskCommand, subIntentCommand, nserRiskCommand,
                workspacePaths, catalogLoader, catalogHolder, cutPipeline, contextEnricher, semgrepExecutor, astAddressableCutExtractor, rulePackTransformer,
                enricher,
                new GroupNormalizer(new GroupEvidenceMerger(List.of(new MemberParameterPlugin(),
                        new AlgorithmAliasNormalizer(algorithmCatalog), new CsharpHashContextClassifier()))),
                new GroupEnrichmentPipeline(
                        new RiskSignalMerger(),
                        algorithmLookup,
                        new CatalogRiskEnricher(riskProfile),
                        new ManualReasonCollector(),
                        new CatalogRiskResolver(algorithmCatalog),
                        new FipsGroupAssessor(fipsMetadata)),
                new GroupPropagator(new FindingPropagator()),
                new SummaryStage(new SummaryBuilder()),
                new ReportGenerator(new JsonReportWriter(objectMapper),
                        new ReportGenerationOptions(settings.outputDirectory, settings.reportFormat)));
    }
}
