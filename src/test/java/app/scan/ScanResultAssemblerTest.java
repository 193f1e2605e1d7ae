/*
 * Checks that ScanResultAssembler.assemble puts each assessed copy in place of its original
 * finding, leaves unassessed findings as they are, and carries the counts from the raw report and
 * the validation. create and other share a rule id and line and differ only in file, yet the
 * result holds exactly the assessed instance at create's position, followed by other unchanged.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.scanning.FindingValidation;
import com.evnonex.codescanner.domain.model.scanning.RawScanReport;
import com.evnonex.codescanner.domain.model.scanning.ScanAssemblyInput;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ScanResultAssemblerTest {

    @Test
    void swapsInAssessedFindingsAndCarriesTheCounts() {
        // Passing null grouping metadata is enough here, since no grouping is done.
        var cipher = TestFindings.function("java", "javax.crypto.Cipher.getInstance", null);
        CryptoFinding create = TestFindings.finding("java-cipher-getinstance", CryptoOperation.SYMMETRIC_ENCRYPTION,
                FipsOperation.ENCRYPT, cipher, "A.java", 3, "c", Map.of());
        CryptoFinding other = TestFindings.finding("java-cipher-getinstance", CryptoOperation.SYMMETRIC_ENCRYPTION,
                FipsOperation.ENCRYPT, cipher, "B.java", 3, "c", Map.of());
        // The assessed copy differs from create only in its MEDIUM quantum risk.
        CryptoFinding assessed = create.withQuantumRisk(QuantumRisk.MEDIUM, List.of());

        ScanResult result = ScanResultAssembler.assemble(new ScanAssemblyInput(List.of(create, other),
                List.of(assessed), List.of(), new RawScanReport(List.of(), 5, 2),
                new FindingValidation(List.of(create, other), 3)));

        assertEquals(List.of(assessed, other), result.findings());
        assertSame(assessed, result.cryptoFunctions().get(0));
        // The raw report supplies 5 raw results and 2 scanned files, the validation supplies 3
        // rejections, and the accepted count equals its two findings.
        assertEquals(5, result.rawResultCount());
        assertEquals(2, result.acceptedFindingCount());
        assertEquals(3, result.rejectedFindingCount());
        assertEquals(2, result.scannedFileCount());
    }
}
