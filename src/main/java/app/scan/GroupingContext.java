/*
 * Wraps a finding's catalog grouping metadata, with fallbacks for findings that have none. It
 * answers the grouping questions other classes ask: the asset key, whether the finding ends a
 * group, whether it has a lifecycle, and whether it can attach to a root.
 */
package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;

import java.util.Set;

final class GroupingContext {
    static final Set<String> ROOT_ROLES=Set.of("ROOT","SUPPORT_PARAMETER","KEY_MATERIAL","CONFIGURATION");
    final CryptoFunctionGroupingMetadata metadata;
    private final FindingKind kind;
    private final String fallbackName;
    private GroupingContext(CryptoFunctionGroupingMetadata metadata,FindingKind kind,String fallbackName){this.metadata=metadata;this.kind=kind;this.fallbackName=fallbackName==null?"":fallbackName;}
    /**
     * Without metadata, the asset key falls back to the construct name for CRYPTO_CONSTRUCT
     * findings and to the operation name otherwise.
     */
    static GroupingContext of(CryptoFinding finding){CryptoFunctionGroupingMetadata metadata=finding.functionMetadata()==null?null:finding.functionMetadata().grouping(); String name=finding.findingKind()==FindingKind.CRYPTO_CONSTRUCT?finding.cryptoConstruct().name():finding.operation().name(); return new GroupingContext(metadata,finding.findingKind(),name);}
    final String assetKey(){return metadata==null?fallbackName:metadata.assetType();}
    final boolean endsGroup(){return metadata!=null&&metadata.endsOperationGroup();}
    final boolean hasLifecycle(){return metadata!=null&&metadata.contextLifecycle().enabled();}
    /**
     * Without metadata, attachment needs identical asset keys. With metadata, the root's asset key
     * must be listed among the attachable types.
     */
    final boolean canAttachTo(GroupingContext root){return metadata==null?assetKey().equals(root.assetKey()):metadata.canAttachToAssetTypes().contains(root.assetKey());}
}
