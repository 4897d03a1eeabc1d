package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.xpath.ExprContextBase;

/**
 * Provides general context for evaluations of XPath expressions,
 * using a shared {@link SimpleDocumentCache} as its document manager.
 */

public class SimpleExprContext extends ExprContextBase {
    /**
     * Created lazily with capacity 10 and shared by every SimpleExprContext.
     */
    private static SimpleDocumentCache sharedDocManager = null;

    public static SimpleDocumentCache getSharedDocumentManager() {
        if (sharedDocManager == null)
            sharedDocManager = new SimpleDocumentCache(10);
        return sharedDocManager;
    }
    
    public static void setSharedDocumentManager(SimpleDocumentCache docManager) {
        if (docManager == null)
            throw new IllegalArgumentException("docCache may not be null");
        sharedDocManager = docManager;
    }

    public SimpleExprContext() {
        // The manager is bound at construction. A later setSharedDocumentManager does not affect
        // existing contexts.
        super(getSharedDocumentManager());
    }
}
