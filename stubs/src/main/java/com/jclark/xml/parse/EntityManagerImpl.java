// Stand-in for EntityManagerImpl of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EntityManagerImpl
{
    public static OpenEntity openFile(String name) throws IOException
    {
        File file = new File(name);
        return new OpenEntity(new FileInputStream(file), name,
                              file.getAbsoluteFile().toURI().toURL());
    }
}
