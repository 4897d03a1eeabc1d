package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Compiled Schematron schema.
 */
public final class Schematron implements Constants {

    /**
     * writeXML reads the "#ALL" entry of phaseMap without a null check, and doValidate falls back
     * to it, so it is expected to be present.
     */
    Schematron(PrefixEntry[] prefixEntries, 
               KeySpec[] keySpecs, LetVariable[] letVariables, 
               LinearHashtable phaseMap) {

        this.prefixEntries = prefixEntries;
        this.keySpecs = keySpecs;
        this.letVariables = letVariables;
        this.phaseMap = phaseMap;
    }

    /**
     * Validates the specified document using the phase whose ID is
     * obtained by evaluating the specified XPath expression.
     *
     * <p>The specified XPath expression is evaluated with
     * <code>document</code> as its context node.
     *
     * @param document the document to validate.
     * @param expr the XPath expression giving the ID of the phase.
     * @param variableValues variable values. Array of name:value pairs where a
     * <code>name</code> is a variable name and a <code>value</code> the
     * corresponding value expressed as an XPath expression.
     * This array overrides existing <code>let</code> variables which have the
     * same name. Can be null or an array of length zero.
     * @return an array of {@link Diagnostic} instances corresponding to
     * failed assertions and triggered reports. Its length is zero
     * when there are no failed assertions nor triggered reports.
     * @exception EvalException if one of the <code>value</code> 
     * strings cannot be parsed as an XPath expression, if the phase is
     * unknown or if an error occurs during the validation.
     */
    public Diagnostic[] validate(Document document, 
                                 StringExpr expr, String[] variableValues)
        throws EvalException {
        
        // The context is built first so the phase expression can already use let variables and
        // key().
        ValidateExprContext context = createValidateExprContext(document,
                                                                variableValues);
        String phaseId = expr.eval(document, context);

        return doValidate(document, phaseId, context);
    }

    /**
     * Validates the specified document.
     *
     * @param document the document to validate.
     * @param phaseId the ID of the phase to use for the validation. Can be
     * null (the default phase is then used when one is defined, otherwise
     * "#ALL"; call function {@link #getPhaseIds getPhaseIds} to know 
     * the available phases). A non-null string can denote a known phase 
     * (as reported by function {@link #getPhaseIds getPhaseIds}), or one of
     * ("#ALL" "#DEFAULT") 
     * @param variableValues variable values. Array of name:value pairs where a
     * <code>name</code> is a variable name and a <code>value</code> the
     * corresponding value expressed as an XPath expression.
     * This array overrides existing <code>let</code> variables which have the
     * same name. Can be null or an array of length zero.
     * @return an array of {@link Diagnostic} instances corresponding to
     * failed assertions and triggered reports. Its length is zero
     * when there are no failed assertions nor triggered reports.
     * @exception EvalException if one of the <code>value</code> 
     * strings cannot be parsed as an XPath expression, if our parameter
     * phaseId references an unknown phase or some other validation error
     * occurs.
     */
    public Diagnostic[] validate(Document document,
                                 String phaseId, String[] variableValues)
        throws EvalException {
        
        ValidateExprContext context = createValidateExprContext(document,
                                                                variableValues);
        return doValidate(document, phaseId, context);
    }

    /**
     * Builds a fresh context per validation. Its keySpecs-based index therefore lives only as long
     * as that context.
     */
    private ValidateExprContext createValidateExprContext(Document document,
                                                          String[] variableValues)
        throws EvalException {

        ValidateExprContext context = new ValidateExprContext(keySpecs);
        
        // Without declared let variables, variableValues is ignored entirely; overrides can never
        // introduce new variables.
        if (letVariables.length > 0) {
            LetVariable[] variables = letVariables;

            if (variableValues != null && variableValues.length > 0) {
                // Built on first use from the schema's namespace declarations and kept for later
                // calls.
                if (preferredPrefix == null) {
                    // Lazy init
                    preferredPrefix = new PreferredPrefix(prefixEntries);
                }

                // How prefixes in override expressions are parsed depends on whether the document
                // is namespace aware.
                boolean notNamespaceAware = 
                    !DocumentTypeUtil.isNamespaceAware(document);

                // A shallow clone is enough, because entries are replaced, never modified, so the
                // schema's own array stays unchanged.
                variables = (LetVariable[]) letVariables.clone();                

                // variableValues holds name, value pairs and must have an even length. A trailing
                // name without a value indexes past the end.
                for (int i = 0; i < variableValues.length; i += 2) {
                    String vname = variableValues[i];
                    String vval = variableValues[i + 1];

                    // The first declared variable with that name is the one overridden. A later
                    // pair with the same name wins: ["a","1","a","2"] leaves a bound to 2.
                    int found = -1;
                    for (int j = 0; j < variables.length; ++j) {
                        if (variables[j].name.equals(vname)) {
                            found = j;
                            break;
                        }
                    }

                    // Values of undeclared variables are ignored.
                    if (found != -1) {
                        VariantExpr vexpr = null;
                        try {
                            vexpr = ExprParser.parseVariantExpr(vval,
                                                                preferredPrefix,
                                                                notNamespaceAware);
                        } catch (ParseException ex) {
                            throw new EvalException(
                                Msg.msg("cannotParseVariableValue",
                                        vval, vname, MiscUtil.reason(ex)));
                        }

                        // The override keeps the declared variable's position, so declaration
                        // order is preserved when pushing.
                        variables[found] = new LetVariable(vname, vexpr, vval);
                    }
                }
            }

            context.pushVariables(variables, document);
        }

        return context;
    }

