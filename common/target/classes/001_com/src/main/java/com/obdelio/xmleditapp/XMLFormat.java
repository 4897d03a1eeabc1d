package com.obdelio.xmleditapp;

import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.structformat.ParameterUsageException;
import com.obdelio.structformat.StructuredFormat;
import com.obdelio.structformat.StructuredFormatException;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.modelimpl.XPDocumentLoader;
import com.obdelio.xmledit.modeltool.DocumentWriter;

import fr.bravitec.util.WorkInProgressObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads and saves XML documents. It accepts no parameters and declares no file name extensions.
 */
public class XMLFormat implements StructuredFormat
{
    private XPDocumentLoader docLoader = new XPDocumentLoader();

    private boolean indentIfDocType = false;
    private boolean indentIfNoDocType = false;
    private int indentation = 2;
    private int maxLineLength = 78;

    public void setGuessingElementContent(boolean guess)
    {
        docLoader.setGuessingElementContent(guess);
    }

    /**
     * Indentation applies only to documents of the kinds enabled here: with a document type,
     * without one, or both.
     */
    public void setIndentation(boolean ifDocType, boolean ifNoDocType,
        int indent, int maxLineLength)
    {
        indentIfDocType = ifDocType;
        indentIfNoDocType = ifNoDocType;
        indentation = indent;
        this.maxLineLength = maxLineLength;
    }

    // StructuredFormat.

    public String getMimeType()
    {
        return "text/xml";
    }

    public String[] getFileNameExtensions()
    {
        return null;
    }

    public String getDescription()
    {
        return "";
    }

    public String[][] getParameterUsage()
    {
        return null;
    }

    public void setParameters(String[] parameters)
        throws ParameterUsageException
    {
        // Always throws, whatever the array, since this format takes no parameters.
        throw new ParameterUsageException(
            "parameters not supported");
    }

    public String[] getParameters()
    {
        return null;
    }

    public void setWorkInProgressObserver(WorkInProgressObserver observer)
    {
        docLoader.setObserver(observer);
    }

    public WorkInProgressObserver getWorkInProgressObserver()
    {
        return docLoader.getObserver();
    }

    public void loadDocument(InputStream in, URL url, String javaEncoding,
        DocumentModel document)
        throws IOException, StructuredFormatException
    {
        try
        {
            // url must not be null; its external form is also passed as the entity's identifier.
            docLoader.load(new OpenEntity(in, url.toExternalForm(), url),
                document);
        }
        catch (NotWellFormedException x)
        {
            // The parser's location is carried over so the caller can report entity, line and
            // column.
            throw new StructuredFormatException(x.getEntityLocation(),
                x.getLineNumber(), x.getColumnNumber(), 
                x.getMessageWithoutLocation());
        }
    }
    
    public void saveDocument(DocumentModel document, OutputStream out, 
        URL url, String javaEncoding)
        throws IOException, StructuredFormatException
    {
        // Without an encoding, the document is written as UTF8.
        if (javaEncoding == null)
            javaEncoding = "UTF8";

        int indent;
        int maxLineLen;

        boolean hasDocType = (document.getDocumentType() != null);

        if ((indentIfDocType && hasDocType) ||
            (indentIfNoDocType && !hasDocType))
        {
            indent = indentation;
            maxLineLen = maxLineLength;
        }
        else
        {
            // -1 is passed for both settings when this document's kind is not enabled for
            // indentation.
            indent = -1;
            maxLineLen = -1;
        }

        // The observer is the one held by the loader, so one setWorkInProgressObserver call covers
        // both loading and saving.
        WorkInProgressObserver observer = docLoader.getObserver();

        if (observer != null)
            observer.workInProgress(this, true);
        
        // The finally block sends the end notification even when writing throws.
        try
        {
            DocumentWriter.writeDocument(document, out, javaEncoding,
                true, indent, maxLineLen);
        }
        finally
        {
            if (observer != null)
                observer.workInProgress(this, false);
        }
    }
}
