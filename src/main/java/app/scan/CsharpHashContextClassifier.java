/*
 * Infers operations and context links for C# hash findings from their catalog API keys and names.
 * inferOperation classifies HashAlgorithm calls by whether their root is an HMAC constructor, and
 * IncrementalHash streaming calls by whether their root is a CreateHash or CreateHMAC call.
 * linkContext marks a Clone on the receiver of such a root as a snapshot. Group parameter
 * adjustment does nothing here: supports always returns false and adjustParameters returns its
 * input.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.OpenGrepContextRelation;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.ContextRelationshipEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class CsharpHashContextClassifier implements GroupContextRule {
    /**
     * Method names, after the IncrementalHash type prefix, that continue or read an existing hash
     * context.
     */
    private static final Set<String> STREAMING_METHOD_NAMES=Set.of("AppendData","GetCurrentHash","GetHashAndReset","TryGetCurrentHash","TryGetHashAndReset","Clone");
    private static final Set<String> HASH_API_KEYS=Set.of("csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash","csharp:cryptography:System.Security.Cryptography.HashAlgorithm.TransformBlock","csharp:cryptography:System.Security.Cryptography.HashAlgorithm.TransformFinalBlock","csharp:cryptography:System.Security.Cryptography.HashAlgorithm.Hash","csharp:cryptography:System.Security.Cryptography.HashAlgorithm.Initialize");
    private static final Set<String> HMAC_ALGORITHM_NAMES=Set.of("HMACMD5","HMACSHA1","HMACSHA256","HMACSHA384","HMACSHA512");
    @Override public String getRuleId(){return "csharp-context-classification";} @Override public boolean supports(CryptoOperationGroup group){return false;} @Override public List<GroupParameterContribution> adjustParameters(CryptoOperationGroup group,List<GroupParameterContribution> parameters){return parameters;}

    @Override
    public Optional<CryptoOperation> inferOperation(CryptoFinding finding,CryptoFinding root){
        // HashAlgorithm calls always yield a result. It is MAC only when the root's API key is an
        // HMAC type's constructor key, such as the one ending in HMACSHA256.HMACSHA256, and the
        // root is itself classified as MAC. Every other case yields UNKNOWN.
        if(finding.functionMetadata()!=null&&HASH_API_KEYS.contains(finding.functionMetadata().apiKey()))return Optional.of(root!=null&&root.functionMetadata()!=null&&HMAC_ALGORITHM_NAMES.stream().anyMatch(name->("csharp:cryptography:System.Security.Cryptography."+name+"."+name).equals(root.functionMetadata().apiKey()))?(root.operation()==CryptoOperation.MAC?CryptoOperation.MAC:CryptoOperation.UNKNOWN):CryptoOperation.UNKNOWN);
        // 45 is the length of the "System.Security.Cryptography.IncrementalHash." prefix.
        if(!isIncrementalHashFinding(finding)||!STREAMING_METHOD_NAMES.contains(finding.functionMetadata().name().substring(45)))return Optional.empty();
        // A streaming call whose root is not an IncrementalHash finding, including a null root, is
        // reported as UNKNOWN rather than left unclassified.
        if(!isIncrementalHashFinding(root))return Optional.of(CryptoOperation.UNKNOWN);
        String ownerAndCreate=root.functionMetadata().name();
        boolean createsHash=ownerAndCreate.equals("System.Security.Cryptography.IncrementalHash.CreateHash")||ownerAndCreate.equals("System.Security.Cryptography.IncrementalHash.CreateHMAC");
        // The root's operation passes through only for CreateHash or CreateHMAC roots classified
        // as HASHING or MAC. For example, AppendData on a CreateHMAC root classified as MAC yields
        // MAC.
        return Optional.of(createsHash&&(root.operation()==CryptoOperation.HASHING||root.operation()==CryptoOperation.MAC)?root.operation():CryptoOperation.UNKNOWN);
    }

    @Override
    public Optional<ContextRelationshipEvidence> linkContext(CryptoFinding finding,CryptoFinding root,OpenGrepContextRelation contextRelation){
        if(!isIncrementalHashFinding(finding)||!isIncrementalHashFinding(root))return Optional.empty();
        // Only a Clone call linked through the receiver slot can be a snapshot; other relations
        // give no evidence here.
        if(!"receiver".equals(contextRelation.slot())||!finding.functionMetadata().name().equals("System.Security.Cryptography.IncrementalHash.Clone"))return Optional.empty();
        String owner=root.functionMetadata().name();return owner.equals("System.Security.Cryptography.IncrementalHash.CreateHash")||owner.equals("System.Security.Cryptography.IncrementalHash.CreateHMAC")?Optional.of(ContextRelationshipEvidence.snapshot()):Optional.empty();
    }

    private static boolean isIncrementalHashFinding(CryptoFinding finding){return finding!=null&&finding.functionMetadata()!=null&&finding.functionMetadata().apiKey().startsWith("csharp:cryptography:System.Security.Cryptography.IncrementalHash.");}
}
