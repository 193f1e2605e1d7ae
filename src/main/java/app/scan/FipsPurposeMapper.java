/*
 * Maps a FIPS operation to the purpose category reported for it. A null operation yields UNKNOWN.
 */
package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;

public final class FipsPurposeMapper {

    public static FipsPurpose purposeOf(FipsOperation operation) {
        if (operation == null) {
            return FipsPurpose.UNKNOWN;
        }
        return switch (operation) {
            case ENCRYPT, DECRYPT -> FipsPurpose.DATA_PROTECTION;
            case SIGN -> FipsPurpose.DIGITAL_SIGNATURE_GENERATION;
            case VERIFY -> FipsPurpose.DIGITAL_SIGNATURE_VERIFICATION;
            case KEY_GENERATE -> FipsPurpose.SECURITY_FUNCTION;
            // Any FipsOperation constant without a case of its own falls to UNKNOWN instead of
            // failing.
            default -> FipsPurpose.UNKNOWN;
        };
    }
}
