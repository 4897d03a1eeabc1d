/*
 * Serializes the general entity declarations of a parsed DTD back into declaration text, and wraps
 * such text as an in-memory external subset for the same parser library. The getGeneralEntities
 * output is the intended input of toOpenEntity, which treats null as an empty subset. Internal
 * entities keep their replacement text; external ones get system IDs resolved against their base
 * URL.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.OpenEntity;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

public final class DTDUtil
{
    /**
     * Returns the declarations of the general entities of dtd, or null if it has none. External
     * entities are given absolute system IDs.
     */
    public static String getGeneralEntities(DTD dtd)
    {
        StringBuffer buf = new StringBuffer();
        // The entity-kind code 0 is passed unchanged to entityNames and getEntity, so the names
        // and the entities they return come from the same table.
        for (Enumeration e = dtd.entityNames((byte) 0); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            Entity entity = dtd.getEntity((byte) 0, name);
            buf.append("<!ENTITY ").append(name);
            String text = entity.getReplacementText();
            // An entity with replacement text is written as an internal entity; any entity without
            // it is written as external.
            if (text != null) {
                buf.append(' ').append(quote(text));
            } else {
                String systemId = entity.getSystemId();
                try {
                    // The system ID is resolved against the entity's base URL; if that fails, the
                    // unresolved ID is written as it is.
                    systemId = new URL(entity.getBase(), systemId).toExternalForm();
                } catch (MalformedURLException ignored) {
                }
                buf.append(entity.getPublicId() == null ? " SYSTEM " :
                           " PUBLIC " + quoteLiteral(entity.getPublicId()) + " ");
                buf.append(quoteLiteral(systemId));
                if (entity.getNotationName() != null) {
                    buf.append(" NDATA ").append(entity.getNotationName());
                }
            }
            buf.append(">\n");
        }
        // Returns null rather than an empty string when no entity was written.
        return buf.length() == 0 ? null : buf.toString();
    }

    private static String quote(String s)
    {
        // A % in an entity value would start a parameter-entity reference, so it becomes a
        // character reference. Double quotes are used unless the text contains one; then single
        // quotes are used and apostrophes are escaped, e.g. say "it's" becomes 'say "it&#39;s"'.
        s = s.replace("%", "&#37;");
        return s.indexOf('"') < 0 ? '"' + s + '"' : "'" + s.replace("'", "&#39;") + "'";
    }

    private static String quoteLiteral(String s)
    {
        // No escaping happens here: the text is only wrapped in double quotes, or in single quotes
        // if it contains a double quote.
        return s.indexOf('"') < 0 ? '"' + s + '"' : "'" + s + "'";
    }

    /**
     * Returns declarations, as returned by getGeneralEntities, as an external DTD subset.
     */
    public static OpenEntity toOpenEntity(String entities)
    {
        // Null becomes an empty subset; the text is encoded as UTF-8 and exposed under the fixed
        // name "generalEntities".
        byte[] bytes = (entities == null ? "" : entities).getBytes(StandardCharsets.UTF_8);
        return new OpenEntity(new ByteArrayInputStream(bytes), "generalEntities", null);
    }
}
