package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Abstract superclass for documentation generators.
 */
public abstract class DocumentationGeneratorBase
   implements NamespaceToPrefixes
{
   /**
    * These names are both the saved file names and the link targets used in the navigation bars.
    */
   public static final String INDEX_PAGE_NAME = "index.html";
   public static final String NAMESPACES_PAGE_NAME = "namespaces.html";

   // Navigation bar.
   public static final byte TOP_NAVIGATION_BAR = 1;
   /**
    * Bit flags tested with &. BOTH_NAVIGATION_BARS is 1 | 2 = 3.
    */
   public static final byte BOTTOM_NAVIGATION_BAR = 1 << 1;
   public static final byte BOTH_NAVIGATION_BARS =
      TOP_NAVIGATION_BAR | BOTTOM_NAVIGATION_BAR;

   /**
    * Output of the generateXXXPage methods: the HTML text, the page file name and its title.
    */
   public static final class PageInfo
   {
      public String html;
      public String name;
      public String title;
   }

   // Documentation parameters
   //-------------------------

   protected String css;
   protected boolean addContentMeta;
   protected String charset;
   /**
    * When non-null, this always takes precedence over preferredPrefix.
    */
   protected PreferredPrefix userPreferredPrefix;

   // Used when no preferred prefixes have been specified by the user.
   protected PreferredPrefix preferredPrefix;

   protected byte navigationBars;

   // Messages
   //---------

   protected static final String indexPageTitle =
      Msg.msg("DG.indexPageTitle");
   
   protected static final String namespacesPageTitle =
      Msg.msg("DG.namespacesPageTitle");

   protected static final String namespacePrefixLabel =
      Msg.msg("DG.namespacePrefix");

   protected static final String namespaceURILabel =
      Msg.msg("DG.namespaceURI");

   protected static final String defaultNamespaceLabel =
      Msg.msg("DG.defaultNamespace");

   // Constructors
   //-------------

   public DocumentationGeneratorBase()
   {
      this.css = null;
      this.addContentMeta = true;
      this.charset = null;
      this.userPreferredPrefix = null;
      // Starts empty and is filled lazily by namespaceToPrefixes().
      this.preferredPrefix = new PreferredPrefix();
      this.navigationBars = BOTH_NAVIGATION_BARS;
   }

   // Access
   //-------

   /**
    * Sets the URL of the CSS stylesheet linked from the head of the
    * generated HTML pages.
    */
   public void setCSS(String css)
   {
      this.css = css;
   }

   public String getCSS()
   {
      return css;
   }

   /**
    * Whether to add a HTML meta element containing a Content-Type declaration
    * in each generated HTML page.
    */
   public void setContentMetaAdded(boolean state)
   {
      addContentMeta = state;
   }

   public boolean isContentMetaAdded()
   {
      return addContentMeta;
   }

   /**
    * Sets the charset used for generated HTML pages.
    */
   public void setCharset(String charset)
   {
      this.charset = charset;
   }

   /**
    * Returns the charset used for generated HTML pages. Will return null
    * unless the charset was explicitely set by calling the setCharset()
    * method.
    */
   public String getCharset()
   {
      return charset;
   }

   /**
    * Sets the preferred prefixes used in the generated documentation.
    */
   public void setPreferredPrefix(PreferredPrefix preferredPrefix)
   {
      this.userPreferredPrefix = preferredPrefix;
   }

   /**
    * Returns the preferred prefixes set by setPreferredPrefix(); may be null.
    */
   public PreferredPrefix getPreferredPrefix()
   {
      return userPreferredPrefix;
   }

   /**
    * Sets the generated navigation bars.
    *
    * @param navigationBars one of the constants TOP_NAVIGATION_BAR,
    * BOTTOM_NAVIGATION_BAR or BOTH_NAVIGATION_BARS (default)
    */
   public void setNavigationBars(int navigationBars)
   {
      // Narrowed to a byte. appendNavigationBar tests only the two low bits.
      this.navigationBars = (byte) navigationBars;
   }

   /**
    * Returns the type of navigation bars specified by calling
    * setNavigationBars.
    *
    * @return one of the constants TOP_NAVIGATION_BAR, BOTTOM_NAVIGATION_BAR
    * or BOTH_NAVIGATION_BARS (default)
    */
   public int getNavigationBars()
   {
      return navigationBars;
   }

   // Parsing
   //--------

   /**
    * Initializes this generator with the document type to be documented.
    */
   public abstract void initDocumentType(DocumentType dt);

   /**
    * Returns the document type passed to initDocumentType().
    */
   public abstract DocumentType getDocumentType();

   // Documentation Generation
   //-------------------------

   /**
    * Generates and saves all the documentation files.
    *
    * @param directory directory where to save documentation pages
    *
    * @exception IOException if an I/O error occurs
    */
   public abstract void generateAll(File directory) throws IOException;

   /**
    * Generates the index page into <em>info</em>.
    */
   public abstract void generateIndexPage(PageInfo info);

   /**
    * Generates the namespaces page into <em>info</em>.
    */
   public abstract void generateNamespacesPage(PageInfo info);

   /**
    * Returns the ElementType instance corresponding to the specified element
    * name.
    */
   public abstract ElementType getElementType(String elementName);

   /**
    * Generates the page describing given element type into <em>info</em>.
    *
    * @return true if the page has been generated
    */
   public abstract boolean generateElementPage(ElementType elementType,
                                               PageInfo info);

   // Namespaces page.
   // Entries of sortedByNSPrefix whose prefix is not the preferred one are
   // listed after the preferred prefixes.
   protected void generateNamespacesPage(PrefixEntry[] sortedByNSPrefix,
                                         PageInfo info)
   {
      // Prefixes set by the user win over the lazily built ones.
      PreferredPrefix dps = (userPreferredPrefix == null ? preferredPrefix :
                             userPreferredPrefix);

      Namespace defaultNS = dps.getDefaultNamespace();

      PrefixEntry[] table = dps.getAll();
      // Arrays.sort requires PrefixEntry to be Comparable.
      if (table.length > 1) {
         Arrays.sort(table);
      }

      StringBuffer buffer = new StringBuffer();
      // Order matters: appendPageStart leaves the head open so the title can be added before
      // appendPageMiddle closes it.
      appendPageStart(buffer);

      buffer.append("<title>");
      String title = namespacesPageTitle;

      XMLUtil.escapeXML(title, buffer);
      buffer.append("</title>\n");

      // Links to the index only, because this page would otherwise link to itself.
      appendPageMiddle(true, false, buffer);

      buffer.append("<h1>");
      XMLUtil.escapeXML(title, buffer);
      buffer.append("</h1>\n");

      buffer.append("<table border='1'>\n");
      buffer.append("<tr><th>");
      XMLUtil.escapeXML(namespacePrefixLabel, buffer);

      buffer.append("</th><th>");
      XMLUtil.escapeXML(namespaceURILabel, buffer);
      buffer.append("</th></tr>\n");

      // nbsp avoids an empty cell.
      if (defaultNS != null) {
         // The default namespace row comes first, with no prefix in its cell.
         buffer.append("<tr><td>&#160;</td><td><b>");
         XMLUtil.escapeXML(defaultNS.toString(), buffer);
         buffer.append("</b> (");
         XMLUtil.escapeXML(defaultNamespaceLabel, buffer);
         buffer.append(")</td></tr>\n");
      }

      for (int i = 0; i < table.length; ++i) {
         PrefixEntry pair = table[i];

         buffer.append("<tr><td>");
         XMLUtil.escapeXML(pair.prefix, buffer);
         buffer.append("</td><td>");
         XMLUtil.escapeXML(pair.namespace.toString(), buffer);
         buffer.append("</td></tr>\n");
      }

      if (sortedByNSPrefix != null) {
         for (int i = 0; i < sortedByNSPrefix.length; ++i) {
            PrefixEntry pair = sortedByNSPrefix[i];

            // Entries whose prefix equals the preferred one are already in the table above. A
            // namespace can still appear twice, under different prefixes. pair.prefix must not be
            // null.
            String preferredPrefix = dps.get(pair.namespace);
            if (preferredPrefix == null ||
                !pair.prefix.equals(preferredPrefix)) {

               buffer.append("<tr><td>");
               XMLUtil.escapeXML(pair.prefix, buffer);
               buffer.append("</td><td>");
               XMLUtil.escapeXML(pair.namespace.toString(), buffer);
               buffer.append("</td></tr>\n");
            }
         }
      }

      buffer.append("</table>\n");

      appendPageEnd(true, false, buffer);

      info.html = buffer.toString();
      info.name = DocumentationGeneratorBase.NAMESPACES_PAGE_NAME;
      info.title = title;
   }

   // Page construction
   //------------------

   // Appends the start of an HTML page: the optional Content-Type meta
   // element and the optional CSS link.
   protected void appendPageStart(StringBuffer buffer)
   {
      buffer.append("<html>\n<head>\n");

      if (addContentMeta) {
         buffer.append("<meta http-equiv='Content-Type'");
         buffer.append(" content='text/html; charset=");
         // When no charset has been set, FileUtil.defaultEncoding() supplies it, so the
         // declaration is never left without a value.
         buffer.append(charset == null ? FileUtil.defaultEncoding() : charset);
         buffer.append("'>\n");
      }

      if (css != null) {
         buffer.append("<link href='");
         buffer.append(css);
         buffer.append("' rel='stylesheet' type='text/css'>\n");
      }
   }

   /**
    * Ends the head, starts the body and appends the top navigation bar.
    */
   protected void appendPageMiddle(boolean includesIndex,
                                   boolean includesNamespaces,
                                   StringBuffer buffer)
   {
      buffer.append("</head>\n<body>\n");
      appendNavigationBar(includesIndex, includesNamespaces, false, buffer);
   }

   protected void appendPageEnd(boolean includesIndex,
                                boolean includesNamespaces,
                                StringBuffer buffer)
   {
      appendNavigationBar(includesIndex, includesNamespaces, true, buffer);
      buffer.append("</body>\n</html>\n");
   }

   protected void appendNavigationBar(boolean includesIndex,
                                      boolean includesNamespaces,
                                      boolean bottom,
                                      StringBuffer buffer)
   {
      // Nothing is emitted when the bar for this position is disabled.
      if ((bottom && (navigationBars & BOTTOM_NAVIGATION_BAR) == 0) ||
          (!bottom && (navigationBars & TOP_NAVIGATION_BAR) == 0)) {

         return;
      }

      // No namespaces page for a DTD.
      if (includesNamespaces && getDocumentType().isDTD()) {
         includesNamespaces = false;
      }

      // The table is opened only when there is at least one link. A bottom bar is preceded by a
      // rule, and a top bar is followed by one.
      if (includesIndex || includesNamespaces) {
         if (bottom) {
            buffer.append("<p></p>\n");
            buffer.append("<hr>\n");
         }

         buffer.append("<table border='0' cellpadding='0' cellspacing='0'>\n");
         buffer.append("<tr>\n");
      }

      if (includesIndex) {
         buffer.append("<td><small>");

         buffer.append("<a href='");
         buffer.append(DocumentationGeneratorBase.INDEX_PAGE_NAME).
            append("'>");
         XMLUtil.escapeXML(indexPageTitle, buffer);
         buffer.append("</a>");

         buffer.append("</small></td>\n");
      }

      if (includesIndex && includesNamespaces) {
         // Spacer cell, present only when both links are shown.
         buffer.append("<td><small>&#160;&#160;&#160;&#160;</small></td>\n");
      }

      if (includesNamespaces) {
         buffer.append("<td><small>");

         buffer.append("<a href='");
         buffer.append(DocumentationGeneratorBase.NAMESPACES_PAGE_NAME).
            append("'>");
         XMLUtil.escapeXML(namespacesPageTitle, buffer);
         buffer.append("</a>");

         buffer.append("</small></td>\n");
      }

      if (includesIndex || includesNamespaces) {
         buffer.append("</tr>\n");
         buffer.append("</table>\n");

         if (!bottom) {
            buffer.append("<hr>\n");
            buffer.append("<p></p>\n");
         }
      }
   }

   // NamespaceToPrefixes
   //--------------------

   // Unless the user has specified preferred prefixes, this method fills
   // preferredPrefix as needed.

   public String[] namespaceToPrefixes(Namespace ns)
   {
      if (userPreferredPrefix == null) {
         // Runs while preferredPrefix is still empty, that is, before any namespace has been added
         // to it here.
         if (preferredPrefix.size() == 0) {
            // 1st invocation.

            Namespace[] tnss = getTargetNamespaces();

            if (tnss != null) {
               Namespace[] reservedNamespaces = {Namespace.NONE, Namespace.XML};

               // Picks the first target namespace other than Namespace.NONE and Namespace.XML,
               // compared by identity. That namespace gets "ns" and becomes the default namespace.
               l: for (int i = 0; i < tnss.length; ++i) {
                  Namespace tns = tnss[i];
                  for (int j = 0; j < reservedNamespaces.length; j++) {
                     if (tns == reservedNamespaces[j]) {
                        continue l;
                     }
                  }

                  preferredPrefix.add(tns, "ns");
                  preferredPrefix.setDefaultNamespace(tns);
                  break;
               }
            }
         }

         if (preferredPrefix.get(ns) == null) {
            // Any namespace without a prefix also receives "ns", so several namespaces may share
            // that prefix.
            preferredPrefix.add(ns, "ns");
         }
         return preferredPrefix.namespaceToPrefixes(ns);

      } else {
         return userPreferredPrefix.namespaceToPrefixes(ns);
      }
   }

   /**
    * Returns the target namespaces of the documented document type; may be
    * null.
    */
   protected abstract Namespace[] getTargetNamespaces();
}
