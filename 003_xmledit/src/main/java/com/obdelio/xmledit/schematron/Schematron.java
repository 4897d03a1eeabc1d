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
import com.obdelio.xmledit.xpath.DocumentManager;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * The Schematron class represents a Schematron schema, which can be used
 * to validate a document.
 */
public final class Schematron
    implements Constants
{
    private final PrefixEntry[] prefixEntries;
    private final KeySpec[] keySpecs;
    private final LetVariable[] letVariables;

    // maps String IDs -> Phase objects.
    // contains IDs for phases "#DEFAULT" and "#ALL".
    private final LinearHashtable phaseMap;

    private final URL schemaURL;

    /**
     * Passed to every ValidateExprContext created after it is set. Changing it does not affect
     * validations already running.
     */
    private DocumentManager documentManager;

    // Lazily created.
    private PreferredPrefix preferredPrefix = null;

    // -----------------------------------------------------------------------

    Schematron(PrefixEntry[] prefixEntries, KeySpec[] keySpecs,
               LetVariable[] letVariables, LinearHashtable phaseMap,
               URL schemaURL)
    {
        this.prefixEntries = prefixEntries;
        this.keySpecs = keySpecs;
        this.letVariables = letVariables;
        this.phaseMap = phaseMap;
        this.schemaURL = schemaURL;
    }

    // -----------------------------------------------------------------------
    // Schematron
    // -----------------------------------------------------------------------

    /**
     * Returns the URL of this Schematron schema.
     */
    public URL getURL()
    {
        return this.schemaURL;
    }

    /**
     * Sets the document manager used by the validation contexts created
     * by this schema.
     */
    public void setDocumentManager(DocumentManager docMgr)
    {
        this.documentManager = docMgr;
    }

    /**
     * Gets the document manager currently being used.
     *
     * @see #setDocumentManager(com.obdelio.xmledit.xpath.DocumentManager)
     */
    public DocumentManager getDocumentManager()
    {
        return this.documentManager;
    }

    /**
     * Returns the result of validating a document against a given phase of
     * this Schematron schema. If phaseId is null, the "#DEFAULT" phase is
     * used if there is one, otherwise the "#ALL" phase.<br>
     * <br>
     * Parameter variableNamesAndValues is an array of pairs:
     * variableName₁ variableValue₁, variableName₂ variableValue₂...
     * Each value is parsed as an expression and replaces the declared
     * global let variable having the same name. Names not matching a
     * declared variable are ignored.
     *
     * @throws EvalException if the phase is unknown, a value cannot be
     * parsed or an expression cannot be evaluated
     */
    public Diagnostic[] validate(Document doc, String phaseId,
                                 String[] variableNamesAndValues)
	throws EvalException
    {
        ValidateExprContext vctx =
            createValidateExprContext(doc, variableNamesAndValues);

        return doValidate(doc, phaseId, vctx);
    }

    /**
     * Evaluates expr on a given document and validates the document against
     * the phase whose ID is the result of evaluating expr.
     */
    public Diagnostic[] validate(Document doc, StringExpr expr,
				 String[] variableNamesAndValues)
	throws EvalException
    {
        ValidateExprContext vctx =
            createValidateExprContext(doc, variableNamesAndValues);
        // Unlike the other validate method, expr is evaluated with schemaURL as the default base
        // URL.
        vctx.defaultBaseURL = schemaURL;

	// The string result is used as the phase ID.
	String result = expr.eval(doc, vctx);
        return doValidate(doc, result, vctx);
    }

    private ValidateExprContext createValidateExprContext(Document doc,
                                                          String[] variableNamesAndValues)
	throws EvalException
    {
	ValidateExprContext vctx =
	    new ValidateExprContext(documentManager, keySpecs);

	// Without declared global variables, variableNamesAndValues is ignored entirely.
	if (letVariables.length > 0) {
            LetVariable[] variables = letVariables;

            if (variableNamesAndValues != null &&
                variableNamesAndValues.length > 0) {
		// Some global let variables are redefined.

                if (preferredPrefix == null) {
                    preferredPrefix = new PreferredPrefix(prefixEntries);
                }

                boolean namespaceAware =
                    DocumentTypeUtil.isNamespaceAware(doc);

                // A shallow copy, so overrides replace entries only for this validation and the
                // schema's own array is left unchanged.
                variables = letVariables.clone();

                // The array must have even length, or reading the last value fails. For example,
                // {"lang", "'fr'"} replaces lang with the parsed expression 'fr', so string values
                // need their own quotes.
                for (int i = 0; i < variableNamesAndValues.length; i += 2) {
                    String name = variableNamesAndValues[i];
                    String value = variableNamesAndValues[i + 1];

                    // Only the first declared variable with that name is replaced. If a name
                    // appears twice, the later pair wins.
                    for (int j = 0; j < variables.length; ++j) {
                        LetVariable v = variables[j];

                        if (v.name.equals(name)) {
                            VariantExpr expr = null;

                            try {
                                expr = ExprParser.parseVariantExpr(value,
                                                                   preferredPrefix,
                                                                   !namespaceAware);
                            } catch (ParseException e) {
                                throw new EvalException(Msg.msg("cannotParseVariableValue",
                                                                value, name, MiscUtil.reason(e)));
                            }

                            // The replacement keeps schemaURL as its URL, like a variable declared
                            // in the schema.
                            variables[j] = new LetVariable(name, expr,
                                                           value, schemaURL);
                            break;
                        }
                    }
                }
            }

	    // Global variables are evaluated against the document node and stay pushed for the whole
	    // validation.
	    vctx.pushVariables(variables, doc);
        }

	return vctx;
    }

    private Diagnostic[] doValidate(Document doc, String phaseId,
                                    ValidateExprContext vctx)
	throws EvalException
    {
	// Determine phase to be activated.

	if (phaseId == null) {
            // A null ID selects "#DEFAULT" when the schema declares one, and otherwise "#ALL".
            if (phaseMap.containsKey("#DEFAULT")) {
                phaseId = "#DEFAULT";
            } else {
                phaseId = "#ALL";
            }
        }

	Phase phase = (Phase) phaseMap.get(phaseId);

	// Both a null result from the expression and an unknown ID end up here when no phase is
	// mapped.
	if (phase == null) {
	    throw new EvalException(Msg.msg("unknownPhase", phaseId));
	}

	ArrayList diagnostics = new ArrayList();
	phase.validate(doc, vctx, diagnostics);

	// toArray allocates a correctly sized array, so the shared empty array is never filled.
	return (Diagnostic[]) diagnostics.toArray(NO_DIAGNOSTICS);
    }

    private static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

    /**
     * Gets the IDs of declared phases, excluding "#DEFAULT" and "#ALL".
     *
     * @return IDs sorted in increasing (string) order
     */
    public String[] getPhaseIds()
    {
        ArrayList ids = new ArrayList();

        for (Enumeration e = phaseMap.keys(); e.hasMoreElements(); ) {
            String id = (String) e.nextElement();

            // These two keys are aliases and are not declared IDs.
            if (!"#DEFAULT".equals(id) &&
                !"#ALL".equals(id)) {
                ids.add(id);
            }
        }

        String[] copy = (String[]) ids.toArray(StringUtil.EMPTY_LIST);

        if (copy.length > 1) {
            Arrays.sort(copy);
        }

        return copy;
    }

    /**
     * Gets the default phase id.
     * Returns null if no default phase id is found.
     */
    public String getDefaultPhaseId()
    {
        Phase defaultPhase = (Phase) phaseMap.get("#DEFAULT");

        if (defaultPhase == null) {
            return null;
        }

        // "#DEFAULT" maps to the same Phase object as the declared default, so the ID is read from
        // the Phase rather than from the key.
        for (Enumeration e = phaseMap.elements(); e.hasMoreElements(); ) {
            Phase phase = (Phase) e.nextElement();

            if (phase == defaultPhase) {
                return phase.id;
            }            
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // Write
    // -----------------------------------------------------------------------

    public void writeXML(Writer out)
        throws IOException
    {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        out.write("<sch:schema queryBinding=\"xslt\"");

        String defaultPhaseId = getDefaultPhaseId();

        if (defaultPhaseId != null) {
            out.write(" defaultPhase=");
            out.write(XMLUtil.quoteXML(defaultPhaseId));
        }

	out.write("\n  xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\"");
	out.write("\n  xmlns:xslt=\"http://www.w3.org/1999/XSL/Transform\"");

	out.write(">\n");

	if (prefixEntries.length > 0) {
	    for (int i = 0; i < prefixEntries.length; ++i) {
		writeNs(prefixEntries[i], out, 2);
	    }

	    out.write('\n');
	}

	if (keySpecs.length > 0) {
	    for (int i = 0; i < keySpecs.length; ++i) {
		keySpecs[i].writeXML(out, 2);
	    }

	    out.write('\n');
	}

	// Global variables.
	if (letVariables.length > 0) {
	    for (int i = 0; i < letVariables.length; ++i) {
		letVariables[i].writeXML(out, 2);
	    }

	    out.write('\n');
	}

        // Declared phases.
        String[] phaseIds = getPhaseIds();

        for (int i = 0; i < phaseIds.length; ++i) {
            Phase phase = (Phase) phaseMap.get(phaseIds[i]);
	    phase.writeXML(out, 2);

	    out.write('\n');
        }

	// All patterns, taken from phase "#ALL".
	Pattern[] patterns = ((Phase) phaseMap.get("#ALL")).patterns;

	for (int i = 0; i < patterns.length; ++i) {
	    if (i > 0) {
		out.write('\n');
	    }

	    patterns[i].writeXML(out, 2);
	}

	out.write("</sch:schema>\n");
    }

    private void writeNs(PrefixEntry entry, Writer out, int indent)
        throws IOException
    {
	KeySpec.writeIndent(out, indent);

	out.write("<sch:ns prefix=\"");
	out.write(entry.prefix);
	out.write("\" uri=");
	out.write(XMLUtil.quoteXML(entry.namespace.getURI()));
	out.write("/>\n");
    }
}
