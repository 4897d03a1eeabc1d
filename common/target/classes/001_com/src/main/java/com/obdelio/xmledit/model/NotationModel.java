package com.obdelio.xmledit.model;

/**
 * <p>A <code>NotationModel</code> is an XML notation declaration (a
 * <code>&lt;!NOTATION ...&gt;</code> record in an XML document type declaration).</p>
 */

public interface NotationModel
{
    /**
     * <p>Returns the name of this notation.</p>
     * 
     * @return the name of this notation.
     */
    public String getNotationName();

    /**
     * <p>Returns the public identifier of this notation.</p>
     * 
     * @return the public identifier of this notation,
     *        or <code>null</code> if not defined.
     */
    public String getNotationPublicId();

    /**
     * <p>Returns the system identifier of this notation.</p>
     * 
     * @return the system identifier of this notation,
     *        or <code>null</code> if not defined.
     */
    public String getNotationSystemId();

    /**
     * <p>Returns the URL of this notation.</p>
     * 
     * @return the URL of this notation,
     *        or <code>null</code> if not defined.
     */
    public String getNotationURL();
}
