package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeLoader;
import com.obdelio.xmledit.rng.doctype.DocumentTypeLoaderImpl;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xpath.DocumentManager;
import com.obdelio.xmledit.xpath.EvalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

/**
 * Test program: validate specified documents against specified
 * schematron. Optionally also validate the schematron itself against
 * "iso-schematron.rnc" and "iso-schematron.sch".
 */
public final class Validate
{
    /**
     * Entry point: all work, including the process exit code, is done by run().
     */
    public static void main(String args[])
    {
        new Validate().run(args);
    }

    /**
     * bench holds the start time of the current verbose step. One field serves every step, so
     * beginVerbose and endVerbose calls must alternate without nesting.
     */
    private boolean verbose;
    private long bench;

    public Validate()
    {
    }

    /**
     * Arguments are read in three groups, in this order: flags before the schema, then -write,
     * -var and -phase after it, then the documents. Exit codes are 1 for bad usage, 2 for a schema
     * that is not ISO-valid, 3 for a schema that cannot be loaded, 4 for a schema that cannot be
     * written, 5 when at least one document failed, and 0 otherwise.
     */
    public void run(String args[])
    {
        // usage() never returns: it exits with status 1, so every check that calls it ends the
        // run.
        if (args.length == 0) usage();

        int i = 0;
        boolean iso = false;
        boolean nons = false;

        // Stops at the first argument not starting with '-'; i then indexes the schema path.
        for (i = 0; i < args.length; ++i) {
            String a = args[i];

            if ("-iso".equals(a)) {
                iso = true;
            } else if ("-nons".equals(a)) {
                nons = true;
            } else if ("-v".equals(a)) {
                verbose = true;
            } else if (a.startsWith("-")) {
                usage();
            } else {
                break;
            }
        }

        File schema = null;

        // The schema path must follow the flags and name an existing file; the assignment also
        // advances i past it.
        if (i >= args.length ||
            !(schema = new File(args[i++])).isFile()) {
                usage();
        }

        // The ISO check runs before loading, so a schema that fails it is never loaded or written.
        if (iso && !checkISOSchema(schema)) {
            System.exit(2);
        }

        Schematron sch = loadSchema(schema, nons);
        if (sch == null) {
            System.exit(3);
        }

        File out = null;
        String phase = null;
        ArrayList vars = new ArrayList();

        for (; i < args.length; ++i) {
            String a = args[i];

            if ("-write".equals(a)) {
                if ((i+1) >= args.length) usage();
                out = new File(args[++i]);
            } else if ("-var".equals(a)) {
                // -var takes two arguments, so both i+1 and i+2 must be within bounds.
                if ((i+2) >= args.length) usage();
                // Names and values are stored flat and alternating, e.g. "-var x 1 -var y 2" gives
                // {x, 1, y, 2}.
                vars.add(args[++i]);
                vars.add(args[++i]);
            } else if ("-phase".equals(a)) {
                if ((i+1) >= args.length) usage();
                phase = args[++i];
            } else if (a.startsWith("-")) {
                usage();
            } else {
                break;
            }
        }

        // Stays null, not an empty array, when no -var option is given.
        String overrideLttVariables[] = null;

        if (vars.size() > 0) {
            overrideLttVariables = new String[vars.size()];
            vars.toArray(overrideLttVariables);
        }

        // The schema is written before any document is validated, so the copy exists even if
        // validation later fails.
        if (out != null && !writeSchema(sch, out)) {
            System.exit(4);
        }

        DocumentLoader loader = createDocumentLoader(2);

        // Headers are printed only when at least two document arguments remain.
        boolean moreThanOne = (args.length - i) > 1;
        int exitCode = 0;
	
        for (; i < args.length; ++i) {
            String a = args[i];

            File doc = new File(a);
            if (!doc.isFile()) usage();
            
            if (moreThanOne) {
                System.out.println(doc);
                // Underlines the header with one dash per character of the path as typed, e.g.
                // "a.xml" gets five dashes.
                for (int k = a.length(); k > 0; --k) {
                    System.out.print('-');
                }
                System.out.println();
            }

            // A failure does not stop the loop: every document is validated, and exit code 5
            // reports that one or more failed.
            if (!validateDocument(doc, loader, sch, schema, phase, overrideLttVariables)) {
                exitCode = 5;
            }
        }

	// With no document arguments, the run ends with status 0 after loading, and possibly writing,
	// the schema.
	System.exit(exitCode);
    }

