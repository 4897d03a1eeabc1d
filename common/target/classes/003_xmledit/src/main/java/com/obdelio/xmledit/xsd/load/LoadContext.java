package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Information used to avoid {@literal "dependency cycles"} during the loading
 * of an XML Schema along with the schemas it loads.
 */
final class LoadContext
{
    // KEYS: Namespace
    // VALUES: LinearHashtable containing (URL, SchemaInfo)'s.
    private IdentityHashMap importedSchemas = new IdentityHashMap();

    // Stack<URL>
    private Stack schemasBeingLoaded = new Stack();

    /**
     * A namespace may have several schema locations; registering the same URL again replaces its
     * SchemaInfo.
     */
    public void registerImportedSchema(Namespace namespace,
                                       URL schemaLocation,
                                       SchemaInfo schemaInfo)
    {
        LinearHashtable map =
            (LinearHashtable) importedSchemas.get(namespace);

        if (map == null) {
            map = new LinearHashtable();
            map.put(schemaLocation, schemaInfo);

            importedSchemas.put(namespace, map);
        } else {
            map.put(schemaLocation, schemaInfo);
        }
    }

    /**
     * Returns null when nothing was registered for this namespace.
     */
    public LinearHashtable getImportedSchemas(Namespace namespace)
    {
        // LinearHashtable<URL, SchemaInfo>
        return (LinearHashtable) importedSchemas.get(namespace);
    }

    /**
     * Must be paired with popSchemaBeingLoaded; InfoLoader.load pops in a finally block.
     */
    public void pushSchemaBeingLoaded(URL url)
    {
        schemasBeingLoaded.push(url);
    }

    public void popSchemaBeingLoaded()
    {
        schemasBeingLoaded.pop();
    }

    public boolean isSchemaBeingLoaded(URL schemaLocation)
    {
        // Searches the whole stack, not just the top, so any schema still being loaded counts as a
        // cycle.
        return schemasBeingLoaded.search(schemaLocation) != -1;
    }
}