    private Diagnostic[] doValidate(Document document,
                                    String phaseId, ValidateExprContext context)
        throws EvalException {

        // A null phaseId means the default phase when one exists, otherwise all patterns.
        if (phaseId == null) {
            if (phaseMap.containsKey("#DEFAULT")) {
                phaseId = "#DEFAULT";
            } else {
                phaseId = "#ALL";
            }
        }

        // "#DEFAULT" and "#ALL" are looked up as ordinary keys, so phaseMap holds entries under
        // those names.
        Phase phase = (Phase) phaseMap.get(phaseId);
        if (phase == null) {
            throw new EvalException(Msg.msg("unknownPhase", phaseId));
        }

        ArrayList list = new ArrayList();
        phase.validate(document, context, list);

        // Gives a zero-length array when nothing was reported. The shared empty array is safe to
        // reuse because it holds no elements.
        return (Diagnostic[]) list.toArray(NO_DIAGNOSTICS);
    }

    /**
     * Returns an array of the IDs of all phases defined in this schema.
     *
     * @return the IDs of all phases defined in this schema.
     */
    public String[] getPhaseIds() {
        // Only real phase IDs: the "#DEFAULT" and "#ALL" pseudo-IDs are left out. The result is
        // sorted, so writeXML output is stable.
        ArrayList list = new ArrayList();

        for (Enumeration e = phaseMap.keys(); e.hasMoreElements();) {
            String id = (String) e.nextElement();

            if (!"#DEFAULT".equals(id) && !"#ALL".equals(id)) {
                list.add(id);
            }
        }

        String[] ids = (String[]) list.toArray(StringUtil.EMPTY_LIST);
        if (ids.length > 1) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * Returns the ID of the default phase.
     *
     * @return the ID of the default phase; null if no default phase exists.
     */
    public String getDefaultPhaseId() {
        // "#DEFAULT" maps to the same Phase object as the real default phase. The id field of that
        // object is returned.
        Phase p = (Phase) phaseMap.get("#DEFAULT");
        if (p == null) {
            return null;
        }

        for (Enumeration e = phaseMap.elements(); e.hasMoreElements();) {
            Phase p2 = (Phase) e.nextElement();
            if (p2 == p) {
                return p2.id;
            }
        }

        // No luck.
        return null;
    }

    /**
     * Writes this compiled Schematron schema as XML to the given 
     * character stream.
     *
     * @param w the character stream. 
     * @exception IOException on I/O error.
     */
    public void writeXML(Writer w) throws IOException {
        // The declaration names UTF-8; the caller's Writer must encode accordingly.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        w.write("<sch:schema queryBinding=\"xslt\"");

        String defaultPhaseId = getDefaultPhaseId();
        if (defaultPhaseId != null) {
            w.write(" defaultPhase=");
            w.write(XMLUtil.quoteXML(defaultPhaseId));
        }

        // The xslt prefix is declared because KeySpec.writeXML writes xslt:key elements.
        w.write("\n" + 
                "  xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\"" + 
                "\n" + 
                "  xmlns:xslt=\"http://www.w3.org/1999/XSL/Transform\"");

        w.write(">\n");

        // Each section is followed by a blank line only when it is not empty.
        if (prefixEntries.length > 0) {
            for (int i = 0; i < prefixEntries.length; ++i) {
                writeNs(prefixEntries[i], w, 2);
            }
            w.write('\n');
        }

        if (keySpecs.length > 0) {
            for (int i = 0; i < keySpecs.length; ++i) {
                keySpecs[i].writeXML(w, 2);
            }
            w.write('\n');
        }

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(w, 2);
            }
            w.write('\n');
        }

        // Only named phases are written. The default is expressed through the defaultPhase
        // attribute instead of a "#DEFAULT" phase.
        String[] phaseIds = getPhaseIds();
        for (int i = 0; i < phaseIds.length; ++i) {
            Phase phase = (Phase) phaseMap.get(phaseIds[i]);
            phase.writeXML(w, 2);
            w.write('\n');
        }

        // Patterns are written once, taken from the "#ALL" phase. This fails if phaseMap has no
        // "#ALL" entry.
        Pattern[] patterns = ((Phase) phaseMap.get("#ALL")).patterns;
        Pattern p;
        
        for (int i = 0; i < patterns.length; ++i) {
            // Blank lines go between patterns, not after the last one.
            if (i > 0) {
                w.write('\n');
            }

            p = patterns[i];
            p.writeXML(w, 2);
        }

        w.write("</sch:schema>\n");
    }

    private void writeNs(PrefixEntry e, Writer w, int indent) 
        throws IOException {

        KeySpec.writeIndent(w, indent);
        
        w.write("<sch:ns prefix=\""); w.write(e.prefix);
        w.write("\" uri="); w.write(XMLUtil.quoteXML(e.namespace.getURI()));
        w.write("/>\n");
    }

    private final PrefixEntry[] prefixEntries;    
    private final KeySpec[] keySpecs;
    private final LetVariable[] letVariables;

    // {String phaseId : Phase compiledPhase}
    private final LinearHashtable phaseMap;
    

    /**
     * Created lazily by createValidateExprContext, only when override values are given.
     */
    private PreferredPrefix preferredPrefix = null;

    private static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];
}
