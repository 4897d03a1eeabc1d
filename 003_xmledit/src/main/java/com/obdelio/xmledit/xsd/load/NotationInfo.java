/*
 * Reads an xsd:notation element into its name, public identifier and system identifier, and
 * converts them into a Notation component that carries this element's location. The name is placed
 * in the schema's target namespace.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xsd.validate.Notation;

final class NotationInfo extends Info
{
    /**
     * Named public_ because public is a Java keyword; both fields stay null when their attribute
     * is absent.
     */
    public String public_ = null;
    public String system = null;

    public NotationInfo(Info parent)
    {
        super(parent);
    }

    // <notation
    //   id = ID
    //   name = NCName
    //   public = token
    //   system = anyURI
    //   {any attributes with non-schema namespace ...}>
    //   Content: (annotation?)
    // </notation>
    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext,
                     SchemaErrors warningList, SchemaErrors errorList)
    {
        super.init(element, schemaInfo, loadContext, warningList, errorList);

        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace,
                                  null);

        public_ = element.getTokenAttribute(_PUBLIC, null);
        system = element.getAnyURIAttribute(_SYSTEM, null);
    }

    public Notation toNotation(LoadState loadState)
    {
        return new Notation(name, public_, system, getLocation());
    }
}
