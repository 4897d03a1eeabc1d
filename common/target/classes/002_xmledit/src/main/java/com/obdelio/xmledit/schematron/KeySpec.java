package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;

/**
 * One key declaration, used to build the index behind key(). The source strings are kept only so
 * writeXML can reproduce the declaration.
 */
final class KeySpec {
    public KeySpec(Name keyName, com.obdelio.xmledit.xpath.Pattern matchPattern,
                   String matchString, 
                   VariantExpr useExpr, String useString) {
        this.keyName = keyName;
        this.matchPattern = matchPattern;
        this.matchString = matchString;
        this.useExpr = useExpr;
        this.useString = useString;
    }
    
    public void writeXML(Writer w, int indent) throws IOException {
        writeIndent(w, indent);
        w.write("<xslt:key name=");
        
        Namespace namespace = keyName.getNamespace();
        // A name in no namespace is written as is. Any other name gets a fixed prefix bound on the
        // same element, so it resolves without relying on declarations elsewhere.
        if (namespace == Namespace.NONE) {
            w.write('"'); w.write(keyName.getLocalPart()); w.write('"');
        } else {
            w.write("\"__keyns__:");
            w.write(keyName.getLocalPart());
            w.write("\" xmlns:__keyns__=");
            w.write(XMLUtil.quoteXML(namespace.getURI()));
        }
        
        w.write(" match="); w.write(XMLUtil.quoteXML(matchString));
        w.write(" use="); w.write(XMLUtil.quoteXML(useString));
        w.write("/>\n");
    }
    
    /**
     * Writes indent spaces; zero or a negative indent writes nothing.
     */
    static void writeIndent(Writer w, int indent) throws IOException {
        while (indent > 0) {
            w.write(' ');
            --indent;
        }
    }
    
    public final Name keyName;
    public final com.obdelio.xmledit.xpath.Pattern matchPattern;
    public final String matchString;
    public final VariantExpr useExpr;
    public final String useString;
};
