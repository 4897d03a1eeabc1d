package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.PermanentNodeSetVariant;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;

/**
 * A let variable: name, compiled value expression and its source text, the latter kept for
 * writeXML.
 */
final class LetVariable {
    public LetVariable(String name, VariantExpr valueExpr, String valueString) {
        this.name = name;
        this.valueExpr = valueExpr;
        this.valueString = valueString;        
    }
    
    public Variant getValue(XNode contextNode, ExprContext context)
        throws EvalException {
        
        Variant v = valueExpr.eval(contextNode, context);
        // A node-set result is otherwise a single-pass iterator read with next(). Wrapping it lets
        // the variable be read more than once.
        if (v.isNodeSet()) {
            v = new PermanentNodeSetVariant(v.convertToNodeSet());
        }
        
        return v;
    }

    public void writeXML(Writer w, int indent) throws IOException {
        KeySpec.writeIndent(w, indent);
        w.write("<sch:let name=\""); w.write(name);
        w.write("\" value="); w.write(XMLUtil.quoteXML(valueString));
        w.write("/>\n");        
    }
        
    public final String name;
    public final VariantExpr valueExpr;
    public final String valueString;
}
