/*
 * Dispatches a command-line array to one command object. The scan, cwe-report and cwe-remediation
 * commands share a pipeline. It parses the source folder and the --skip pairs, filters the rule
 * pack, runs semgrep, reads and validates its results, enriches the findings, then groups,
 * propagates and summarizes them into a ReportGenerationInput that the chosen command writes out.
 * The other commands print lookups for their names or paths directly. Every collaborator arrives
 * through the constructor, and the class keeps only final references to them.
 */
package scan;

import app.scan.CatalogHolder;
import app.scan.CryptoFindingEnricher;
import app.scan.GroupEnrichmentPipeline;
import app.scan.GroupNormalizer;
import app.scan.GroupPropagator;
import app.scan.ScanResultAssembler;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;
import com.evnonex.codescanner.domain.model.scanning.FindingValidation;
import com.evnonex.codescanner.domain.model.scanning.RawScanReport;
import com.evnonex.codescanner.domain.model.scanning.ScanAssemblyInput;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Runs one command and returns its exit code: 0 when it ran, 1 when the scan could not run, 2 for
 * no command, an unknown one or a missing argument (with the usage).
 */
public final class ScannerCli {

    /**
     * The keys define the accepted commands, and the insertion order is the order in which the
     * usage lines are printed.
     */
    private static final Map<String, String> USAGES = new LinkedHashMap<>();

    static {
        USAGES.put("scan", "scan <source-dir> [--skip <folder>]...");
        USAGES.put("cwe-report", "cwe-report <source-dir> [--skip <folder>]...");
        USAGES.put("cwe-remediation", "cwe-remediation <source-dir> [--skip <folder>]...");
        USAGES.put("languages", "languages");
        USAGES.put("language-id", "language-id <path>...");
        USAGES.put("algorithm-id", "algorithm-id <name>...");
        USAGES.put("quantum-risk", "quantum-risk <algorithm>...");
        USAGES.put("sub-intent", "sub-intent <text>...");
        USAGES.put("nser-risk", "nser-risk <signal>...");
    }

    private final ScanCommand scanCommand;
    private final CweRemediationCommand cweRemediationCommand;
    private final CweReportCommand cweReportCommand;
    private final LanguageCommand languageCommand;
    private final AlgorithmIdCommand algorithmIdCommand;
    private final LanguageIdCommand languageIdCommand;
    private final QuantumRiskCommand quantumRiskCommand;
    private final SubIntentCommand subIntentCommand;
    private final NserRiskCommand nserRiskCommand;
    private final WorkspacePaths workspacePaths;
    private final CatalogLoader catalogLoader;
    private final CatalogHolder catalogHolder;
    private final CutPipeline cutPipeline;
    private final ContextEnricher contextEnricher;
    private final SemgrepExecutor semgrepExecutor;
    private final AstAddressableCutExtractor cutExtractor;
    private final RulePackTransformer rulePackTransformer;
    private final CryptoFindingEnricher enricher;
    private final GroupNormalizer groupNormalizer;
    private final GroupEnrichmentPipeline groupEnricher;
    private final GroupPropagator groupPropagator;
    private final SummaryStage summaryStage;
    private final ReportGenerator reportGenerator;

    public ScannerCli(ScanCommand scanCommand, CweRemediationCommand cweRemediationCommand,
            CweReportCommand cweReportCommand, LanguageCommand languageCommand, AlgorithmIdCommand algorithmIdCommand,
            LanguageIdCommand languageIdCommand, QuantumRiskCommand quantumRiskCommand,
            SubIntentCommand subIntentCommand, NserRiskCommand nserRiskCommand, WorkspacePaths workspacePaths,
            CatalogLoader catalogLoader, CatalogHolder catalogHolder, CutPipeline cutPipeline,
            ContextEnricher contextEnricher, SemgrepExecutor semgrepExecutor, AstAddressableCutExtractor cutExtractor,
            RulePackTransformer rulePackTransformer, CryptoFindingEnricher enricher, GroupNormalizer groupNormalizer,
            GroupEnrichmentPipeline groupEnricher, GroupPropagator groupPropagator, SummaryStage summaryStage,
            ReportGenerator reportGenerator) {
        this.scanCommand = scanCommand;
        this.cweRemediationCommand = cweRemediationCommand;
        this.cweReportCommand = cweReportCommand;
        this.languageCommand = languageCommand;
        this.algorithmIdCommand = algorithmIdCommand;
        this.languageIdCommand = languageIdCommand;
        this.quantumRiskCommand = quantumRiskCommand;
        this.subIntentCommand = subIntentCommand;
        this.nserRiskCommand = nserRiskCommand;
        this.workspacePaths = workspacePaths;
        this.catalogLoader = catalogLoader;
        this.catalogHolder = catalogHolder;
        this.cutPipeline = cutPipeline;
        this.contextEnricher = contextEnricher;
        this.semgrepExecutor = semgrepExecutor;
        this.cutExtractor = cutExtractor;
        this.rulePackTransformer = rulePackTransformer;
        this.enricher = enricher;
        this.groupNormalizer = groupNormalizer;
        this.groupEnricher = groupEnricher;
        this.groupPropagator = groupPropagator;
        this.summaryStage = summaryStage;
        this.reportGenerator = reportGenerator;
    }