    private static void usage()
    {
        System.err.println(
"usage: java com.obdelio.xmledit.schematron.Validate ?-v? ?-iso? ?-nons? schema\n"+
"    ?-write out_schema?\n"+
"    ?-phase phase_id? ?-var name value...-var name value?\n"+
"    ?xml_doc...xml_doc?\n"+
"\n"+
"Validate specified XML document against specified schematron.\n"+
"Optionally validate the schematron itself.\n"+
"Unless the -iso option is used, the schematron may be embedded\n"+
"in another type of XML document (e.g. a DocBook 5 RELAX NG\n"+
"grammar not using the compact syntax).\n"+
"\n"+
"Options:\n"+
"-v  Turns verbosity on.\n"+
"-iso Fully validate <schema> as being an ISO Schematron schema.\n"+
"    Default: do not validate <schema>. Just load it.\n"+
"    Note that the Schematron loader is very lenient and accepts\n"+
"    ISO Schematron as well as Schematron 1.5 schemas.\n"+
"-nons When loading the schema, accept unknown namespace prefixes.\n"+
"    That is, interpret foo:bar as being {}foo:bar and not\n"+
"    as being {unknown_namespace}bar.\n"+
"    This may be needed for documents conforming to a DTD because\n"+
"    in such case, the document is not namespace aware.\n"+
"    Default: report an error for unknown namespace prefixes.\n"+
"-write out_schema Write loaded <schema> to specified file.\n"+
"    The written schema is in all cases an ISO Schematron schema\n"+
"    using the minimal syntax.\n"+
"-phase phase_id Specifies the ID of the phase which is to be used\n"+
"    for validation. May also be #ALL or #DEFAULT.\n"+
"    Default: #DEFAULT, if any, #ALL otherwise.\n"+
"-var name value Specify overrides for some of the let variables\n"+
"    defined in the schematron.\n"+
"    Note that <value> must be a valid XPath expression and not\n"+
"    a plain string.");

        System.exit(1);
    }

    private void beginVerbose(String message)
    {
        if (verbose) {
            bench = System.currentTimeMillis();
            System.out.print(message);
            System.out.print("...");
            System.out.flush();
        }
    }

    private void endVerbose()
    {
        if (verbose) {
            System.out.print(System.currentTimeMillis()-bench);
            System.out.println("ms.");
        }
    }

