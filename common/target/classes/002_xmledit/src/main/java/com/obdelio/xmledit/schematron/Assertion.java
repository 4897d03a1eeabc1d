package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.BooleanExpr;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;

import java.io.IOException;
import java.io.Writer;

/**
 * One assert (isNegative false) or report (isNegative true) rule. check() returns true when the
 * node conforms, so a triggered report and a failed assert both give false.
 */
final class Assertion {
    public final BooleanExpr testExpr;
    public final String testString;
    public final boolean isNegative;
    public final Message message;
    
    public Assertion(BooleanExpr testExpr, String testString, 
                     boolean isNegative, Message message) {
        this.testExpr = testExpr;
        this.testString = testString;
        this.isNegative = isNegative;
        
        // A null or empty message is replaced by a default text built from testString, so message
        // is never null and always has at least one part.
        if (message == null || message.parts.length == 0) {
            String text;
            if (isNegative) {
                // testExpr SHOULD be false
                text = Msg.msg("reportSucceeded", testString);
            } else {
                // testExpr SHOULD be true
                text = Msg.msg("assertFailed", testString);
            }
            
            message = new Message(new Message.Part[] {
                                      new Message.Text(text)
                                  });
        }
        
        this.message = message;
    }
    
    public boolean check(XNode node, ExprContext context)
        throws EvalException {
        
        boolean b = testExpr.eval(node, context);
        // A report's test being true signals a problem, so its result is inverted.
        if (isNegative) {
            b = !b;
        }

        return b;
    }
    
    public void writeXML(Writer w, int indent) throws IOException {
        // The tag name is what keeps assert and report apart when the schema is written back.
        String tag = isNegative ? "report" : "assert";

        KeySpec.writeIndent(w, indent);

        w.write("<sch:"); w.write(tag); w.write(" test=");
        w.write(XMLUtil.quoteXML(testString));
        w.write(">\n");
        
        KeySpec.writeIndent(w, indent + 2);
        message.writeXML(w);
        w.write('\n');

        KeySpec.writeIndent(w, indent);        
        w.write("</sch:"); w.write(tag); w.write(">\n");
    }
}
