package com.obdelio.xmledit.model;

/**
 * <p>An <code>UnparsedEntityModel</code> is an external unparsed entity
 * declaration (an <code>&lt;!ENTITY ... NDATA ...&gt;</code> record in an
 * XML document type).</p>
 */

public interface UnparsedEntityModel
{
    /**
     * <p>Returns the name of this unparsed entity.</p>
     * 
     * @return the name of this unparsed entity.
     */
    public String getUnparsedEntityName();
  
    /**
     * <p>Returns the public identifier of this unparsed entity.</p>
     * 
     * @return the public identifier of this unparsed entity, or
     *         <code>null</code> if not defined.
     */
    public String getUnparsedEntityPublicId();
  
    /**
     * <p>Returns the system identifier of this unparsed entity.</p>
     * 
     * @return the system identifier of this unparsed entity.
     */
    public String getUnparsedEntitySystemId();

    /**
     * <p>Returns the notation name of this unparsed entity.</p>
     * 
     * @return the notation name of this unparsed entity.
     */
    public String getUnparsedEntityNotationName();

    /**
     * <p>Returns the URL of this unparsed entity.</p>
     * 
     * @return the URL of this unparsed entity,
     *         or <code>null</code> if not defined.
     */
    public String getUnparsedEntityURL();
}
