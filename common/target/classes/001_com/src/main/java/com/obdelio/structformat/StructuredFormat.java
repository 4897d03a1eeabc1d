package com.obdelio.structformat;

import com.obdelio.xmledit.model.DocumentModel;

import fr.bravitec.util.WorkInProgressObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A generic representation of a structured format capable of
 * loading documents from and saving documents to streams.
 **/
public interface StructuredFormat {
    /**
     * Return the mime type of this format.
     **/
    public String getMimeType();

    /**
     * Return the file name extensions used by this format.
     **/
    public String[] getFileNameExtensions();

    /**
     * Return a short description of this format.
     **/
    public String getDescription();

    /**
     * Return the usage syntax of parameters allowed by this format.
     **/
    public String[][] getParameterUsage();

    /**
     * Set the parameters of this format. They must conform to the
     * usage described by getParameterUsage.
     **/
    public void setParameters(String[] parameters)
	throws ParameterUsageException;

    /**
     * Return the current parameters of this format.
     **/
    public String[] getParameters();

    /**
     * Set the work in progress observer.
     **/
    public void setWorkInProgressObserver(WorkInProgressObserver observer);

    /**
     * Return the work in progress observer.
     **/
    public WorkInProgressObserver getWorkInProgressObserver();

    /**
     * Load the specified stream into a document model.
     **/
    public void loadDocument(InputStream in, URL url, String encoding,
	DocumentModel doc)
	throws IOException, StructuredFormatException;

    /**
     * Save the specified document model into the specified stream.
     **/
    public void saveDocument(DocumentModel doc,
	OutputStream out, URL url, String encoding)
	throws IOException, StructuredFormatException;
}
