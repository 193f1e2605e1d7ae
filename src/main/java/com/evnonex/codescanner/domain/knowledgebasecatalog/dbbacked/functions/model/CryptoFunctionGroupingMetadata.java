package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.List;

/**
 * How a function's findings join operation groups: its asset type, its role (ROOT, MEMBER,
 * SUPPORT_PARAMETER, KEY_MATERIAL, CONFIGURATION), its lifecycle stage (CREATE, CONFIGURE, USE)
 * and whether it ends a group.
 */
public record CryptoFunctionGroupingMetadata(
        String assetType,
        String groupRole,
        String lifecycleStage,
        List<String> canAttachToAssetTypes,
        boolean endsOperationGroup,
        boolean terminalWhenNoLaterTerminal,
        CryptoContextLifecycleMetadata contextLifecycle) {

    public CryptoFunctionGroupingMetadata {
        canAttachToAssetTypes = List.copyOf(canAttachToAssetTypes);
        contextLifecycle = contextLifecycle == null ? CryptoContextLifecycleMetadata.NONE : contextLifecycle;
    }
}
