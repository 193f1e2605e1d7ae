package com.evnonex.codescanner;

import scan.AlgorithmCatalogCheck;
import scan.AlgorithmIdCommand;
import app.scan.AlgorithmLookup;
import scan.AlgorithmReferenceCatalogRepository;
import scan.AstAddressableCutExtractor;
import scan.CatalogLoader;
import scan.CatalogLocator;
import scan.CatalogReader;
import scan.CommandMetadata;
import scan.ContextEnricher;
import scan.ContextGateway;
import scan.ContextResolver;
import scan.ContextRuleRepository;
import scan.ContractFactsCollector;
import app.scan.CryptoFindingEnricher;
import scan.CryptoFunctionCatalogRepository;
import scan.CryptoGroupEnricher;
import scan.CutPipeline;
import scan.CweAssessor;
import scan.CweCatalogRepository;
import scan.CweRemediationCommand;
import scan.CweReportCommand;
import scan.EvidencePackBuilder;
import scan.FindingCheck;
import scan.FindingCheckRunner;
import scan.FindingCheckStage;
import app.scan.FindingsReportBuilder;
import scan.FunctionCatalogCheck;
import app.scan.FunctionReportBuilder;
import scan.GroupAlgorithmLookup;
import scan.GroupCollector;
import scan.GroupCweAssessor;
import scan.GroupEvidencePackBuilder;
import scan.GroupFileStore;
import scan.GroupIndexBuilder;
import scan.GroupKeyFactory;
import scan.GroupMerger;
import scan.GroupQuantumRiskResolver;
import scan.GroupRemediationAdvisor;
import scan.GroupRiskAssessor;
import scan.GroupScanner;
import scan.IterationCountCheck;
import scan.JsonCodec;
import app.scan.JsonReportWriter;
import scan.KeySizeCheck;
import scan.KnowledgeBaseDatabase;
import scan.LanguageCommand;
import scan.LanguageCoverageCheck;
import scan.LanguageIdCommand;
import scan.ModeCheck;
import scan.MultipleOperationsCheck;
import scan.NserRiskCommand;
import scan.OpenGrepRuleBindingCatalogRepository;
import scan.OperationPresenceCheck;
import app.scan.PackageMarker;
import scan.PaddingCheck;
import scan.ParameterEvidenceResolverCatalogRepository;
import scan.ParameterRetriever;
import scan.QuantumRiskCommand;
import scan.QuantumRiskResolver;
import scan.RandomnessCheck;
import scan.RemediationAdvisor;
import scan.RemediationCatalogRepository;
import app.scan.ReportDocumentBuilder;
import scan.ReportGenerator;
import scan.ResultCollector;
import app.scan.RiskAssessor;
import scan.RiskFactorProfile;
import scan.RuleBindingCutLocator;
import scan.RulePackTransformer;
import scan.ScanCommand;
import app.scan.ScanResultAssembler;
import scan.ScanSummaryMapper;
import scan.ScannerCli;
import scan.ScannerSettings;
import scan.ScannerSettingsLoader;
import scan.SemgrepExecutor;
import scan.SemgrepGroupStore;
import scan.SemgrepRunner;
import scan.SharedContextProvider;
import app.scan.SignalUtils;
import scan.SubIntentCommand;
import scan.SummaryBuilder;
import scan.SummaryStage;
import scan.UseCoverageCheck;
import scan.WorkspacePaths;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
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
        new PackageMarker();
        new ScannerSettingsLoader();
        // Loaded first: outputDirectory feeds three commands and the report options, and
        // reportFormat feeds the report options.
        ScannerSettings environment = ScannerSettingsLoader.load();
        // One ObjectMapper is shared by the cut pipeline's codec and the JSON report writer.
        ObjectMapper objectMapper = new ObjectMapper();
        // Shared by the catalog locator and the group file store.
        WorkspacePaths workspacePaths = new WorkspacePaths();
        // Every repository below reads through this one database config.
        Path databasePath = KnowledgeBaseDatabase.databasePath(new WorkspacePaths());
        // file password and user password, separated by a space
        KnowledgeBaseDatabase config = new KnowledgeBaseDatabase(databasePath, "<file-password> <user-password>");
        // Loaded before the rule-binding catalog because that repository needs it; the rule-pack
        // transformer uses it too.
        CryptoFunctionCatalog functionCatalog = new CryptoFunctionCatalogRepository(config).load();
        // Feeds both the context enricher and the rule-binding cut locator.
        OpenGrepRuleBindingCatalog rulesCatalog = new OpenGrepRuleBindingCatalogRepository(config, functionCatalog).load();
        // One loaded instance backs the per-finding and per-group algorithm lookups, both
        // quantum-risk resolvers and the algorithm catalog check.
        AlgorithmReferenceCatalog algorithmCatalog = new AlgorithmReferenceCatalogRepository(config).load();
        ParameterEvidenceResolverCatalog resolverCatalog = new ParameterEvidenceResolverCatalogRepository(config).load();
        // Shared by QuantumRiskCommand, SubIntentCommand and NserRiskCommand.
        CommandMetadata demoMetadata = new CommandMetadata();
        ScanCommand demoScan = new ScanCommand(environment.outputDirectory);
        CweRemediationCommand demoCweRemediation = new CweRemediationCommand(environment.outputDirectory);
        CweReportCommand demoCweReport = new CweReportCommand(environment.outputDirectory);
        LanguageCommand demoLanguage = new LanguageCommand();
        AlgorithmIdCommand demoAlgorithmId = new AlgorithmIdCommand(environment);
        LanguageIdCommand demoLanguageId = new LanguageIdCommand();
        QuantumRiskCommand demoQuantumRisk = new QuantumRiskCommand(demoMetadata);
        SubIntentCommand demoSubIntent = new SubIntentCommand(demoMetadata);
        NserRiskCommand demoNserRisk = new NserRiskCommand(demoMetadata);
        CatalogReader catalogReader = new CatalogReader();
        new SharedContextProvider();
        // The locator takes its context from SharedContextProvider.get(), the same source
        // GroupScanner uses.
        CatalogLoader catalogLoader = new CatalogLoader(catalogReader,
                new CatalogLocator(SharedContextProvider.get(), workspacePaths));
        new SharedContextProvider();
        // The index builder and the group scanner share a single key factory, merger and file
        // store.
        GroupKeyFactory groupKeyFactory = new GroupKeyFactory();
        GroupMerger groupMerger = new GroupMerger();
        GroupFileStore groupFileStore = new GroupFileStore(workspacePaths);
        SemgrepGroupStore semgrepGroupStore = new SemgrepGroupStore(
                new GroupIndexBuilder(groupKeyFactory, groupMerger, groupFileStore),
                new GroupCollector(new GroupScanner(SharedContextProvider.get(), groupKeyFactory, groupMerger,
                        new JsonCodec(), groupFileStore)));
        // This codec wraps the shared ObjectMapper; the codec inside GroupScanner is built with no
        // arguments.
        CutPipeline cutPipeline = new CutPipeline(new JsonCodec(objectMapper));
        ContextGateway contextGateway = new ContextGateway(new ContextResolver());
        ContextEnricher contextEnricher = new ContextEnricher(new ContextRuleRepository(config).loadRules(), rulesCatalog);
        SemgrepExecutor semgrepExecutor = new SemgrepExecutor(new SemgrepRunner());
        AstAddressableCutExtractor astAddressableCutExtractor =
                new AstAddressableCutExtractor(new RuleBindingCutLocator(rulesCatalog));
        ContractFactsCollector contractFacts = new ContractFactsCollector();
        ParameterRetriever parameterRetrieval = new ParameterRetriever(resolverCatalog);
        RulePackTransformer rulePackTransform = new RulePackTransformer(functionCatalog);
        // Per-finding stages take repositories, while their group counterparts below take catalogs
        // already loaded, so the CWE and remediation catalogs are also read at startup.
        CryptoFindingEnricher enricher = new CryptoFindingEnricher(new EvidencePackBuilder(),
                new AlgorithmLookup(algorithmCatalog), new CweAssessor(new CweCatalogRepository(config)),
                new RiskAssessor(new SignalUtils(), new RiskFactorProfile()), new QuantumRiskResolver(algorithmCatalog),
                new RemediationAdvisor(new RemediationCatalogRepository(config)));
        ScanResultAssembler runtimeOrchestrator = new ScanResultAssembler(new ResultCollector());
        // Checks are handed to FindingCheckRunner in this order: coverage and catalog checks
        // first, then the parameter checks.
        FindingCheckStage findingChecks = new FindingCheckStage(new FindingCheckRunner(List.of(new FindingCheck[]{
                new LanguageCoverageCheck(),
                new AlgorithmCatalogCheck(algorithmCatalog),
                new FunctionCatalogCheck(functionCatalog),
                new OperationPresenceCheck(),
                new UseCoverageCheck(),
                new MultipleOperationsCheck(),
                new KeySizeCheck(),
                new ModeCheck(),
                new PaddingCheck(),
                new RandomnessCheck(),
                new IterationCountCheck()})));
        // Arguments are positional and must follow ScannerCli's constructor order exactly.
        ScannerCli cli = new ScannerCli(demoScan, demoCweRemediation, demoCweReport, demoLanguage, demoAlgorithmId, demoLanguageId, demoQuantumRisk, demoSubIntent, demoNserRisk,
                catalogLoader, semgrepGroupStore, cutPipeline, contextGateway, contextEnricher, semgrepExecutor, astAddressableCutExtractor, contractFacts, parameterRetrieval, rulePackTransform,
                enricher, runtimeOrchestrator, findingChecks,
                new CryptoGroupEnricher(
                        new GroupEvidencePackBuilder(),
                        new GroupAlgorithmLookup(algorithmCatalog),
                        new GroupCweAssessor(new CweCatalogRepository(config).load()),
                        new GroupRiskAssessor(),
                        new GroupQuantumRiskResolver(algorithmCatalog),
                        new GroupRemediationAdvisor(new RemediationCatalogRepository(config).load())),
                new SummaryStage(new SummaryBuilder()),
                new ScanSummaryMapper(),
                new FindingsReportBuilder(),
                new FunctionReportBuilder(),
                new ReportDocumentBuilder(),
                new ReportGenerator(new JsonReportWriter(objectMapper),
                        new ReportGenerationOptions(environment.outputDirectory, environment.reportFormat)));
        // Arguments reach the CLI only after every catalog has loaded, so a missing or unreadable
        // database stops startup whatever command was given.
        cli.run(args);
    }
}