    public int run(String[] args) {
        // With no arguments the command is the empty string, which is not a key, so the general
        // usage is printed with exit code 2.
        String command = args.length == 0 ? "" : args[0];
        if (!USAGES.containsKey(command)) {
            System.err.println("usage: java -jar code-scanner.jar <command> [arguments]");
            USAGES.values().forEach(usage -> System.err.println("  " + usage));
            return 2;
        }
        // This is a view over args without the command word. Its first element is the source
        // folder for scan commands, or the first name or path for the others.
        List<String> arguments = Arrays.asList(args).subList(1, args.length);
        // Every command except languages needs at least one argument; languages ignores any it
        // receives.
        if (arguments.isEmpty() && !"languages".equals(command)) {
            return usage(command);
        }
        return switch (command) {
            // Only scan also needs the report generator. The CWE commands take the assembled input
            // alone, and each command passes its own output directory into the scan.
            case "scan" -> scanThen(command, arguments, scanCommand.outputDirectory,
                    input -> scanCommand.run(input, reportGenerator));
            case "cwe-report" -> scanThen(command, arguments, cweReportCommand.outputDirectory, cweReportCommand::run);
            case "cwe-remediation" -> scanThen(command, arguments, cweRemediationCommand.outputDirectory,
                    cweRemediationCommand::run);
            case "languages" -> languageCommand.run();
            case "language-id" -> languageIdCommand.run(arguments);
            case "algorithm-id" -> algorithmIdCommand.run(arguments);
            case "quantum-risk" -> quantumRiskCommand.run(arguments);
            case "sub-intent" -> subIntentCommand.run(arguments);
            // Only nser-risk can reach the default branch, because unknown commands were already
            // rejected above.
            default -> nserRiskCommand.run(arguments);
        };
    }

    private static int usage(String command) {
        System.err.println("usage: java -jar code-scanner.jar " + USAGES.get(command));
        return 2;
    }

    /** Reads {@code <source-dir> [--skip <folder>]...}, scans, and hands the result to the command. */
    private int scanThen(String command, List<String> arguments, Path outputDirectory,
            ToIntFunction<ReportGenerationInput> then) {
        // Arguments after the folder must come as "--skip folder" pairs. For example, [src,
        // --skip, build, --skip, out] gives [build, out], while [src, build] or [src, --skip]
        // prints the usage and returns 2.
        List<String> skipFolders = new ArrayList<>();
        for (int i = 1; i < arguments.size(); i += 2) {
            if (!"--skip".equals(arguments.get(i)) || i + 1 == arguments.size()) {
                return usage(command);
            }
            skipFolders.add(arguments.get(i + 1));
        }
        // The last element of this normalized absolute path later becomes the project name passed
        // to summarize.
        Path sourceDirectory = Path.of(arguments.get(0)).toAbsolutePath().normalize();
        // A missing folder is reported before any catalog or semgrep work and returns 1.
        if (!Files.isDirectory(sourceDirectory)) {
            System.err.println("Source folder not found: " + sourceDirectory);
            return 1;
        }
        try {
            // Only IllegalStateException and UncheckedIOException become exit code 1 with their
            // message printed. Other runtime exceptions propagate out of run.
            return then.applyAsInt(scan(sourceDirectory, skipFolders, outputDirectory));
        } catch (IllegalStateException | UncheckedIOException failure) {
            System.err.println(failure.getMessage());
            return 1;
        }
    }

    /** The scan steps in order: rule pack, semgrep, results, findings, groups, result, summary. */
    private ReportGenerationInput scan(Path sourceDirectory, List<String> skipFolders, Path outputDirectory) {
        // The filtered rule pack is written to the workspace config before semgrep starts, so
        // semgrep sees only rules whose function is cataloged.
        Path rules = rulePackTransformer.write(catalogLoader.load(), workspacePaths.semgrepConfig());
        Path results = workspacePaths.semgrepResults();
        // The results path is handed to the executor and then read back by cutPipeline, so execute
        // must finish writing it before it returns.
        semgrepExecutor.execute(rules, sourceDirectory, skipFolders, results);
        RawScanReport rawReport = cutPipeline.read(results, sourceDirectory);
        // Only accepted findings continue, while the whole validation is kept and handed to the
        // assembler.
        FindingValidation validation = cutExtractor.extract(rawReport);
        List<CryptoFinding> findings = contextEnricher.enrich(validation.acceptedFindings());
        // Anti-pattern signals are left out of the functions to assess, but the enricher still
        // receives the full list alongside them.
        List<CryptoFinding> cryptoFunctions = findings.stream()
                .filter(finding -> finding.findingKind() != FindingKind.ANTI_PATTERN_SIGNAL)
                .toList();
        List<CryptoFinding> assessed = enricher.enrich(new CryptoFunctionAssessmentInput(cryptoFunctions, findings));
        // Findings are grouped by the CatalogHolder's grouper, then normalized, then enriched, in
        // that order.
        List<CryptoOperationGroup> groups = groupEnricher.enrichGroups(
                groupNormalizer.normalize(catalogHolder.grouper.groupFindings(assessed)));
        // Propagation returns updated findings and groups. Those, not the assessed list, reach the
        // assembler together with the unfiltered findings.
        CryptoOperationGroupPropagationResult propagated = groupPropagator.propagate(assessed, groups);
        return summaryStage.summarize(sourceDirectory.getFileName().toString(),
                ScanResultAssembler.assemble(new ScanAssemblyInput(findings, propagated.findings(), propagated.groups(),
                        rawReport, validation)),
                skipFolders, results, outputDirectory);
    }
}