    /**
     * Checks the schema in two stages, the RELAX NG grammar first and then the Schematron rules.
     * The first failing stage ends the check with false. Both grammar files are resources packaged
     * next to this class.
     */
    private boolean checkISOSchema(File doc)
    {
        DocumentLoader loader = createDocumentLoader(1);

        Document isoDoc = null;
        try {
            isoDoc = loader.load(doc);
        } catch (IOException e) {
            System.err.println("cannot load schema '"+doc+"': "+
                               MiscUtil.reason(e));
            return false;
        }

        URL isoRNC =
            (validateClass == null ?
             (validateClass = classForName("com.obdelio.xmledit.schematron.Validate")) :
             validateClass).getResource("iso-schematron.rnc");
        if (isoRNC == null) {
            System.err.println("internal error: don't find 'iso-schematron.rnc'");
            return false;
        }

        DocumentTypeLoader dtLoader = new DocumentTypeLoaderImpl();
        DocumentType rncType = null;
        try {
            // The compact-syntax grammar is read as US-ASCII.
            rncType = dtLoader.loadDocumentType(
                isoRNC, "application/x-rnc", "US-ASCII");
        } catch (IOException e) {
            System.err.println("internal error: cannot load 'iso-schematron.rnc': "+
                               MiscUtil.reason(e));
            return false;
        }

        // A null type means the grammar failed to load; the loader's collected errors explain why.
        if (rncType == null) {
            System.err.println("internal error: invalid 'iso-schematron.rnc'");
            printDocumentTypeErrors(dtLoader.getDocumentTypeErrors());
            return false;
        }

        beginVerbose("Validating schema '"+doc+"' against 'iso-schematron.rnc'");

        Diagnostic errors[] = rncType.checkDocument(isoDoc);

        if (errors.length > 0) {
            System.err.println("invalid ISO schema '"+doc+"'");
            printDiagnostics(errors);
            return false;
        }

        endVerbose();

        URL isoSch =
            (validateClass == null ?
             (validateClass = classForName("com.obdelio.xmledit.schematron.Validate")) :
             validateClass).getResource("iso-schematron.sch");
        if (isoSch == null) {
            System.err.println("internal error: don't find 'iso-schematron.sch'");
            return false;
        }

        SchematronLoader schLoader = new SchematronLoader();
        // Loaded with nons false, so unknown namespace prefixes are reported as errors.
        Schematron isoSchematron = schLoader.load(isoSch, false);
        if (isoSchematron == null) {
            System.err.println("internal error: invalid 'iso-schematron.sch'");
            printSchematronErrors(schLoader.getErrors());
            return false;
        }

        beginVerbose("Validating schema '"+doc+"' against 'iso-schematron.sch'");

        try {
            // No phase and no variable overrides, so the default phase selection applies: #DEFAULT
            // if any, #ALL otherwise.
            errors = isoSchematron.validate(isoDoc, (String) null, null);
        } catch (EvalException e) {
            System.err.println("internal error: an XPath evaluation error occurred in schema 'iso-schematron.sch' while validating '"+doc+"': "+
                               MiscUtil.reason(e));
            return false;
        }

        endVerbose();

        if (errors.length > 0) {
            System.err.println("invalid ISO schema '"+doc+"'");
            printDiagnostics(errors);
            return false;
        }

        return true;
    }

