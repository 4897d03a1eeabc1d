package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Command-line program which validates XML documents against a RELAX NG
 * schema and which can also generate documentation for this schema.
 */
public final class Validate
{
    private boolean verbose;
    private long bench;

    /**
     * Entry point; all exit codes are set in run and its helpers.
     */
    public static void main(String[] args)
    {
        Validate creator = new Validate();
        creator.run(args);
    }

    /**
     * Arguments come in three groups: validation options before the schema path, documentation
     * options after it, then document paths. Exit status: 0 all valid, 1 usage, 2 schema
     * unreadable, 3 no schema produced, 4 documentation failed, 5 a document is invalid or
     * unreadable.
     */
    public void run(String[] args)
    {
        String schemaType = null;
        String rncCharset = null;
        int i = 0;

        while (i < args.length)
        {
            String arg = args[i];

            if ("-c".equals(arg))
            {
                schemaType = "application/x-rnc";
            }
            else if ("-e".equals(arg))
            {
                // An option taking a value must not be last, or args[++i] would run past the
                // array.
                if (i + 1 >= args.length)
                    usage();

                rncCharset = args[++i];
            }
            else if ("-v".equals(arg))
            {
                verbose = true;
            }
            else
            {
                // The first argument not starting with "-" ends the options, so a schema path
                // beginning with "-" is rejected as an unknown option.
                if (arg.startsWith("-"))
                    usage();

                break;
            }

            ++i;
        }

        // The schema path is required; document paths are not, so "schema -gendoc dir" only
        // generates documentation and exits with 0.
        if (i >= args.length)
            usage();

        File schemaFile = new File(args[i++]);
        if (! schemaFile.isFile())
            usage();

        // loadGrammar exits the process on any failure, so documentType is never null here.
        DocumentTypeImpl documentType = loadGrammar(schemaFile, schemaType, rncCharset);

        File docDir = null;
        String css = null;
        String htmlCharset = null;
        boolean annotated = false;

        while (i < args.length)
        {
            String arg = args[i];

            if ("-gendoc".equals(arg))
            {
                if (i + 1 >= args.length)
                    usage();

                docDir = new File(args[++i]);
                if (! docDir.isDirectory())
                    usage();
            }
            else if ("-css".equals(arg))
            {
                if (i + 1 >= args.length)
                    usage();

                css = args[++i];
            }
            else if ("-charset".equals(arg))
            {
                if (i + 1 >= args.length)
                    usage();

                htmlCharset = args[++i];
            }
            else if ("-xxe".equals(arg))
            {
                annotated = true;
            }
            else
            {
                if (arg.startsWith("-"))
                    usage();

                // i is left on the first document path.
                break;
            }

            ++i;
        }

        // Documentation is generated once, before any document is validated.
        if (docDir != null)
        {
            generateDocumentation(documentType, schemaFile,
                                  docDir, css, htmlCharset, annotated);
        }

        // One loader is reused for every document.
        DocumentLoader loader = createDocumentLoader();
        // Headers are printed only for two or more documents, e.g. 3 remaining arguments gives
        // true.
        boolean multiple = (args.length - i) > 1;
        int exitStatus = 0;

        while (i < args.length)
        {
            String arg = args[i++];

            File docFile = new File(arg);
            // A missing document aborts with status 1 even after earlier documents were checked.
            if (! docFile.isFile())
                usage();

            if (multiple)
            {
                System.out.println(docFile);

                // The underline is as long as the path argument, e.g. "a/b.xml" gets 7 dashes.
                for (int j = arg.length(); j > 0; --j)
                    System.out.print('-');

                System.out.println();
            }

            // Later documents are still validated after a failure; the status only records that
            // one failed.
            if (! validateDocument(docFile, loader, documentType, schemaFile))
                exitStatus = 5;
        }

        System.exit(exitStatus);
    }

    /**
     * Prints to stderr and exits with 1; never returns, so callers need no return after it.
     */
    private static void usage()
    {
        System.err.println(
            "usage: java com.obdelio.xmledit.rng.doctype.Validate\n" +
            "    ?validate_options? relax_ng_schema ?gen_doc_options?\n" +
            "    ?xml_doc...xml_doc?\n" +
            "\n" +
            "Validation options:\n" +
            "-c  Specifies that relax_ng_schema uses the compact syntax.\n" +
            "    Default: if file suffix is '.rnc' assume compact syntax\n" +
            "    otherwise assume XML syntax.\n" +
            "-e rnc_charset Specifies the character encoding\n" +
            "    of the schema using the compact syntax.\n" +
            "    Default: platform default encoding.\n" +
            "-v  Be verbose. Default: be quiet.\n" +
            "\n" +
            "Options of the documentation generator:\n" +
            "-gendoc doc_dir Generate documentation in directory doc_dir\n" +
            "    Default: do not generate documentation.\n" +
            "-css CSS_URL Specifies which CSS style sheet to use in\n" +
            "    the generated HTML.\n" +
            "    Default: no CSS.\n" +
            "-charset html_charset Specifies the character encoding of\n" +
            "    the generated HTML.\n" +
            "    Default: platform default encoding.\n" +
            "-xxe Add annotations which are useful when the RELAX NG\n" +
            "    schema is used by ObdeLio XML Editor.\n" +
            "    Default: don't annotate.");

        System.exit(1);
    }

