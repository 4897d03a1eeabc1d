package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.CharRange;
import com.obdelio.xmledit.doc.XPath;

/**
 * Options used when <b>saving</b> a <b>document</b> to a file.
 */
public final class SaveOptions
{
    /**
     * Whether to preserve or not inclusions.
     * If <strong>true</strong>, preserved inclusions are saved as they are
     * hence their included content is omitted. If <strong>false</strong>,
     * a <em>flat</em> document is saved.
     * <p>
     * By default, set to <strong>false</strong>.
     */
    public boolean preserveInclusions = false;
    
    
    /**
     * The XML encoding name (i.e. the value of the <code>encoding</code>
     * pseudo-attribute in the XML declaration) used to save a document.
     * Some sample XML encoding names are "<code>ISO-8859-1</code>",
     * "<code>US-ASCII</code>", "<code>UTF-8</code>", "<code>UTF-16</code>"
     * and "<code>Shift_JIS</code>".
     * <p>
     * By default, set to "UTF-8".
     */
    public String xmlEncoding = "UTF-8";


    /**
     * Whether to save or not some characters of a document
     * as character entity references.
     * <p>
     * By default, set to <code>false</code>.
     *
     * @see #charsSavedAsEntityRefs
     */
    public boolean saveCharsAsEntityRefs = false;


    /**
     * Specifies which characters of the document
     * should be saved as character entity references.
     * <p>
     * By default, set to <code>null</code>.
     *
     * @see #saveCharsAsEntityRefs
     */
    public CharRange[] charsSavedAsEntityRefs = null;

    
    /**
     * Whether to save or not <i>preferred prefixes</i>.
     * <p>
     * By default, set to <code>true</code>.
     *
     * @see #useDefaultNamespace
     */
    public boolean usePreferredPrefixes = true;

    
    /**
     * Whether to save or not a namespace as the <i>default namespace</i>.
     * <p>
     * By default, set to <code>true</code>.
     *
     * @see #usePreferredPrefixes
     */
    public boolean useDefaultNamespace = true;


    /**
     * Elements whose content is saved as <code>CDATA</code> sections.
     * <p>
     * By default, set to <code>null</code>.
     */
    public XPath[] cdataSectionElements = null;

    
    /**
     * Whether to favor interoperability.
     * <p>
     * By default, set to <code>true</code>.
     */
    public boolean favorInteroperability = true;

    
    /**
     * Whether to <i>indent</i> the saved document or not.
     * When positive, indent every nested element by <code>indent</code>
     * spaces.
     * When zero or negative no indentation is done.
     * <p>
     * By default, set to <code>2</code>.
     */
    public int indent = 2;
    
    /**
     * Maximum desired line length.
     * Note that this is a <em>soft</em> limit.
     * <p>
     * By default, set to <code>78</code>.
     */
    public int maxLineLength = 78;

    
    /**
     * Whether to add open lines when formatting the saved document.
     * <p>
     * By default, set to <code>true</code>.
     */
    public boolean addOpenLines = true;
}