    /**
     * The schema check and the documents use loaders with the same added-properties setting; only
     * the namespace mode differs.
     */
    private static DocumentLoader createDocumentLoader(int namespaceMode)
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(namespaceMode);
        loader.setAddedProperties(19);
        return loader;
    }

    /**
     * Prints one line per error as location:E:line:column: message. A line or column of zero or
     * less is left empty, e.g. "a.rnc:E::12: msg".
     */
    private static void printDocumentTypeErrors(DocumentTypeError errors[])
    {
        for (int i = 0; i < errors.length; ++i) {
            DocumentTypeError e = errors[i];

            System.err.print(e.getErrorLocation());
            System.err.print(":E:");
            if (e.getErrorLineNumber() > 0) {
                System.err.print(e.getErrorLineNumber());
            }
            System.err.print(':');
            if (e.getErrorColumnNumber() > 0) {
                System.err.print(e.getErrorColumnNumber());
            }
            System.err.print(": ");
            System.err.println(e.getErrorMessage());
        }
    }

    private static void printSchematronErrors(SchematronError errors[])
    {
        for (int i = 0; i < errors.length; ++i) {
            SchematronError e = errors[i];

            System.err.print(e.location);
            System.err.print(":E:");
            if (e.lineNumber > 0) {
                System.err.print(e.lineNumber);
            }
            System.err.print(':');
            if (e.columnNumber > 0) {
                System.err.print(e.columnNumber);
            }
            System.err.print(": ");
            System.err.println(e.message);
        }
    }

    /**
     * Positions come from the diagnosed element's LINE_COLUMN property. When that property is
     * absent, both fields print empty, and a null location prints an empty file name.
     */
    private static void printDiagnostics(Diagnostic errors[])
    {
        for (int i = 0; i < errors.length; ++i) {
            Diagnostic error = errors[i];

            Element diagnosedElement = error.getDiagnosedElement();
            URL location = diagnosedElement.getLocation();
            int lc[] = (int[]) diagnosedElement.getProperty(
                "LINE_COLUMN");

            String file, line, col;

            file = location == null ? "" : location.toString();
            if (lc == null) {
                line = col = "";
            } else {
                col = Integer.toString(lc[0]);
                line = Integer.toString(lc[1]);
            }

            System.err.print(file);
            System.err.print(":E:");
            System.err.print(col);
            System.err.print(':');
            System.err.print(line);
            System.err.print(": ");
            System.err.println(error.getDiagnosticMessage());
        }
    }

    /**
     * Reports a write failure itself and returns false; endVerbose runs either way.
     */
    private boolean writeSchema(Schematron sch, File out)
    {
        beginVerbose("Writing schema to '"+out+"'");

        boolean ok = true;

        try {
            doWriteSchema(sch, out);
        } catch (IOException e) {
            ok = false;
            System.err.println("cannot write schema to '"+out+"': "+
                               MiscUtil.reason(e));
        }

        endVerbose();
        return ok;
    }

    private static void doWriteSchema(Schematron sch, File out) throws IOException
    {
        // Closing in finally releases the file even when writeXML throws.
        OutputStreamWriter writer = new OutputStreamWriter(
            new FileOutputStream(out), "UTF-8");

        try {
            sch.writeXML(writer);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Returns null after printing the loader's errors when the schema cannot be loaded.
     */
    private Schematron loadSchema(File doc, boolean nons)
    {
        beginVerbose("Loading schema '"+doc+"'");

        SchematronLoader loader = new SchematronLoader();
        Schematron sch = loader.load(doc, nons);

        endVerbose();

        if (sch == null) {
            printSchematronErrors(loader.getErrors());
        } else {
            DocumentManager dm = null;

            // SimpleDocumentCache is optional: load it by reflection
            // and do without it when it is unavailable.
            try {
                dm = (DocumentManager) Class.forName(
                    "com.obdelio.xmledit.edit.SimpleDocumentCache").newInstance();
            } catch (Exception ex) {
            }

            if (dm != null) {
                sch.setDocumentManager(dm);
            }
        }

        return sch;
    }

    /**
     * Returns false on a load failure, an unknown phase, an XPath error or any diagnostic, and
     * prints a message for each case.
     */
    private boolean validateDocument(File doc, DocumentLoader loader,
        Schematron sch, File schema, String phaseId, String overrideLttVariables[])
    {
        beginVerbose("Loading document '"+doc+"'");

        Document document = null;
        try {
            document = loader.load(doc);
        } catch (IOException e) {
            System.err.println("cannot load document '"+doc+"': "+
                               MiscUtil.reason(e));
            return false;
        }

        endVerbose();

        // Null and #ALL need no check. A named phase is checked here so that a wrong ID gives a
        // message listing the defined phases, e.g. "Defined phases are: basic, full (#DEFAULT)."
        if (phaseId != null && !"#ALL".equals(phaseId)) {
            if ("#DEFAULT".equals(phaseId)) {
                // #DEFAULT is accepted only when the schema declares a default phase.
                if (sch.getDefaultPhaseId() == null) {
                    System.err.println("'"+schema+"' has no default phase.");
                    return false;
                }
            } else {
                String phaseIds[] = sch.getPhaseIds();

                if (!StringUtil.contains(phaseIds, phaseId)) {
                    System.err.println("'"+schema+"' has no '"+phaseId+"' phase.");

                    if (phaseIds.length > 0) {
                        String defaultId = sch.getDefaultPhaseId();

                        StringBuffer buf = new StringBuffer();
                        for (int i = 0; i < phaseIds.length; ++i) {
                            if (i > 0) buf.append(", ");
                            buf.append(phaseIds[i]);
                            if (phaseIds[i].equals(defaultId)) {
                                buf.append(" (#DEFAULT)");
                            }
                        }

                        System.err.println("Defined phases are: "+buf.toString()+".");
                    }

                    return false;
                }
            }
        }

        beginVerbose("Validating document '"+doc+"' against '"+schema+"'");

        Diagnostic errors[] = null;

        try {
            errors = sch.validate(document, phaseId, overrideLttVariables);
        } catch (EvalException e) {
            System.err.println("an XPath evaluation error occurred in schema '"+schema+
                               "' while validating '"+doc+"': "+
                               MiscUtil.reason(e));
            return false;
        }

        endVerbose();

        if (errors.length == 0) {
            return true;

        } else {
            printDiagnostics(errors);
            return false;
        }
    }

    /**
     * Set on the first resource lookup and reused afterwards.
     */
    static Class validateClass;

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            //Never happens.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
