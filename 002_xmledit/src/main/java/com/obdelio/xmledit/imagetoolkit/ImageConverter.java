package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * Converts an image file from one format to another.
 */
public interface ImageConverter
{
    /**
     * @param options pairs of option names and values, the value "" meaning none
     * @param console shows the messages of the conversion; may be null
     */
    void convertImage(File inFile, File outFile, String[] options, Console console)
        throws Exception;
}