    /**
     * Must be paired with endVerbose; bench holds a single start time, so calls cannot nest.
     */
    private void beginVerbose(String msg)
    {
        if (verbose)
        {
            bench = System.currentTimeMillis();

            System.out.print(msg);
            System.out.print("...");
            System.out.flush();
        }
    }

    private void endVerbose()
    {
        if (verbose)
        {
            System.out.print(System.currentTimeMillis() - bench);
            System.out.println("ms.");
        }
    }

    private DocumentTypeImpl loadGrammar(File schemaFile,
                                         String schemaType,
                                         String rncCharset)
    {
        beginVerbose("Loading RELAX NG schema '" + schemaFile + "'");

        DocumentTypeImpl documentType = null;

        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();

        try
        {
            documentType = (DocumentTypeImpl)
                loader.loadDocumentType(FileUtil.fileToURL(schemaFile),
                                        schemaType, rncCharset);
        }
        catch (IOException e)
        {
            System.err.println("cannot load RELAX NG schema '" +
                               schemaFile + "': " + MiscUtil.reason(e));
            System.exit(2);
        }

        endVerbose();

        DocumentTypeError[] documentTypeErrors = loader.getDocumentTypeErrors();
        // Warnings are reported only when there are no errors.
        if (documentTypeErrors.length > 0)
        {
            System.err.println("RELAX NG schema '" + schemaFile + "' has " + "errors:");
            printDocumentTypeErrors(documentTypeErrors, 'E');
        }
        else
        {
            DocumentTypeError[] documentTypeWarnings = loader.getDocumentTypeWarnings();

            if (documentTypeWarnings.length > 0)
            {
                System.err.println("RELAX NG schema '" + schemaFile + "' has " + "warnings:");
                printDocumentTypeErrors(documentTypeWarnings, 'W');
            }
        }

        // Errors alone do not stop the program; status 3 is used only when no document type was
        // produced.
        if (documentType == null)
            System.exit(3);

        return documentType;
    }

    /**
     * One line per entry, "location:severity:line:column: message"; line or column is left empty
     * when not positive so the field count stays fixed.
     */
    private static void printDocumentTypeErrors(DocumentTypeError[] errors,
                                                char severity)
    {
        for (int i = 0; i < errors.length; ++i)
        {
            DocumentTypeError e = errors[i];

            System.err.print(e.getErrorLocation());
            System.err.print(':');
            System.err.print(severity);
            System.err.print(':');

            if (e.getErrorLineNumber() > 0)
                System.err.print(e.getErrorLineNumber());

            System.err.print(':');

            if (e.getErrorColumnNumber() > 0)
                System.err.print(e.getErrorColumnNumber());

            System.err.print(": ");
            System.err.println(e.getErrorMessage());
        }
    }

    private void generateDocumentation(DocumentTypeImpl documentType,
                                       File schemaFile, File docDir,
                                       String css, String htmlCharset,
                                       boolean annotated)
    {
        beginVerbose("Generating documentation for '" + schemaFile +
                     "' in '" + docDir + "'");

        DocumentationGenerator generator = new DocumentationGenerator();
        generator.setCSS(css);
        generator.setCharset(htmlCharset);
        generator.setAnnotated(annotated);
        generator.initDocumentType(documentType);

        try
        {
            generator.generateAll(docDir);
        }
        catch (IOException e)
        {
            System.err.println("cannot generate documentation for " +
                               "RELAX NG schema '" + schemaFile + "':" +
                               MiscUtil.reason(e));
            System.exit(4);
        }

        endVerbose();
    }

    private static DocumentLoader createDocumentLoader()
    {
        DocumentLoader loader = new DocumentLoader();

        loader.setNamespaceMode(1);
        loader.setAddedProperties(19);

        return loader;
    }

    private boolean validateDocument(File docFile, DocumentLoader loader,
                                     DocumentTypeImpl documentType, File schemaFile)
    {
        beginVerbose("Loading document '" + docFile + "'");

        Document document = null;

        try
        {
            document = loader.load(docFile);
        }
        catch (IOException e)
        {
            System.err.println("cannot load document '" + docFile +
                               "': " + MiscUtil.reason(e));
            // Load failure returns before endVerbose and before validation; the caller then sets
            // status 5.
            return false;
        }

        endVerbose();
        beginVerbose("Validating '" + docFile + "' against '" + schemaFile + "'");

        Diagnostic[] diagnostics = documentType.checkDocument(document);

        endVerbose();

        if (diagnostics.length > 0)
        {
            printDiagnostics(diagnostics);
            return false;
        }

        return true;
    }

    /**
     * Same format as schema errors with severity E. Location is empty when the element has none;
     * line and column are empty without a LINE_COLUMN property, read as int[] {line, column}.
     */
    private static void printDiagnostics(Diagnostic[] diagnostics)
    {
        for (int i = 0; i < diagnostics.length; ++i)
        {
            Diagnostic diagnostic = diagnostics[i];

            Element diagnosedElement = diagnostic.getDiagnosedElement();
            URL location = diagnosedElement.getLocation();
            int[] property = (int[]) diagnosedElement.getProperty("LINE_COLUMN");

            String locationText = location == null ? "" : location.toString();
            String column = "";
            String line = "";

            if (property != null)
            {
                line = Integer.toString(property[0]);
                column = Integer.toString(property[1]);
            }

            System.err.print(locationText);
            System.err.print(":E:");
            System.err.print(line);
            System.err.print(':');
            System.err.print(column);
            System.err.print(": ");
            System.err.println(diagnostic.getDiagnosticMessage());
        }
    }
}
