package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ListStyle;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValueParser;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewFactory;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.StringExpr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
   {@code StyledViewFactory} is a {@link TreeViewFactory} which
   uses a {@link StyleSheet} in order to compute the {@link Style} and
   {@link ViewParameters} of the nodes of a document and to create
   the views representing these nodes.
   <p>When no style sheet has been set, this factory behaves as a
   plain {@link TreeViewFactory}.

   @see com.obdelio.xmledit.stylesheet.StyleSheet
   @see #setStyleSheet
 */
public class StyledViewFactory extends TreeViewFactory
{
   /**
    * Name of the system property read once by the static initializer below; its value is a
    * ';'-separated list of package names searched, in order, for the factory classes named by
    * style-sheet functions.
    */
   public static final String FACTORY_PACKAGE_NAMES_PROPERTY =
      "XXE_FACTORY_PACKAGE_NAMES";

   /**
    * Packages searched by findFactoryClass, in order; an empty entry means the class name is tried
    * without a package prefix. The array is shared by all instances and is replaced only by
    * addFactoryPackageName.
    */
   private static String[] factoryPackageNames;
   /**
    * Static cache from the Java class name built out of a style function name to the factory class
    * found for it. Only successful lookups are stored, and the cache is cleared whenever the
    * package list changes.
    */
   private static HashMap factoryNameToClass;

   /**
    * Bounds applied by specToStyle to every computed font size after all absolute and relative
    * rules; for example 200% of a 48 point parent gives 96, which is lowered to 72.
    */
   public static final int MIN_FONT_SIZE = 6;
   public static final int MAX_FONT_SIZE = 72;

   /**
    * Style the root element inherits from; specToStyle copies it when no parent style is given,
    * and the relative font-size keywords are measured from its font size rather than the parent's.
    */
   private Style defaultStyle; /*non-null*/
   /**
    * Family names substituted for the three generic family keywords in specToStyle; each setter
    * falls back to the matching Java logical family for a null or unlisted name.
    */
   private String serifFamily;
   private String sansSerifFamily;
   private String monospaceFamily;
   /**
    * Dots per inch used to turn absolute lengths into pixels and pixel font sizes into points; it
    * is set by the constructor through setScreenResolution before any style is computed.
    */
   private double screenResolution;

   /* The style-sheet used by this view factory. */

   StyleSheet styleSheet; /*non-null only when a non-null style-sheet
                            has been set*/

   /*
      Manages:
      - existing custom views
      - current counters.
    */
   private CustomViewManager customViewManager; /*non-null*/

   /**
    * Interning tables: each maps an object to the first equal instance registered, so views built
    * with equal styles or renderers share one object. Both are emptied by setStyleSheet.
    */
   private HashMap sharedRenderers; /*non-null*/
   private HashMap sharedStyles; /*non-null*/

   /*
     Style dependencies on attributes, children and siblings.
     Determined by analyzing the style-sheet.
   */
   private HashMap dependOnAttribute;/*non-null*/
   /**
    * Identity maps keyed by Name, so a lookup succeeds only with the same Name instance; probes
    * are built with Name.get or taken from elements. dependOnChildren holds names whose style
    * depends on their children, and dependOnSiblings maps names to WHEN_FIRST_CHILD,
    * WHEN_LAST_CHILD or WHEN_CHILD.
    */
   private IdentityHashMap dependOnChildren;/*non-null*/
   private IdentityHashMap dependOnSiblings;/*non-null*/
   /**
    * True when either structure table is non-empty; it lets elementStructureChanged return at once
    * for sheets without child or sibling selectors.
    */
   private boolean hasStructureDependencies;

   /*
     Parses the string built by concatenate() back into a style value.
    */
   private StyleValueParser styleValueParser; /*non-null only when a 
                                                non-null style-sheet
                                                has been set*/


   /* Extensions defined via @extension */
  
   private Class[] extensionClasses; /*non-null only when styleSheet!=null 
                                       && styleSheet.getAllExtensionInfo()!=null*/

   private Object[] extensions; /*non-null only when styleSheet!=null 
                                  && styleSheet.getAllExtensionInfo()!=null
                                  */

   private HashMap extensionMethods; /*non-null only when styleSheet!=null 
                                         && styleSheet.getAllExtensionInfo()!=null
                                         */

   /* Intrinsic specs originating from a loaded stylers. */

   private StyleSpecs[] stylers;

   /**
    * Supplies Font objects for a family, style and size triple; specToStyle asks it only when the
    * computed font differs from the parent's.
    */
   private FontCache fontCache;/*non-null*/

   /*
     Temp storage. Reused (in order to improve performance).
    */
   private StyleSpec spec0;/*non-null*/
   /**
    * Scratch specs reused by every createElementView call: slot 0 receives the element's own spec,
    * and slots 1 and 2 the specs flagged by bits 2 and 4 of the value findStyleSpec returns. spec0
    * is also the scratch spec of createTextNodeView.
    */
   private StyleSpec[] specs;/*non-null*/
   /**
    * Reusable lookup key for hasDependency; its fields are overwritten on each probe, and it is
    * never stored in dependOnAttribute, which holds separate instances.
    */
   private AttributeDependency attrDependencyProbe;/*non-null*/
   /**
    * Argument array reused for every reflective extension call, holding the arguments, the context
    * node and this factory.
    */
   private Object[] invokeParams;

   /**
    * Besides the documented default style, this leaves the factory without a sheet and with empty
    * tables. setScreenResolution(-1) runs last and asks the toolkit of docView.getPanel() for its
    * resolution, so the document view's panel must already exist when the factory is constructed.
    */
   public StyledViewFactory(DocumentView docView)
   {
      super(docView);

      defaultStyle = new Style();

      serifFamily = Font.SERIF;
      sansSerifFamily = Font.SANS_SERIF;
      monospaceFamily = Font.MONOSPACED;

      defaultStyle.paddingLeft =
      defaultStyle.paddingRight =
      defaultStyle.paddingBottom =
      defaultStyle.paddingTop = 5;

      defaultStyle.font = new Font(sansSerifFamily, Font.PLAIN, 12);

      defaultStyle.backgroundColor = Color.white;
      defaultStyle.color = Color.black;

      styleSheet = null;

      customViewManager = new CustomViewManager(this);

      sharedRenderers = new HashMap();
      sharedStyles = new HashMap();

      dependOnAttribute = new HashMap();
      dependOnChildren = new IdentityHashMap();
      dependOnSiblings = new IdentityHashMap();
      hasStructureDependencies = false;

      styleValueParser = null;

      extensionClasses = null;
      extensions = null;
      extensionMethods = null;

      stylers = null;

      fontCache = new FontCache();

      spec0 = new StyleSpec();

      // Three slots because findStyleSpec fills the element, before and after specs in one pass;
      // spec0 doubles as slot 0.
      specs = new StyleSpec[3];
      specs[0] = spec0;
      specs[1] = new StyleSpec();
      specs[2] = new StyleSpec();

      // All-null probe; hasDependency fills in its four fields before each lookup.
      attrDependencyProbe =
         new AttributeDependency(null, null, null, null);

      invokeParams = new Object[3];

      setScreenResolution(-1);
   }

   /**
      Sets the style-sheet to be used in order to determine styles
      (i.e. {@link Style} objects and related properties) for the XML
      document displayed in the {@link DocumentView} managed by this
      {@code StyledViewFactory}. The view of the current document, if any,
      is rebuilt.
      <p>The default style-sheet is {@code null} and
      indicates that no style-sheet will be used and that this
      {@code StyledViewFactory} will then behave as
      a {@link TreeViewFactory}.

      @param styleSheet the new style-sheet. May be {@code null}.

      @see #getStyleSheet
    */
   public void setStyleSheet(StyleSheet styleSheet)
   {
      // Everything derived from the previous sheet is discarded first: custom views and counters,
      // interned styles and renderers, dependency tables, the parser, extensions and intrinsic
      // stylers. Stylers added earlier through addIntrinsicStyleSpecs are therefore lost and have
      // to be added again after each call.
      this.styleSheet = styleSheet;
      customViewManager.reset();
      sharedRenderers.clear();
      sharedStyles.clear();
      dependOnAttribute.clear();
      dependOnChildren.clear();
      dependOnSiblings.clear();
      hasStructureDependencies = false;
      styleValueParser = null;
      extensionClasses = null;
      extensions = null;
      extensionMethods = null;
      stylers = null;

      // The analysis, the parser and the extensions exist only for a non-null sheet; with null,
      // the overrides below delegate to TreeViewFactory and these fields stay null.
      if (styleSheet != null) {
         analyzeDependencies();
         styleValueParser = new StyleValueParser(styleSheet);
         initExtensions();
      }

      // Runs after all tables are rebuilt, so the new tables are in place before the root
      // element's view is rebuilt; with no document nothing is rebuilt.
      if (doc != null) {
         docView.rebuildView(doc.getRootElement());
      }
   }

   private void initExtensions()
   {
      StyleSheet.ExtensionInfo[] infos = styleSheet.getAllExtensionInfo();
      
      if (infos == null) {
         return;
      }

      for (int i = 0; i < infos.length; ++i) {
         final StyleSheet.ExtensionInfo info = infos[i];

         Class extensionClass;

         try {
            extensionClass = Class.forName(info.className);
         } catch (Exception e) {
            reportExtensionError("cannot load @extension class " +
                                 info.className, e);
            break;
         }

         Constructor ctor;

         try {
            // The parameter classes are loaded once into static fields and reused; loadClass turns
            // a missing class into a NoClassDefFoundError.
            ctor = extensionClass.getConstructor(
               new Class[] {
                  ((stringArrayClass != null) ?
                   stringArrayClass :
                   (stringArrayClass = loadClass("[Ljava.lang.String;"))),
                  ((styledViewFactoryClass != null) ?
                   styledViewFactoryClass :
                   (styledViewFactoryClass = loadClass("com.obdelio.xmledit.styledview.StyledViewFactory")))
               });
         } catch (Exception e) {
            reportExtensionError("constructor " +
                                 info.className +
                                 "(String[], StyleViewFactory)" +
                                 " not found", e);
            break;
         }

         Object extension;

         try {
            extension = ctor.newInstance(
               new Object[] {info.parameters, this});
         } catch (Exception e) {
            reportExtensionError("cannot invoke constructor " +
                                 info.className +
                                 "(String[], StyleViewFactory)", e);
            break;
         }

         // Both arrays grow by copying into a new array one longer; after two successful entries
         // both have length 2 and extensions[1] is an instance of extensionClasses[1].
         if (extensionClasses == null) {
            extensionClasses = new Class[] {extensionClass};
            extensions = new Object[] {extension};
         } else {
            Class[] tempClasses =
               new Class[extensionClasses.length + 1];

            System.arraycopy(extensionClasses, 0, 
                             tempClasses, 0, extensionClasses.length);
            tempClasses[extensionClasses.length] = extensionClass;

            extensionClasses = tempClasses;

            Object[] tempExtensions =
               new Object[extensions.length + 1];

            System.arraycopy(extensions, 0, 
                             tempExtensions, 0, extensions.length);
            tempExtensions[extensions.length] = extension;

            extensions = tempExtensions;
         }
      }

      // The method cache exists only when at least one extension loaded; invokeExtension checks
      // extensionClasses for null before using it.
      if (extensionClasses != null) {
         extensionMethods = new HashMap();
      }
   }

   /**
    * Writes the sheet URL and the message to standard error. With an exception it adds the reason
    * of the underlying cause, unwrapping InvocationTargetException so that the extension's own
    * exception is described, then the full stack trace between separator lines. styleSheet has to
    * be non-null, because its URL is read first.
    */
   private void reportExtensionError(String msg, Exception e)
   {
      System.err.print("style sheet '" +
                       styleSheet.getURL() + "': " + msg);

      if (e == null) {
         System.err.println();
      } else {
         Throwable t = null;

         if (e instanceof InvocationTargetException) {
            t = ((InvocationTargetException) e).getCause();
         }
         
         if (t == null) {
            t = e;
         }

         System.err.println(": " + MiscUtil.reason(t));
         System.err.println("----------------------------------------");
         e.printStackTrace();
         System.err.println("----------------------------------------");
      }
   }

   /**
      Returns the {@code StyleSheet} used by this {@code StyledViewFactory}.
      The default style-sheet is {@code null}, i.e., no style-sheet is
      used and this {@code StyledViewFactory} then behaves as a
      {@link TreeViewFactory}.

      @see #setStyleSheet
    */
   public StyleSheet getStyleSheet()
   {
      return styleSheet;
   }

   /**
      Sets the {@link Style} which will be used as default style (i.e.
      style of the root element before its own style properties are
      applied).
      <p>The default default style has a 5 pixel padding, a plain 12pt
      sans-serif font, a black color and a white background color.

      @param defaultStyle the new default style. Not allowed to be {@code null}.

      @see #getDefaultStyle
    */
   public void setDefaultStyle(Style defaultStyle)
   {
      this.defaultStyle = defaultStyle;
   }

   /**
      Returns the {@link Style} which will be used as default style.

      @see #setDefaultStyle
    */
   public Style getDefaultStyle()
   {
      return defaultStyle;
   }

   /**
      Sets the <em>serif</em> font family to be used whenever a style
      font specification refers to the <em>serif</em> font family.
      <p>The default serif font family is {@code Serif}.

      @param family the new serif font family. When {@code family} is
      {@code null} or is not an available font family, the default serif
      font family is used.

      @see #getSerifFontFamily
      @see #setSansSerifFontFamily
      @see #setMonospaceFontFamily
    */
   public void setSerifFontFamily(String family)
   {
      // Only styles computed after this call use the new family; views built earlier keep their
      // Style objects until the view is rebuilt, for example by applyStyleDefaults.
      if (family == null || 
          !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                               family)) {
         family = Font.SERIF;
      }
      serifFamily = family;
   }

   /**
      Returns the <em>serif</em> font family
      to be used whenever a style font specification refers to the
      <em>serif</em> font family.

      @see #setSerifFontFamily
    */
   public String getSerifFontFamily()
   {
      return serifFamily;
   }

   /**
      Sets the <em>sans-serif</em> font family to be used whenever a style
      font specification refers to the <em>sans-serif</em> font family.
      <p>The default sans-serif font family is {@code SansSerif}.

      @param family the new sans-serif font family. When {@code family} is
      {@code null} or is not an available font family, the default
      sans-serif font family is used.

      @see #getSansSerifFontFamily
      @see #setSerifFontFamily
      @see #setMonospaceFontFamily
    */
   public void setSansSerifFontFamily(String family)
   {
      // Same fallback and timing as setSerifFontFamily, with Font.SANS_SERIF as the fallback.
      if (family == null || 
          !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                               family)) {
         family = Font.SANS_SERIF;
      }
      sansSerifFamily = family;
   }

   /*
      Returns the <em>sans-serif</em> font family
      to be used whenever a style font specification refers to the
      <em>sans-serif</em> font family.
    */
   public String getSansSerifFontFamily()
   {
      return sansSerifFamily;
   }

   /**
      Sets the <em>monospace</em> font family to be used
      whenever a style font specification refers to the
      <em>monospace</em> font family.
      <p>The default monospace font family is {@code Monospaced}.

      @param family the new monospace font family. When {@code family}
      is {@code null} or is not an available font family, the default
      monospace font family is used.

      @see #getMonospaceFontFamily
      @see #setSerifFontFamily
      @see #setSansSerifFontFamily
    */
   public void setMonospaceFontFamily(String family)
   {
      // Same fallback and timing as setSerifFontFamily, with Font.MONOSPACED as the fallback.
      if (family == null || 
          !StringUtil.contains(StyledViewFactoryUtil.getFontFamilies(),
                               family)) {
         family = Font.MONOSPACED;
      }
      monospaceFamily = family;
   }

   /**
      Returns the <em>monospace</em> font-family
      to be used whenever a style font specification refers to the
      <em>monospace</em> font-family.

      @see #setMonospaceFontFamily
    */
   public String getMonospaceFontFamily()
   {
      return monospaceFamily;
   }

   /**
      Sets the resolution to be used when converting absolute style
      lengths to pixel values.

      @param screenResolution the new screen resolution in
      dpi. 0 or less means to use the screen resolution of the toolkit
      of the document view.
    */
   public void setScreenResolution(double screenResolution)
   {
      // Non-positive input, such as the -1 passed by the constructor, is replaced by the toolkit's
      // integer dpi. Existing views are not rebuilt here; applyStyleDefaults does that.
      if (screenResolution <= 0) {
         screenResolution =
            docView.getPanel().getToolkit().getScreenResolution();
      }

      this.screenResolution = screenResolution;
   }

   /**
      Returns the resolution used when converting absolute style
      lengths to actual pixel values.

      @see #setScreenResolution
    */
   public double getScreenResolution()
   {
      return screenResolution;
   }

   /**
      Re-builds the whole view in order for the current document to be
      displayed with current StyleSheet.
    */
   public void applyStyleDefaults()
   {
      // Rebuilds from the root so that changes made through setDefaultStyle, the font family
      // setters or setScreenResolution reach the views; does nothing while no document is set.
      if (doc != null) {
         docView.rebuildView(doc.getRootElement());
      }
   }

   /**
    * Answers whether the style of an element named elementName may change when its attribute
    * attrName changes. Null fields in stored keys act as wildcards, so twelve probes are made:
    * exact attribute, then attribute local part in any namespace, then any attribute, each
    * combined with four element patterns (exact, any namespace, any local part in this namespace,
    * any element). A key with a fixed attribute namespace and no local part is never probed.
    */
   public boolean hasDependency(Name elementName, Name attrName)
   {
      final Namespace eNS = elementName.getNamespace();
      final String eLP = elementName.getLocalPart();
      final Namespace aNS = attrName.getNamespace();
      final String aLP = attrName.getLocalPart();

      // The shared probe is used only for containsKey and never stored, so mutating it between
      // probes leaves the table unchanged.
      AttributeDependency key = attrDependencyProbe;
      key.attributeNS = aNS;
      key.attributeLP = aLP;

      // Example: a stored key with a null element namespace, element local part p and the exact
      // attribute name matches at the second probe, for an element p in any namespace.
      key.elementNS = eNS; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = eNS; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;


      // Second group: the attribute local part with any attribute namespace, as recorded for
      // selectors whose attribute namespace is ANY_NAMESPACE.
      key.attributeNS = null; key.attributeLP = aLP;

      key.elementNS = eNS; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = eNS; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;


      // Last group: keys recorded for any attribute, such as those added for xpath() values or for
      // a display value that is a function.
      key.attributeNS = null; key.attributeLP = null;

      key.elementNS = eNS; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = eLP;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = eNS; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;

      key.elementNS = null; key.elementLP = null;
      if (dependOnAttribute.containsKey(key)) return true;


      // No key matched, so the attribute is not read by any rule recorded for this element.
      return false;
   }

   /**
    * Records that elements matching (elementNS, elementLP) depend on attribute (attrNS, attrLP),
    * null in any position meaning any. The key maps to itself, so adding an equal key again just
    * replaces the entry. analyzeDependencies calls it for each attribute test and attr() value.
    */
   public void addDependency(
      Namespace elementNS, String elementLP,
      Namespace attrNS, String attrLP)
   {
      AttributeDependency key =
         new AttributeDependency(elementNS, elementLP,
                                 attrNS, attrLP);

      dependOnAttribute.put(key, key);
   }

   /*
      @param elementNS null means "any namespace".
    */
   public void addDependencyOnChildren(Namespace elementNS, String str)
   {
      // A null local part is ignored. The flag is set here as well, so elementStructureChanged
      // stops skipping its checks even when no rule of the sheet created a structure dependency.
      if (str == null) {
         return;
      }

      // A null namespace is stored as Selector.ANY_NAMESPACE, the second form
      // dependOnChildren(Element) probes, so the entry matches the local part in every namespace.
      final Name key = 
         Name.get(elementNS == null ? Selector.ANY_NAMESPACE : elementNS, str);

      dependOnChildren.put(key, key);
      hasStructureDependencies = true;
   }

   /**
    * Scans every rule once to fill the three dependency tables used by the change callbacks. For
    * each matcher of a selector the tests are sorted by type: sibling-position tests, attribute
    * tests, the xml:lang test and child tests. A following matcher with subject 1 or 2 adds child
    * or sibling dependencies too. Then the rule's declarations are searched for attr() and xpath()
    * values, which make the matched element depend on attributes.
    */
   private void analyzeDependencies()
   {
      final Rule[] rules = styleSheet.getRules();

      for (int i = 0; i < rules.length; ++i) {
         final Rule rule = rules[i];
         final Selector.Matcher[] matchers = rule.getSelector().getMatchers();
         final int n = matchers.length;

         for (int m = 0; m < n; ++m) {
            final Selector.Test[] tests = matchers[m].tests;

            // Element pattern taken from the first test of this matcher: its name for type 0, only
            // its namespace for type 1, else any element. Attribute dependencies found in this
            // matcher are attached to it.
            final AttributeDependency attrDep =
               getAttributeDependent(tests);

            for (int t = 0; t < tests.length; ++t) {
               final Selector.Test test = tests[t];

               switch (test.type) {
               case 2:
               case 8:
               case 9:
               case 10:
                  // Tests depending on the position among siblings.
                  {
                     // Only a matcher whose first test names the element (type 0) gives a name to
                     // record.
                     final Name name = getMatchedName(tests);

                     if (name != null) {
                        final Integer where;

                        // Type 2 maps to WHEN_FIRST_CHILD and 8 to WHEN_LAST_CHILD; 9 and 10
                        // record WHEN_CHILD. elementStructureChanged checks WHEN_CHILD for every
                        // child whenever the event's old or new child is an element.
                        switch (test.type) {
                        case 2:
                           where = WHEN_FIRST_CHILD;
                           break;
                        case 8:
                           where = WHEN_LAST_CHILD;
                           break;
                        default:
                           where = WHEN_CHILD;
                           break;
                        }

                        addSiblingDependency(name, where);
                     } else {
                        // With no name on this matcher, the test is tied to the element named by
                        // the next matcher when that one has subject 1; that name goes into
                        // dependOnChildren instead.
                        if ((m + 1) < n && matchers[m + 1].subject == 1) {
                           final Name name2 = getMatchedName(matchers[m + 1].tests);

                           if (name2 != null) {
                              dependOnChildren.put(name2, name2);
                           }
                        }
                     }
                  }
                  break;
               case 3:
               case 4:
               case 5:
               case 6:
               case 14:
               case 15:
               case 16:
                  // Tests depending on an attribute.
                  {
                     // A selector namespace of ANY_NAMESPACE is stored as null, the wildcard form
                     // hasDependency probes.
                     final Namespace aNS = test.name.getNamespace();

                     addDependency(attrDep.elementNS,
                                   attrDep.elementLP,
                                   (aNS == Selector.ANY_NAMESPACE) ? null : aNS, 
                                   test.name.getLocalPart());
                  }
                  break;
               case 7:
                  // Type 7 depends on the xml:lang attribute of the element, recorded under
                  // Namespace.XML.
                  addDependency(attrDep.elementNS,
                                attrDep.elementLP,
                                Namespace.XML, "lang");
                  break;
               case 17:
               case 18:
               case 20:
                  // Tests depending on the children.
                  {
                     // Child tests record the name from the matcher's first test when it has type
                     // 0; element patterns without a name record nothing.
                     final Name name = getMatchedName(tests);

                     if (name != null) {
                        dependOnChildren.put(name, name);
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // A next matcher with subject 2 makes the element named here sensitive to its siblings
            // in general, recorded as WHEN_CHILD.
            if ((m + 1) < n && matchers[m + 1].subject == 2) {
               final Name name = getMatchedName(tests);

               if (name != null) {
                  addSiblingDependency(name, WHEN_CHILD);
               }
            }
         }

         final StyleSpec spec = rule.getStyleSpec();

         final AttributeDependency defaultAttrDep;

         // Declarations are attached to the element pattern of the first matcher; a rule with no
         // matchers gets a pattern for any element.
         if (n > 0) {
            defaultAttrDep = getAttributeDependent(matchers[0].tests);
         } else {
            defaultAttrDep = new AttributeDependency(null, null, null, null);
         }

         // A display value that is a function is evaluated per element and its inputs are not
         // traced here, so the element is recorded as depending on every attribute.
         final boolean specHasDisplayFunction =
            ((spec.display != null) && (spec.display.type == StyleValue.TYPE_FUNCTION));

         if (! specHasDisplayFunction) {
            // Reflection reads every StyleSpec field listed in StyledViewFactoryUtil; an
            // inaccessible field is logged and skipped, and the scan goes on.
            for (int f = 0; f < StyledViewFactoryUtil.STYLE_SPEC_FIELD_COUNT; ++f) {
               final Field field = StyledViewFactoryUtil.STYLE_SPEC_FIELDS[f];
               StyleValue value;

               try {
                  value = (StyleValue) field.get(spec);
               } catch (IllegalAccessException e) {
                  value = null;
                  e.printStackTrace();
               }

               if (value != null) {
                  addAttributeDependencies(value, defaultAttrDep,
                                           dependOnAttribute);
               }
            }
         } else {
            // Depends on any attribute of the element.
            addDependency(defaultAttrDep.elementNS, 
                          defaultAttrDep.elementLP,
                          null, null);
         }
      }

      // Derived from the table sizes after the scan, so a sheet with only attribute dependencies
      // leaves structure events unexamined.
      hasStructureDependencies = 
         ((dependOnChildren.size() > 0) ||
          (dependOnSiblings.size() > 0));
   }

   /**
    * Returns the element name of a test list only when its first test has type 0; any other first
    * test, or an empty list, gives null.
    */
   private static final Name getMatchedName(Selector.Test[] tests)
   {
      if (tests.length > 0) {
         final Selector.Test test = tests[0];

         if (test.type == 0) {
            return test.name;
         }
      }

      return null;
   }

   /**
    * Merges a new position kind into the table. The comparison is by identity, which works because
    * this table only ever receives the three WHEN_ constants. A repeat of the stored kind changes
    * nothing, and any different kind widens the entry to WHEN_CHILD; WHEN_FIRST_CHILD followed by
    * WHEN_LAST_CHILD for the same name leaves WHEN_CHILD.
    */
   private void addSiblingDependency(Name name, Integer where)
   {
      final Integer val = (Integer) dependOnSiblings.get(name);

      if (where == val) {
         return;
      }

      if (val != null) {
         where = WHEN_CHILD;
      }

      dependOnSiblings.put(name, where);
   }

   /**
    * Builds the element half of an attribute dependency from the first selector test, leaving the
    * attribute half as any. Type 0 gives namespace and local part, ANY_NAMESPACE becoming null;
    * type 1 gives the namespace as is with any local part; anything else, or no tests, gives any
    * element. A new object is returned each call, so callers may keep it.
    */
   private static final AttributeDependency getAttributeDependent(
      Selector.Test[] tests)
   {
      AttributeDependency dep;

      if (tests.length > 0) {
         final Selector.Test test = tests[0];

         switch (test.type) {
         case 0:
            {
               final Namespace ns = test.name.getNamespace();

               dep = new AttributeDependency
                  (
                     (ns == Selector.ANY_NAMESPACE) ? null : ns, 
                     test.name.getLocalPart(),
                     null, null
                  );
            }
            break;
         case 1:
            {
               final Namespace ns = test.name.getNamespace();
               dep = new AttributeDependency(ns, null, null, null);
            }
            break;
         default:
            dep = new AttributeDependency(null, null, null, null);
            break;
         }
      } else {
         dep = new AttributeDependency(null, null, null, null);
      }

      return dep;
   }

   /**
    * Walks a declared value recursively and records in attributes each dependency it finds for
    * elements matching elementDep. attr() adds its attribute name, with ANY_NAMESPACE becoming
    * null, while xpath() adds any attribute because the expression is not inspected. Types 4, 25,
    * 26 and 28 carry sub-values in list and are searched in turn, so an attr() nested inside a
    * function call is found. Other types add nothing.
    */
   private static final void addAttributeDependencies(
      StyleValue value, AttributeDependency elementDep, 
      HashMap attributes)
   {
      switch (value.type) {
      case 23: /*attr(...)*/
         {
            final Namespace ns = value.name.getNamespace();

            final AttributeDependency dep =
               new AttributeDependency
               (
                  elementDep.elementNS, elementDep.elementLP,
                  (ns == Selector.ANY_NAMESPACE) ? null : ns, 
                  value.name.getLocalPart()
               );

            attributes.put(dep, dep);
         }
         break;
      case 24: /*xpath(...)*/
         {
            final AttributeDependency dep =
               new AttributeDependency
               (
                  elementDep.elementNS, elementDep.elementLP,
                  null, null
               );
                                                
            attributes.put(dep, dep);
         }
         break;
      case 4:
      case 25:
      case 26:
      case 28:
         {
            final StyleValue[] list = value.list;

            for (int i = 0; i < list.length; ++i) {
               addAttributeDependencies(list[i], elementDep, attributes);
            }
         }
         break;
      default:
         break;
      }
   }

   /**
      Returns the manager of the custom views and counters
      of this {@code StyledViewFactory}.
    */
   public CustomViewManager getCustomViewManager()
   {
      return customViewManager;
   }

   /**
      Adds to this {@code StyledViewFactory}'s
      list of <b>intrinsic</b> style specs a <b>styler</b> whose
      {@link StyleSpecs#findStyleSpec findStyleSpec} method is
      invoked, before the style sheet is consulted, in order to find
      the {@link StyleSpec} of an {@link Element}, a {@link Comment}
      or a {@link ProcessingInstruction}.

      @see #getAllIntrinsicStyleSpecs
    */
   public void addIntrinsicStyleSpecs(StyleSpecs styler)
   {
      // Appended last, so its findStyleSpec runs after those of earlier stylers and before the
      // sheet's, all writing into the same spec. setStyleSheet discards the whole list.
      if (stylers == null) {
         stylers = new StyleSpecs[] {styler};
      } else {
         StyleSpecs[] tmp = new StyleSpecs[stylers.length + 1];
         System.arraycopy(stylers, 0, tmp, 0, stylers.length);
         tmp[stylers.length] = styler;
         stylers = tmp;
      }
   }

   /**
      Returns all the {@link StyleSpecs}'s added to this
      {@code StyledViewFactory} via {@link
      #addIntrinsicStyleSpecs addIntrinsicStyleSpecs}.
    */
   public StyleSpecs[] getAllIntrinsicStyleSpecs()
   {
      return stylers;
   }

   /**
    * Interns renderer: returns the equal instance registered first, or registers renderer itself
    * and returns it. Equality is that of the renderer class, and the table lasts until the next
    * setStyleSheet.
    */
   public ComponentImageRenderer shareRenderer(ComponentImageRenderer renderer)
   {
      ComponentImageRenderer tmp =
         ((ComponentImageRenderer) sharedRenderers.get(renderer));

      if (tmp == null) {
         tmp = renderer;
         sharedRenderers.put(renderer, renderer);
      }

      return tmp;
   }

   /**
    * Interns style by the equals and hashCode of Style, so many views can point to one object. The
    * returned object may be shared, so it must not be changed afterwards; code in this class
    * copies a style before editing it, as adjustMarginLeftForListMarker does.
    */
   public Style shareStyle(Style style)
   {
      Style tmp =
         ((Style) sharedStyles.get(style));

      if (tmp == null) {
         sharedStyles.put(style, style);
         tmp = style;
      }

      return tmp;
   }

   /**
    * The manager is switched to the same document so that its custom views and counters follow the
    * new document.
    */
   public void setDocument(Document doc)
   {
      super.setDocument(doc);
      customViewManager.setDocument(doc);
   }

   /**
    * Classifies an attribute change for the view of the changed element stored under docId;
    * without a sheet the inherited answer is used. No view gives 0 and a TreeView always gives 2.
    * A styled view gives 2 only when hasDependency finds a recorded dependency of this element on
    * this attribute, and 0 otherwise.
    */
   public int elementAttributeChanged(ElementAttributeEvent ev, int docId)
   {
      if (styleSheet == null) {
         return super.elementAttributeChanged(ev, docId);
      }

      final Element element = ev.getElementSource();
      ElementView view = (ElementView) element.getDocumentListenerData(docId);

      if (view == null) {
         return 0;
      } else if (view instanceof TreeView) {
         return 2;
      } else {
         if (hasDependency(element.getName(), ev.getName())) {
            return 2;
         } else {
            return 0;
         }
      }
   }

   /**
    * Decides whether a child change can alter styles under this element. It answers false at once
    * without structure dependencies, without a view, or for a tree view. A child dependency of the
    * element's name gives true for any change. Otherwise nothing more is checked unless the old or
    * new child is an element; then the edge sibling is checked for first-child or last-child
    * dependence, and finally every child for general sibling dependence.
    */
   public boolean elementStructureChanged(ElementStructureEvent ev, int docId)
   {
      if (styleSheet == null) {
         return super.elementStructureChanged(ev, docId);
      }

      if (! hasStructureDependencies) {
         return false;
      }

      final Element element = ev.getElementSource();
      ElementView view = (ElementView) element.getDocumentListenerData(docId);

      if (view == null || view instanceof TreeView) {
         return false;
      }

      if (dependOnChildren(element)) {
         return true;
      }

      boolean mayInspectSiblings;

      Node oldChild = ev.getOldChild();
      Node newChild = ev.getNewChild();
      if ((oldChild != null) && (oldChild instanceof Element)) {
         mayInspectSiblings = true;
      } else if ((newChild != null) && (newChild instanceof Element)) {
         mayInspectSiblings = true;
      } else {
         mayInspectSiblings = false;
      }

      if (! mayInspectSiblings) {
         return false;
      }

      Node insert = null; /* possibly affected by :first-child */
      Node append = null; /* possibly affected by :last-child */

      final Node before = ev.getBeforeChild();

      // For id 10, with no before-child the sibling preceding the new child is checked for
      // last-child dependence; with one, the before-child is checked for first-child dependence
      // when the new child is now the first child. For id 12, with no before-child the current
      // last child is checked, otherwise the before-child when it is now the first child. Other
      // ids check neither edge.
      switch (ev.getId()) {
      case 10:
         if (before == null) {
            append = newChild.getPreviousSibling();
         } else {
            if (newChild == element.getFirstChild()) {
               insert = before;
            }
         }
         break;
      case 12:
         if (before == null) {
            append = element.getLastChild();
         } else {
            if (before == element.getFirstChild()) {
               insert = before;
            }
         }
         break;
      default:
         break;
      }

      // The WHEN_ constants are compared with ==, matching how they are stored. The final scan
      // visits every current child, so its cost grows with the number of children.
      if (insert != null && dependOnSiblings(insert) == WHEN_FIRST_CHILD) {
         return true;
      } else if (append != null && dependOnSiblings(append) == WHEN_LAST_CHILD) {
         return true;
      } else {
         for (Node child = element.getFirstChild(); child != null;
              child = child.getNextSibling()) {
            if (dependOnSiblings(child) == WHEN_CHILD) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Two probes: the exact name, then the local part under ANY_NAMESPACE, which matches keys
    * stored for selectors with any namespace.
    */
   private final boolean dependOnChildren(Element element)
   {
      final Name name = element.getName();

      if (dependOnChildren.containsKey(name)) {
         return true;
      }

      final Name key = 
         Name.get(Selector.ANY_NAMESPACE, name.getLocalPart());

      return dependOnChildren.containsKey(key);
   }

   /**
    * Returns one of the WHEN_ constants or null; non-elements such as text never have a
    * dependency. The exact name is tried before the any-namespace form, so an exact entry wins
    * when both exist.
    */
   private final Integer dependOnSiblings(Node node)
   {
      if (! (node instanceof Element)) {
         return null;
      }

      final Name name = ((Element) node).getName();
      Integer val = (Integer) dependOnSiblings.get(name);

      if (val != null) {
         return val;
      }

      final Name key = 
         Name.get(Selector.ANY_NAMESPACE, name.getLocalPart());

      val = (Integer) dependOnSiblings.get(key);
      return val;
   }

   /**
    * With a sheet, text gets a view only under a styled parent that is not a custom view; under no
    * parent or a custom-view parent null is returned, and tree-view parents keep the inherited
    * text view.
    */
   public TextNodeView createTextView(Text text, ElementView parentView)
   {
      TextNodeView view;

      if (styleSheet == null) {
         view = super.createTextView(text, parentView);
      } else {
         if (parentView == null) {
            view = null;
         } else if (parentView instanceof TreeView) {
            view = super.createTextView(text, parentView);
         } else {
            final StyledElementView styledParent =
               (StyledElementView) parentView;

            if (styledParent.isCustomView()) {
               view = null;
            } else {
               final Style parentStyle = styledParent.getStyle();
               Style style = parentStyle;

               // Outside an InlineGroupView, text is rendered with
               // the default vertical-align.
               if ((parentStyle.verticalAlign != 0) &&
                   !(parentView instanceof InlineGroupView)) {
                  // The parent's Style may be shared, so it is copied before vertical alignment is
                  // cleared and the copy is interned.
                  style = parentStyle.copy();
                  style.verticalAlign = 0;

                  style = shareStyle(style);
               }

               TextNodeView actualView = null;

               // A parent that implements TextNodeViewFactory may build the text view itself; a
               // null answer falls back to a ParagraphTextView with the chosen style.
               if (styledParent instanceof TextNodeViewFactory) {
                  final TextNodeViewFactory factory =
                     (TextNodeViewFactory) styledParent;

                  actualView = factory.createTextNodeView(text, style, this);
               }

               if (actualView == null) {
                  actualView = new ParagraphTextView(style, text);
               }

               view = actualView;
            }
         }
      }

      return view;
   }

   /**
    * Comments take this route: the inherited view without a sheet or under a tree view, none
    * without a parent, and createTextNodeView under a styled parent.
    */
   public TextNodeView createCommentView(Comment comment, ElementView parentView)
   {
      TextNodeView view;

      if (styleSheet == null) {
         view = super.createCommentView(comment, parentView);
      } else {
         if (parentView == null) {
            view = null;
         } else if (parentView instanceof TreeView) {
            view = super.createCommentView(comment, parentView);
         } else {
            view = createTextNodeView(comment, parentView);
         }
      }

      return view;
   }

   /**
    * Processing instructions follow the same route as comments in createCommentView.
    */
   public TextNodeView createProcessingInstructionView(
      ProcessingInstruction pi, ElementView parentView)
   {
      TextNodeView view;

      if (styleSheet == null) {
         view = super.createProcessingInstructionView(pi, parentView);
      } else {
         if (parentView == null) {
            view = null;
         } else if (parentView instanceof TreeView) {
            view = super.createProcessingInstructionView(pi, parentView);
         } else {
            view = createTextNodeView(pi, parentView);
         }
      }

      return view;
   }

   /**
    * Computes a style for a comment or processing instruction from the stylers and the sheet, all
    * writing into the reused spec0, resolved against the parent's style and display. Display 3
    * yields no view, 47 and 59 yield pseudo-element views (inline only for 59), and any other
    * display an inline one. A content property replaces the node's text with generated parts in a
    * PseudoElementCustomView. ntext has to be a Comment or a ProcessingInstruction, since any
    * other type reaches the processing-instruction cast.
    */
   private TextNodeView createTextNodeView(TextNode ntext, 
                                           ElementView parentView)
   {
      StyledElementView styledParent =
         (StyledElementView) parentView;

      // A custom view generates its own content, so nothing is created inside it.
      if (styledParent.isCustomView()) {
         return null;
      }

      final Style parentStyle = styledParent.getStyle();
      final int parentDisplay = styledParent.getDisplay();

      StyleSpec spec = spec0;
      spec.clear();

      if (ntext instanceof Comment) {
         if (stylers != null) {
            for (int i = 0; i < stylers.length; ++i) {
               stylers[i].findStyleSpec((Comment) ntext, spec);
            }
         }
         styleSheet.findStyleSpec((Comment) ntext, spec);
      } else {
         if (stylers != null) {
            for (int i = 0; i < stylers.length; ++i) {
               stylers[i].findStyleSpec((ProcessingInstruction) ntext, spec);
            }
         }
         styleSheet.findStyleSpec((ProcessingInstruction) ntext, spec);
      }

      ViewParameters parameters = new ViewParameters();

      Style myStyle =
         specToStyle(spec, parentStyle, parentDisplay,
                     ntext.getParentElement(), parameters);

      boolean pseudo;
      boolean inline;

      switch (parameters.display) {
      case 3:
         return null;
      case 47:
      case 59:
         pseudo = true;
         inline = (parameters.display == 59);
         break;
      default:
         pseudo = false;
         inline = true;
         break;
      }

      // Interned only after the display check, so a style discarded for display 3 never enters the
      // table.
      myStyle = shareStyle(myStyle);

      TextNodeView view;

      if (spec.content == null) {
         if (pseudo) {
            view = new PseudoElementView(myStyle, ntext, inline);
         } else {
            view = new ParagraphTextView(myStyle, ntext);
         }
      } else {
         view = new PseudoElementCustomView(myStyle, ntext, inline);
      }

      // When the content yields no parts, the custom view is returned without initView being
      // called.
      if (spec.content != null) {
         TextNodeViewPart[] parts =
            contentToTextNodeViewParts(spec.content, myStyle, view);

         if (parts != null) {
            PseudoElementCustomView customView =
               (PseudoElementCustomView) view; 
            customView.initView(parts);
         }
      }

      return view;
   }

   /**
    * Builds the styled view of one element. The element's old counter actions are dropped first
    * and the parent's style and display are read. Specs then come from the stylers and the sheet,
    * the element style is computed, and the before and after styles are computed from that style
    * and display. Display selects the view class, counter actions are registered, content values
    * become view parts, and initView receives everything. Null means no view: display 3, or a
    * parent that cannot hold styled children.
    */
   public ElementView createElementView(Element element, ElementView parentView)
   {
      if (styleSheet == null) {
         return super.createElementView(element, parentView);
      }


      // Actions left by an earlier view of this element are cleared before the specs below
      // register new ones.
      customViewManager.removeCounterActions(element);

      Element parent = element.getParentElement();

      final Style parentStyle;
      final int parentDisplay;

      // The root has no parent style, so specToStyle starts from defaultStyle, and 46 is the
      // display that a display keyword 0 copies for the root.
      if (parent == null) {
         parentStyle = null;
         parentDisplay = 46;
      } else {
         if (parentView == null) {
            return null;
         } else if (parentView instanceof TreeView) {
            return super.createElementView(element, parentView);
         } else {
            StyledElementView styledParent =
               (StyledElementView) parentView;

            if (styledParent.isCustomView()) {
               return null;
            }

            parentStyle = styledParent.getStyle();
            parentDisplay = styledParent.getDisplay();
         }
      }

      StyleSpec myBeforeSpec = null;
      Style myBeforeStyle = null;
      ViewParameters myBeforeParameters = null;

      StyleSpec myAfterSpec = null;
      Style myAfterStyle = null;
      ViewParameters myAfterParameters = null;

      // The scratch specs still hold the previous call's values, so all three are cleared before
      // any styler writes into them.
      specs[0].clear();
      specs[1].clear();
      specs[2].clear();

      int which = 0;

      // Each finder returns a bit set and the union is kept: slot 1, used as the before spec, is
      // read only when bit 2 is set, and slot 2, the after spec, only when bit 4 is set.
      if (stylers != null) {
         for (int i = 0; i < stylers.length; ++i) {
            which |= stylers[i].findStyleSpec(element, specs);
         }
      }

      which |= styleSheet.findStyleSpec(element, specs);

      StyleSpec mySpec = specs[0];

      ViewParameters myParameters = new ViewParameters();

      Style myStyle =
         specToStyle(mySpec, parentStyle,
                     parentDisplay, element,
                     myParameters);

      // Interned before it becomes the parent style of the before and after specs, so both inherit
      // from the shared instance.
      myStyle = shareStyle(myStyle);

      if ((which & 2) != 0) {
         myBeforeSpec = specs[1];
         myBeforeParameters = new ViewParameters();

         myBeforeStyle =
            specToStyle(myBeforeSpec, myStyle,
                        myParameters.display, element,
                        myBeforeParameters);

         myBeforeStyle = shareStyle(myBeforeStyle);
      }

      if ((which & 4) != 0) {
         myAfterSpec = specs[2];
         myAfterParameters = new ViewParameters();

         myAfterStyle =
            specToStyle(myAfterSpec, myStyle,
                        myParameters.display, element,
                        myAfterParameters);

         myAfterStyle = shareStyle(myAfterStyle);
      }

      /* Restrict the display of the root element. */
      if (parent == null) {
         // Display codes are folded to those the root view supports: 3, 51, 52 and 60 become 60;
         // 49, 50, 53 to 56 and 61 become 49; 62 and 83 stay; anything else becomes 47. So display
         // 3 never reaches the switch below for the root, and the root always gets a view.
         switch (myParameters.display) {
         case 3:
         case 51:
         case 52:
         case 60:
            myParameters.display = 60;
            break;
         case 49:
         case 50:
         case 53:
         case 54:
         case 55:
         case 56:
         case 61:
            myParameters.display = 49;
            break;
         case 62:
         case 83:
            break;
         default:
            myParameters.display = 47;
            break;
         }
      }

      StyledElementView myView = null;

      ListStyle myListStyle = null;
      Image myBullet = null;

      // Each display code picks a view class, and codes not listed fall back to InlineGroupView.
      // For 48 the parameters are switched to display 46 before the inline group is made, so
      // initView receives 46.
      switch (myParameters.display) {
      case 3:
         return null;
      case 47:
         if (myParameters.collapsible) {
            myView = new CollapsibleParagraphView(element, myStyle);
         } else {
            myView = new ParagraphView(element, myStyle);
         }
         break;
      case 48:
         myParameters.display = 46;
         myView = new InlineGroupView(element, myStyle);
         break;
      case 49:
         if (myParameters.collapsible) {
            myView = new CollapsibleTableView(element, myStyle);
         } else {
            myView = new TableView(element, myStyle);
         }
         break;
      case 50:
         myView = new TableView(element, myStyle);
         break;
      case 51:
         myView = new ColumnGroupView(element, myStyle);
         break;
      case 52:
         myView = new ColumnView(element, myStyle);
         break;
      case 53:
      case 54:
      case 55:
         myView = new RowGroupView(element, myStyle);
         break;
      case 56:
         myView = new RowView(element, myStyle);
         break;
      case 57:
         myView = new CellView(element, myStyle);
         break;
      case 58:
         myView = new CaptionView(element, myStyle);
         break;
      case 59:
         myView = new ParagraphView(element, myStyle);
         break;
      case 60:
         myView = new StyledTreeView(element, myStyle);
         break;
      case 61:
         myView = new SubtableView(element, myStyle);
         break;
      case 62:
         // A list item with no before spec gets a generated marker: a bullet image, or a counter
         // for numbered types, built later by toListMarkerViewParameters. myBeforeStyle keeps the
         // item's unshifted style for the marker, while the item's own style may receive extra
         // left margin for an outside marker. List type 8, set for list-style keyword 3, produces
         // no marker.
         if (myBeforeSpec == null) { 
            // No ::before content: generate a list marker.
            if ( (myListStyle = myStyle.listStyle) == null) {
               myListStyle = ListStyle.DEFAULT_LIST_STYLE;
            }

            if (myListStyle.type == 8) {
               myListStyle = null;
            } else {
               myBullet = getListBullet(myListStyle, myStyle);
               myBeforeStyle = myStyle;

               myStyle =
                  adjustMarginLeftForListMarker(myListStyle, myBullet,
                                                myStyle);
            }
         }

         if (myParameters.collapsible) {
            myView = new CollapsibleParagraphView(element, myStyle);
         } else {
            myView = new ParagraphView(element, myStyle);
         }
         break;
      case 83:
         // When the custom factory fails or returns null, the element falls back to a
         // StyledTreeView that is returned at once, without initView or counter actions.
         myView = createStyledElementView(element, myStyle, myParameters.customDisplaySpec);

         if (myView == null) {
            return new StyledTreeView(element, myStyle);
         }
         break;
      default:
         myView = new InlineGroupView(element, myStyle);
         break;
      }

      // Counter actions of the element, then of its before and after specs, are all attached to
      // the element itself, reset before increment for each spec.
      if (mySpec.counterReset != null) {
         addCounterActions(element, true, mySpec.counterReset, parent);
      }

      if (mySpec.counterIncrement != null) {
         addCounterActions(element, false, mySpec.counterIncrement, parent);
      }

      if (myBeforeSpec != null) {
         if (myBeforeSpec.counterReset != null) {
            addCounterActions(element, true, myBeforeSpec.counterReset, parent);
         }
         if (myBeforeSpec.counterIncrement != null) {
            addCounterActions(element, false, myBeforeSpec.counterIncrement, parent);
         }
      }

      if (myAfterSpec != null) {
         if (myAfterSpec.counterReset != null) {
            addCounterActions(element, true, myAfterSpec.counterReset, parent);
         }
         if (myAfterSpec.counterIncrement != null) {
            addCounterActions(element, false, myAfterSpec.counterIncrement, parent);
         }
      }

      // Tree views receive only the main parameters; no content, before or after parts are built
      // for them.
      if (myView instanceof TreeView) {
         myView.initView(myParameters,
                         null, null, null, null,
                         this);

         return myView;
      }

      // The last argument tells each part which content it belongs to: 1 for collapsed content, 3
      // for content, 2 for before and 4 for after.
      if (mySpec.collapsedContent != null) {
         myParameters.collapsedContent = 
            contentToViewParts(mySpec.collapsedContent, 
                               myStyle, myView, 1);
      }

      if (mySpec.content != null) {
         myParameters.content = 
            contentToViewParts(mySpec.content, 
                               myStyle, myView, 3);
      }

      // A before spec whose display is 3 or whose content yields nothing is dropped entirely, so
      // initView receives null parameters and a null style for it.
      if (myBeforeSpec != null) {
         if ((myBeforeSpec.content != null) &&
             (myBeforeParameters.display != 3)) {
            myBeforeParameters.content = 
               contentToViewParts(myBeforeSpec.content, 
                                  myBeforeStyle, myView, 2);
         }

         if (myBeforeParameters.content == null) {
            myBeforeParameters = null;
            myBeforeStyle = null;
         }
      } else if (myListStyle != null) {
         myBeforeParameters = new ViewParameters();

         toListMarkerViewParameters(myListStyle, myBullet, 
                                    myBeforeStyle, myView, myBeforeParameters);
      }

      // After content is kept or dropped by the same rule as before content.
      if (myAfterSpec != null) {
         if ((myAfterSpec.content != null) &&
             (myAfterParameters.display != 3)) {
            myAfterParameters.content = 
               contentToViewParts(myAfterSpec.content, 
                                  myAfterStyle, myView, 4);
         }

         if (myAfterParameters.content == null) {
            myAfterParameters = null;
            myAfterStyle = null;
         }
      }

      myView.initView(myParameters, 
                      myBeforeParameters, myBeforeStyle,
                      myAfterParameters, myAfterStyle,
                      this);

      return myView;
   }

   /**
    * Handles display values of the form view(...). The first argument has to be a string naming a
    * StyledElementViewFactory class with an accessible no-argument constructor, and the rest are
    * passed on as parameters. The class is loaded and instantiated on every call, with no cache,
    * and each failure is reported and gives null.
    */
   private StyledElementView createStyledElementView(
      Element element, Style style, StyleValue[] spec)
   {
      if (spec.length < 1 || spec[0].type != StyleValue.TYPE_STRING) {
         reportExtensionError("missing or invalid " +
                              "StyledElementViewFactory class name", null);
         return null;
      }

      String factoryName = spec[0].string;

      Class factoryClass;

      try {
         factoryClass = Class.forName(factoryName);
      } catch (Exception e) {
         reportExtensionError("cannot load " +
                              "StyledElementViewFactory class " + factoryName,
                              e);
         return null;
      }

      StyledElementViewFactory factory;

      try {
         factory = (StyledElementViewFactory) factoryClass.newInstance();
      } catch (Exception e) {
         reportExtensionError("cannot create an instance of " +
                              "StyledElementViewFactory class " + factoryName,
                              e);
         return null;
      }

      // view('a.B', 1, x) passes the two values after the class name, and view('a.B') passes an
      // empty array.
      StyleValue[] params = new StyleValue[spec.length - 1];

      if (params.length > 0)  {
         System.arraycopy(spec, 1, params, 0, params.length);
      }

      try {
         return factory.createStyledElementView(element, style, params, this);
      } catch (Exception e) {
         reportExtensionError("cannot invoke createStyledElementView" +
                              "(Element, Style, StyleValue[], StyledViewFactory)" +
                              " for instance of class " + factoryName, e);
         return null;
      }
   }

   /*
     counter-reset and counter-increment:
     inherit | none | list of (identifier integer) pairs.
    */
   private void addCounterActions(Element element, 
                                  boolean isCounterReset,
                                  StyleValue data,
                                  Element parent)
   {
      // The value is evaluated first, so concatenate() and invoke() may produce the counter list.
      // Keyword 0 copies the parent's whole action set onto the element, keyword 3 adds nothing,
      // and any other value has to be a list of identifier and number pairs. Each pair becomes one
      // action, reset or increment, with Integer.MIN_VALUE in the unused slot.
      data = eval(data, element);

      switch (data.keyword) {
      case 0:
         if (parent != null) {
            CounterAction[] actions =
               customViewManager.getCounterActions(parent);

            if (actions != null) {
               customViewManager.putCounterActions(element, actions);
            }
         }
         break;
      case 3:
         break;
      default:
         if (data.type == StyleValue.TYPE_LIST) {
            final StyleValue[] list = data.list;
            // An odd trailing item is ignored: with five items m is 4, giving two pairs. Pairs of
            // the wrong types are skipped one by one, and fractions are truncated by the int cast,
            // 2.9 becoming 2.
            final int m = (list.length / 2) * 2;

            for (int i = 0; i < m; i += 2) {
               StyleValue identifier = list[i];
               StyleValue value = list[i + 1];

               if (identifier.type == StyleValue.TYPE_IDENTIFIER &&
                   value.type == StyleValue.TYPE_NUMBER) {
                  if (isCounterReset) {
                     customViewManager.putCounterAction(element,
                                                        identifier.string,
                                                        (int) value.number,
                                                        Integer.MIN_VALUE);
                  } else {
                     customViewManager.putCounterAction(element,
                                                        identifier.string,
                                                        Integer.MIN_VALUE,
                                                        (int) value.number);
                  }
               }
            }
         }
         break;
      }
   }

   /**
    * Picks the marker image for a list style. Types 3 to 7 return null, so the caller draws a
    * counter. Every other type uses the list's own image when it has one, else built-in icon 2 for
    * type 1, icon 3 for type 2 and icon 1 for the rest, drawn in the style's colors.
    */
   private static final Image getListBullet(
      ListStyle listStyle,
      Style style)
   {
      Image bullet = null;

      switch (listStyle.type) {
      case 1:
         if (listStyle.image != null) {
            bullet = listStyle.image;
         } else {
            bullet = Icon.get(2, style.color, 
                              style.backgroundColor);
         }
         break;
      case 2:
         if (listStyle.image != null) {
            bullet = listStyle.image;
         } else {
            bullet = Icon.get(3, style.color, 
                              style.backgroundColor);
         }
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
         // Numbered list: no bullet.
         break;
      default:
         if (listStyle.image != null) {
            bullet = listStyle.image;
         } else {
            bullet = Icon.get(1, style.color, style.backgroundColor);
         }
         break;
      }

      return bullet;
   }

   /*
     Makes room for a list marker positioned outside.
    */
   private final Style adjustMarginLeftForListMarker(
      ListStyle listStyle,
      Image bullet,
      Style style)
   {
      // Only outside markers with a non-negative left margin shift the item, so a margin of -1,
      // set by margin keyword 1, is left as it is. The shift is 5 pixels plus the bullet width, or
      // for counters an estimated marker width; an 8 pixel wide bullet and a margin of 10 give 23.
      if (! listStyle.positionIsInside && style.marginLeft >= 0) {
         style = style.copy();
         style.marginLeft += 5;

         if (bullet != null) {
            style.marginLeft += bullet.getWidth(null);
         } else {
            final int len;

            // Estimated counter width: 3 for type 4, 4 for type 5, 5 for type 6, 6 for type 7 and
            // 4 otherwise, in unit code 12, which toString prints as ex.
            switch (listStyle.type) {
            case 4:
               len = 3;
               break;
            case 5:
               len = 4;
               break;
            case 6:
               len = 5;
               break;
            case 7:
               len = 6;
               break;
            default:
               len = 4;
               break;
            }

            final FontMetrics fm = docView.getFontMetrics(style.font);
            style.marginLeft +=
               StyledViewFactoryUtil.lengthToPixels(12, len, fm,
                                                    screenResolution);
         }

         // The style was copied above, so interning the adjusted copy leaves the shared original
         // unchanged.
         style = shareStyle(style);
      }

      return style;
   }

   /**
    * Fills before-content parameters that draw a list item's marker: the bullet image, or a
    * SimpleCounterVP named n whose code maps list types 4 to 7 onto 71 to 74, and 70 for any other
    * type. An inside marker uses display 46 and is followed by ' ' after an image or '. ' after a
    * counter; an outside one uses display 48 and is followed by '.' only after a counter.
    */
   private final void toListMarkerViewParameters(
      ListStyle listStyle,
      Image bullet,
      Style style,
      StyledElementView parentView,
      ViewParameters parameters)
   {
      final StyledElementViewPart marker;
      final boolean addDot;

      if (bullet != null) {
         marker =
            new ImageLabelVP(style, bullet,
                             parentView, 2);
         addDot = false;
      } else {
         final short counterType;

         switch (listStyle.type) {
         case 4:
            counterType = 71;
            break;
         case 5:
            counterType = 72;
            break;
         case 6:
            counterType = 73;
            break;
         case 7:
            counterType = 74;
            break;
         default:
            counterType = 70;
            break;
         }

         final SimpleCounterVP counter =               
            new SimpleCounterVP(style, "n", counterType, ".",
                                parentView, 2);

         // The counter is registered with the manager as non-hierarchical for the item's element.
         customViewManager.add(counter, false, parentView.getElement());
         marker = counter;
         addDot = true;
      }

      if (listStyle.positionIsInside) {
         parameters.display = 46;

         parameters.content = new StyledElementViewPart[2];
         parameters.content[0] = marker;
         parameters.content[1] =
            new TextLabelVP
            ( 
               style, (addDot ? ". " : " "),
               parentView, 2
            );
      } else {
         parameters.display = 48;

         parameters.content = new StyledElementViewPart[addDot ? 2 : 1];
         parameters.content[0] = marker;

         if (addDot) {
            parameters.content[1] =
               new TextLabelVP
               ( 
                  style, ".", 
                  parentView, 2
               );
         }
      }
   }

   /*
     style==null means the default style.
    */
   public final Style specToStyle(
      StyleSpec spec,
      Style style, int parentDisplay,
      Element element,
      ViewParameters parameters)
   {
      // With a parent style, the copy has its non-inherited properties reset before the spec is
      // applied; with null, the default style is copied whole, so the root keeps all of its
      // properties, padding and background included. The parent object itself is never modified.
      final Style parent;
      final Style myStyle;

      if (style == null) {
         parent = this.defaultStyle;
         myStyle = parent.copy();
      } else {
         parent = style;
         myStyle = parent.copy();
         myStyle.resetNonInherited();
      }

      specToStyle(spec, parent, parentDisplay, element, myStyle, parameters);
      return myStyle;
   }

   /*
     Unspecified style attributes remain untouched.
    */
   public final void specToStyle(
      StyleSpec spec,
      Style parent, int parentDisplay, 
      Element element,
      /*in,out*/
      Style style,
      /*out*/
      ViewParameters parameters)
   {
      // Applies each property the spec sets, after evaluating it with eval against element,
      // writing style properties into style and layout properties into parameters. The font is
      // computed first because em and ex lengths of all later properties use the metrics of the
      // resulting font. A value of an unexpected type or keyword is ignored, leaving that property
      // as it was.
      Object tmpObject;
      // Starting from the parent's font means unset font properties inherit.
      String fontFamily = parent.font.getFamily();
      int fontStyle = parent.font.getStyle();
      int fontSize = parent.font.getSize();

      if (spec.fontFamily != null) {
         StyleValue value = eval(spec.fontFamily, element);

         // Type 1 gives a family name directly; keywords 16, 17 and 18 map to the configurable
         // serif, sans-serif and monospace families, and any other keyword uses its own string as
         // the family.
         switch (value.type) {
         case 1:
            fontFamily = value.string;
            break;
         case 2:
            switch (value.keyword) {
            case 16:
               fontFamily = serifFamily;
               break;
            case 17:
               fontFamily = sansSerifFamily;
               break;
            case 18:
               fontFamily = monospaceFamily;
               break;
            default:
               fontFamily = value.string;
               break;
            }
            break;
         default:
            break;
         }
      }

      if (spec.fontStyle != null) {
         final StyleValue value = eval(spec.fontStyle, element);

         // Keyword 2 clears italic and 19 or 20 set it; bold below works the same way with 2 and
         // 21. Other keywords keep the parent's style bits.
         switch (value.keyword) {
         case 2:
            fontStyle = fontStyle & ~Font.ITALIC;
            break;
         case 19:
         case 20:
            fontStyle = fontStyle | Font.ITALIC;
            break;
         }
      }

      if (spec.fontWeight != null) {
         final StyleValue value = eval(spec.fontWeight, element);

         switch (value.keyword) {
         case 2:
            fontStyle = fontStyle & ~Font.BOLD;
            break;
         case 21:
            fontStyle = fontStyle | Font.BOLD;
            break;
         }
      }

      if (spec.fontSize != null) {
         StyleValue fs = eval(spec.fontSize, element);

         // Converts to points, with the units toString prints for each type. Type 0 and pixels are
         // scaled by 72 per screen dpi, so 16 at 96 dpi gives 12; inches are multiplied by 72, and
         // 2cm gives 57 through division by 2.54. Millimetres divide by 25.4, points are kept,
         // picas multiply by 12, and em and percent scale the inherited size, so 150% of 12 gives
         // 18.
         switch (fs.type) {
         case 0:
         case 5:
            fontSize = 
               (int) Math.rint(fs.number / 
                               screenResolution * 72.0);
            break;
         case 6:
            fontSize = 
               (int) Math.rint(fs.number * 72.0);
            break;
         case 7:
            fontSize = 
               (int) Math.rint(fs.number / 2.54 * 72.0);
            break;
         case 8:
            fontSize = 
               (int) Math.rint(fs.number / 25.4 * 72.0);
            break;
         case 9:
            fontSize = (int) Math.rint(fs.number);
            break;
         case 10:
            fontSize = (int) Math.rint(fs.number * 12.0);
            break;
         case 11:
            fontSize = (int) Math.rint(fs.number * fontSize);
            break;
         case 12:
            {
               // ex: the parent font's ascent halved, times the number, in pixels, then converted
               // to points; ascent 10 with 2ex at 96 dpi gives 10 pixels, 7.5, rounded to 8.
               FontMetrics fm = docView.getFontMetrics(parent.font);
               int h = fm.getAscent(); // approximation of the x-height

               fontSize = 
                  (int) Math.rint((fs.number * (double) h / 2.0) / 
                                  screenResolution * 72.0);
            }
            break;
         case 20:
            fontSize = (int) Math.rint((fontSize * fs.number) / 100.0);
            break;
         default:
            // These keywords are measured from the default style's size, not the parent's: with a
            // 12 point default, 13 gives 12, 22 gives 10, 23 gives 16, 24 gives 8, 25 gives 20, 26
            // gives 6 and 27 gives 24. Keywords 28 and 29 step the inherited size by 2.
            switch (fs.keyword) {
            case 13:
               fontSize = defaultStyle.font.getSize();
               break;
            case 22:
               fontSize = defaultStyle.font.getSize() - 2;
               break;
            case 23:
               fontSize = defaultStyle.font.getSize() + 4;
               break;
            case 24:
               fontSize = defaultStyle.font.getSize() - 4;
               break;
            case 25:
               fontSize = defaultStyle.font.getSize() + 8;
               break;
            case 26:
               fontSize = defaultStyle.font.getSize() - 6;
               break;
            case 27:
               fontSize = defaultStyle.font.getSize() + 12;
               break;
            case 28:
               fontSize += 2;
               break;
            case 29:
               fontSize -= 2;
               break;
            }
         }
      }

      // Clamping follows every rule, so keyword 26 with a 10 point default, which computes 4,
      // still yields 6.
      if (fontSize < MIN_FONT_SIZE) {
         fontSize = MIN_FONT_SIZE;
      } else if (fontSize > MAX_FONT_SIZE) {
         fontSize = MAX_FONT_SIZE;
      }

      // A new Font is fetched only if size, style bits or family differ, the family compared
      // case-insensitively; otherwise style keeps the font it already holds, which in the
      // five-argument form is the parent's.
      if (fontSize != parent.font.getSize() ||
          fontStyle != parent.font.getStyle() ||
          !(fontFamily.toLowerCase()).equals(parent.font.getFamily().toLowerCase())) {
         style.font = fontCache.getFont(fontFamily, fontStyle, fontSize);
      }

      // Metrics of the element's own font, used for all em and ex lengths below.
      final FontMetrics fm = docView.getFontMetrics(style.font);

      // margin
      if (spec.marginTop != null) {
         final StyleValue value = eval(spec.marginTop, element);

         // Keyword 0 copies the parent margin and keyword 1 stores -1; lengths or plain numbers
         // are converted with lengthToPixels only when non-negative, so negative margins are
         // ignored. The other three sides repeat this pattern.
         switch (value.keyword) {
         case 0:
            style.marginTop = parent.marginTop;
            break;
         case 1:
            style.marginTop = -1;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  style.marginTop =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.marginRight != null) {
         final StyleValue value = eval(spec.marginRight, element);

         switch (value.keyword) {
         case 0:
            style.marginRight = parent.marginRight;
            break;
         case 1:
            style.marginRight = -1;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  style.marginRight =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.marginBottom != null) {
         final StyleValue value = eval(spec.marginBottom, element);

         switch (value.keyword) {
         case 0:
            style.marginBottom = parent.marginBottom;
            break;
         case 1:
            style.marginBottom = -1;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  style.marginBottom =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.marginLeft != null) {
         final StyleValue value = eval(spec.marginLeft, element);

         switch (value.keyword) {
         case 0:
            style.marginLeft = parent.marginLeft;
            break;
         case 1:
            style.marginLeft = -1;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  style.marginLeft =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      // padding
      if (spec.paddingTop != null) {
         // Padding accepts KEYWORD_INHERIT and non-negative lengths only, with no -1 form; the
         // other sides repeat this.
         final StyleValue value = eval(spec.paddingTop, element);

         if (value.keyword == StyleValue.KEYWORD_INHERIT) {
            style.paddingTop = parent.paddingTop;
         } else if (((value.type >= 5) && (value.type <= 12)) ||
                    (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               style.paddingTop =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }

      if (spec.paddingRight != null) {
         final StyleValue value = eval(spec.paddingRight, element);

         if (value.keyword == StyleValue.KEYWORD_INHERIT) {
            style.paddingRight = parent.paddingRight;
         } else if (((value.type >= 5) && (value.type <= 12)) ||
                    (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               style.paddingRight =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }

      if (spec.paddingBottom != null) {
         final StyleValue value = eval(spec.paddingBottom, element);

         if (value.keyword == StyleValue.KEYWORD_INHERIT) {
            style.paddingBottom = parent.paddingBottom;
         } else if (((value.type >= 5) && (value.type <= 12)) ||
                    (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               style.paddingBottom =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }

      if (spec.paddingLeft != null) {
         final StyleValue value = eval(spec.paddingLeft, element);

         if (value.keyword == StyleValue.KEYWORD_INHERIT) {
            style.paddingLeft = parent.paddingLeft;
         } else if (((value.type >= 5) && (value.type <= 12)) ||
                    (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               style.paddingLeft =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }

      // border
      if (spec.borderStyle != null) {
         final StyleValue value = eval(spec.borderStyle, element);

         // Keywords 3 to 11 map in order onto border styles 0 to 8; keyword 0 copies the parent's.
         switch (value.keyword) {
         case 0:
            style.borderStyle = parent.borderStyle;
            break;
         case 3:
            style.borderStyle = 0;
            break;
         case 4:
            style.borderStyle = 1;
            break;
         case 5:
            style.borderStyle = 2;
            break;
         case 6:
            style.borderStyle = 3;
            break;
         case 7:
            style.borderStyle = 4;
            break;
         case 8:
            style.borderStyle = 5;
            break;
         case 9:
            style.borderStyle = 6;
            break;
         case 10:
            style.borderStyle = 7;
            break;
         case 11:
            style.borderStyle = 8;
            break;
         }
      }

      if (spec.borderWidth != null) {
         final StyleValue value = eval(spec.borderWidth, element);

         // Keywords 12, 13 and 14 give fixed widths of 1, 2 and 4 pixels; other values have to be
         // non-negative lengths.
         switch (value.keyword) {
         case 0:
            style.borderWidth = parent.borderWidth;
            break;
         case 12:
            style.borderWidth = 1;
            break;
         case 13:
            style.borderWidth = 2;
            break;
         case 14:
            style.borderWidth = 4;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  style.borderWidth =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.borderTopColor != null) {
         final StyleValue value = eval(spec.borderTopColor, element);

         // Type 27 carries a Color directly. Among keywords, 0 copies the parent, 15 stores null,
         // and the rest go through colorValue, keeping the old color when it returns null. The
         // other sides repeat this.
         switch (value.type) {
         case 27:
            style.borderTopColor = value.color;
            break;
         case 2:
            switch (value.keyword) {
            case 0:
               style.borderTopColor = parent.borderTopColor;
               break;
            case 15:
               style.borderTopColor = null;
               break;
            default:
               if ( (tmpObject = value.colorValue()) != null) {
                  style.borderTopColor = (Color) tmpObject;
               }
               break;
            }
            break;
         }
      }

      if (spec.borderRightColor != null) {
         final StyleValue value = eval(spec.borderRightColor, element);

         switch (value.type) {
         case 27:
            style.borderRightColor = value.color;
            break;
         case 2:
            switch (value.keyword) {
            case 0:
               style.borderRightColor = parent.borderRightColor;
               break;
            case 15:
               style.borderRightColor = null;
               break;
            default:
               if ( (tmpObject = value.colorValue()) != null) {
                  style.borderRightColor = (Color) tmpObject;
               }
               break;
            }
            break;
         }
      }

      if (spec.borderBottomColor != null) {
         final StyleValue value = eval(spec.borderBottomColor, element);

         switch (value.type) {
         case 27:
            style.borderBottomColor = value.color;
            break;
         case 2:
            switch (value.keyword) {
            case 0:
               style.borderBottomColor = parent.borderBottomColor;
               break;
            case 15:
               style.borderBottomColor = null;
               break;
            default:
               if ( (tmpObject = value.colorValue()) != null) {
                  style.borderBottomColor = (Color) tmpObject;
               }
               break;
            }
            break;
         }
      }

      if (spec.borderLeftColor != null) {
         final StyleValue value = eval(spec.borderLeftColor, element);

         switch (value.type) {
         case 27:
            style.borderLeftColor = value.color;
            break;
         case 2:
            switch (value.keyword) {
            case 0:
               style.borderLeftColor = parent.borderLeftColor;
               break;
            case 15:
               style.borderLeftColor = null;
               break;
            default:
               if ( (tmpObject = value.colorValue()) != null) {
                  style.borderLeftColor = (Color) tmpObject;
               }
               break;
            }
            break;
         }
      }

      // Color
      if (spec.color != null) {
         final StyleValue value = eval(spec.color, element);

         // Unlike the border and background colors, color has no keyword here that copies the
         // parent or stores null; every keyword goes through colorValue.
         switch (value.type) {
         case 27:
            style.color = value.color;
            break;
         case 2:
            if ( (tmpObject = value.colorValue()) != null) {
               style.color = (Color) tmpObject;
            }
            break;
         }
      }

      //text
      if (spec.textAlign != null) {
         final StyleValue value = eval(spec.textAlign, element);

         // Keywords 33 to 35 map onto alignments 0 to 2; collapsedContentAlign at the end uses the
         // same three keywords.
         switch (value.keyword) {
         case 33:
            style.textAlign = 0;
            break;
         case 34:
            style.textAlign = 1;
            break;
         case 35:
            style.textAlign = 2;
            break;
         }
      }

      if (spec.textIndent != null) {
         final StyleValue value = eval(spec.textIndent, element);

         // Text indent accepts negative lengths, unlike margins and padding.
         if (((value.type >= 5) && (value.type <= 12)) ||
             (value.type == StyleValue.TYPE_NUMBER)) {
            style.textIndent =
               StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                    fm, screenResolution);
         }
      }

      // vertical-align
      if (spec.verticalAlign != null) {
         final StyleValue value = eval(spec.verticalAlign, element);

         // Keyword 0 copies the parent; keywords 36 to 43 map onto alignment codes 0, 3, 5, 6, 1,
         // 2, 4 and 7 in that order.
         switch (value.keyword) {
         case 0:
            style.verticalAlign = parent.verticalAlign;
            break;
         case 36:
            style.verticalAlign = 0;
            break;
         case 37:
            style.verticalAlign = 3;
            break;
         case 38:
            style.verticalAlign = 5;
            break;
         case 39:
            style.verticalAlign = 6;
            break;
         case 40:
            style.verticalAlign = 1;
            break;
         case 41:
            style.verticalAlign = 2;
            break;
         case 42:
            style.verticalAlign = 4;
            break;
         case 43:
            style.verticalAlign = 7;
            break;
         }
      }

      if (spec.lineHeight != null) {
         final StyleValue value = eval(spec.lineHeight, element);

         // Keyword 2 resets the value to 1; otherwise only plain positive numbers are stored, so
         // 1.5 is kept and lengths with units are ignored.
         switch (value.keyword) {
         case 2:
            style.lineHeight = 1;
            break;
         default:
            if (value.type == StyleValue.TYPE_NUMBER) {
               if (value.number > 0) {
                  style.lineHeight = value.number;
               }
            }
            break;
         }
      }

      if (spec.whiteSpace != null) {
         final StyleValue value = eval(spec.whiteSpace, element);

         switch (value.keyword) {
         case 2:
            style.whiteSpace = 0;
            break;
         case 44:
            style.whiteSpace = 1;
            break;
         case 45:
            style.whiteSpace = 2;
            break;
         }
      }

      // List properties are merged onto the parent's list style, or the default one, and a new
      // ListStyle is created only when type, position or image spec change; otherwise
      // style.listStyle is left as it is.
      if ((spec.listStyleType != null) || (spec.listStylePosition != null) ||
          (spec.listStyleImage != null)) {
         ListStyle myListStyle = parent.listStyle;

         if (myListStyle == null) {
            myListStyle = ListStyle.DEFAULT_LIST_STYLE;
         }

         int type = myListStyle.type;
         boolean inside = myListStyle.positionIsInside;
         String imageURL = myListStyle.imageSpec;
         Image image = myListStyle.image;

         if (spec.listStyleType != null) {
            StyleValue value = eval(spec.listStyleType, element);

            // Keyword 3 gives type 8, which createElementView treats as no marker; keywords 67 to
            // 74 map onto types 0 to 7.
            switch (value.keyword) {
            case 3:
               type = 8;
               break;
            case 67:
               type = 0;
               break;
            case 68:
               type = 1;
               break;
            case 69:
               type = 2;
               break;
            case 70:
               type = 3;
               break;
            case 71:
               type = 4;
               break;
            case 72:
               type = 5;
               break;
            case 73:
               type = 6;
               break;
            case 74:
               type = 7;
               break;
            }
         }

         if (spec.listStylePosition != null) {
            StyleValue value = eval(spec.listStylePosition, element);

            switch (value.keyword) {
            case 80:
               inside = false;
               break;
            case 81:
               inside = true;
               break;
            }
         }

         if (spec.listStyleImage != null) {
            StyleValue value = eval(spec.listStyleImage, element);

            // Setting the image discards the inherited one. A malformed URL, a failed fetch, or a
            // function other than icon leaves no image, and imageURL is then cleared too, so the
            // comparison below sees the change.
            image = null;

            switch (value.type) {
            case 22:
               URL url = null;
               try {
                  url = new URL(value.string);
               } catch (MalformedURLException e) {
                  // silently ignore malformed URL
               }

               if (url != null) {
                  imageURL = url.toExternalForm();

                  image = StyledViewFactoryUtil.fetchImage(url);
               }
               break;
            case 28:
               if ("icon".equals(value.string)) {
                  StringBuffer buf = new StringBuffer();
                  // For icon(...) the image spec is the call's text form from toString, so two
                  // equal icon calls compare equal and reuse the inherited ListStyle.
                  toString(value, element, buf);
                  imageURL = buf.toString();

                  image = iconContentToImage(value.list, style);
               }
               break;
            }

            if (image == null) {
               imageURL = null;
            }
         }

         if (type != myListStyle.type || 
             ! MiscUtil.eq(imageURL, myListStyle.imageSpec) ||
             inside != myListStyle.positionIsInside) {
            style.listStyle =
               new ListStyle(type, inside, imageURL, image);
         }
      }

      if (spec.display != null) {
         final StyleValue value = eval(spec.display, element);

         // Keyword 0 takes parentDisplay, and keywords 3 and 46 to 62 become the display code
         // itself. A view(...) function sets display 83 and keeps its arguments for
         // createStyledElementView. Other values leave the display unchanged.
         switch (value.type) {
         case 2:
            switch (value.keyword) {
            case 0:
               parameters.display = parentDisplay;
               break;
            case 3:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
               parameters.display = value.keyword;
               break;
            }
            break;
         case 28:
            if ("view".equals(value.string)) {
               parameters.display = 83;
               parameters.customDisplaySpec = value.list;
            }
            break;
         }
      }

      if (spec.textDecoration != null) {
         final StyleValue value = eval(spec.textDecoration, element);

         switch (value.keyword) {
         case 0:
            style.textDecoration = parent.textDecoration;
            break;
         case 3:
            style.textDecoration = 0;
            break;
         case 30:
            style.textDecoration = 1;
            break;
         case 31:
            style.textDecoration = 2;
            break;
         case 32:
            style.textDecoration = 3;
            break;
         }
      } else {
         // When the spec sets no decoration and the display is 46, the parent's value is copied;
         // other displays keep what style holds. backgroundColor below follows the same rule.
         if (parameters.display == 46) {
            style.textDecoration = parent.textDecoration;
         }
      }

      if (spec.backgroundColor != null) {
         final StyleValue value = eval(spec.backgroundColor, element);

         switch (value.type) {
         case 27:
            style.backgroundColor = value.color;
            break;
         case 2:
            switch (value.keyword) {
            case 0:
               style.backgroundColor = parent.backgroundColor;
               break;
            case 15:
               style.backgroundColor = null;
               break;
            default:
               if ( (tmpObject = value.colorValue()) != null) {
                  style.backgroundColor = (Color) tmpObject;
               }
               break;
            }
            break;
         }
      } else {
         if (parameters.display == 46) {
            style.backgroundColor = parent.backgroundColor;
         }
      }

      if (spec.markerOffset != null) {
         final StyleValue value = eval(spec.markerOffset, element);

         // Keyword 1 gives a fixed offset of 5 pixels; other values have to be non-negative
         // lengths.
         switch (value.keyword) {
         case 1:
            parameters.markerOffset = 5;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number >= 0) {
                  parameters.markerOffset =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.width != null) {
         final StyleValue value = eval(spec.width, element);

         // Width forms: a percentage, an n* proportion, a pair combining a proportion with a
         // percentage or length, or a positive length. Setting one single form clears the other
         // two settings to -1.
         switch (value.type) {
         case 2:
            // Keyword 1 clears all three width settings, then execution continues into the
            // percentage branch, which changes width only if value.number rounds to a positive
            // integer.
            switch (value.keyword) {
            case 1:
               parameters.width = -1;
               parameters.widthIsPercent = false;
               parameters.proportionalWidth = -1; 
               break;
            }
            // falls through
         case 20:
            {
               // Rounded to an integer, 33.4 giving 33; zero and negative percentages are ignored.
               final int percent = (int) Math.rint(value.number);
               if (percent > 0) {
                  parameters.width = percent;
                  parameters.widthIsPercent = true;
                  parameters.proportionalWidth = -1; 
               }
            }
            break;
         case 21: /* n* */
            {
               final int proportion = (int) Math.rint(value.number);
               // Accepted only when the suffix string is '*'; 0* is allowed here.
               if ("*".equals(value.string) && proportion >= 0) {
                  parameters.width = -1;
                  parameters.widthIsPercent = false;
                  parameters.proportionalWidth = proportion;
               }
            }
            break;
         case 4: /* width and proportional width */
            // A two-item list such as 50% 2* sets a 50 percent width and proportion 2; items of
            // other types, or with values out of range, are skipped.
            if (value.list.length == 2) {
               parameters.width = -1;
               parameters.widthIsPercent = false;
               parameters.proportionalWidth = -1;

               for (int i = 0; i < 2; ++i) {
                  final StyleValue component = value.list[i];

                  switch (component.type) {
                  case 20:
                     {
                        final int percent2 = (int) Math.rint(component.number);
                        if (percent2 > 0) {
                           parameters.width = percent2;
                           parameters.widthIsPercent = true;
                        }
                     }
                     break;
                  case 21: /* n* */
                     {
                        final int proportion2 = (int) Math.rint(component.number);
                        if ("*".equals(component.string) && proportion2 >= 0) {
                           parameters.proportionalWidth = proportion2;
                        }
                     }
                     break;
                  default:
                     if (((component.type >= 5) && (component.type <= 12)) ||
                         (component.type == StyleValue.TYPE_NUMBER)) {
                        if (component.number > 0) {
                           parameters.width =
                              StyledViewFactoryUtil.lengthToPixels(
                                 component.type, component.number, fm, screenResolution);
                           parameters.widthIsPercent = false;
                        }
                     }
                     break;
                  }
               }

               // A zero proportion with a positive width is dropped, so a pair of 100px and 0*
               // keeps only the width.
               if (parameters.proportionalWidth == 0 && parameters.width > 0) {
                  parameters.proportionalWidth = -1;
               }
            }
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number > 0) {
                  parameters.width =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
                  parameters.widthIsPercent = false;
                  parameters.proportionalWidth = -1; 
               }
            }
            break;
         }
      }

      if (spec.height != null) {
         final StyleValue value = eval(spec.height, element);

         // Keyword 1 stores -1; only strictly positive lengths are accepted.
         switch (value.keyword) {
         case 1:
            parameters.height = -1;
            break;
         default:
            if (((value.type >= 5) && (value.type <= 12)) ||
                (value.type == StyleValue.TYPE_NUMBER)) {
               if (value.number > 0) {
                  parameters.height =
                     StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                          fm, screenResolution);
               }
            }
            break;
         }
      }

      if (spec.captionSide != null) {
         final StyleValue value = eval(spec.captionSide, element);

         // Only keywords 37 and 39 are kept, stored as the keyword value itself.
         switch (value.keyword) {
         case 37:
         case 39:
            parameters.captionSide = value.keyword;
            break;
         }
      }

      if (spec.borderHorizontalSpacing != null) {
         final StyleValue value = eval(spec.borderHorizontalSpacing, element);

         // Non-negative lengths only; the horizontal and vertical spacings are set independently.
         if (((value.type >= 5) && (value.type <= 12)) ||
             (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               parameters.borderHorizontalSpacing =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }


      if (spec.borderVerticalSpacing != null) {
         final StyleValue value = eval(spec.borderVerticalSpacing, element);

         if (((value.type >= 5) && (value.type <= 12)) ||
             (value.type == StyleValue.TYPE_NUMBER)) {
            if (value.number >= 0) {
               parameters.borderVerticalSpacing =
                  StyledViewFactoryUtil.lengthToPixels(value.type, value.number,
                                                       fm, screenResolution);
            }
         }
      }

      if (spec.rowSpan != null) {
         final StyleValue v = eval(spec.rowSpan, element);
         // Spans have to be positive after truncation, so 1.9 gives 1 and 0.5 is rejected;
         // startColumn below also accepts 0.
         if (v.type == StyleValue.TYPE_NUMBER && (int) v.number > 0) {
            parameters.rowSpan = (int) v.number;
         }
      }

      if (spec.columnSpan != null) {
         final StyleValue v = eval(spec.columnSpan, element);
         if (v.type == StyleValue.TYPE_NUMBER && (int) v.number > 0) {
            parameters.columnSpan = (int) v.number;
         }
      }

      if (spec.startColumn != null) {
         final StyleValue v = eval(spec.startColumn, element);
         if (v.type == StyleValue.TYPE_NUMBER && (int) v.number >= 0) {
            parameters.startColumn = (int) v.number;
         }
      }

      if (spec.showRowColumnLabels != null) {
         final StyleValue value = eval(spec.showRowColumnLabels, element);

         // Keyword 75 turns the flag off and 76 on; collapsible and collapsed below use the same
         // pair.
         switch (value.keyword) {
         case 75:
            parameters.showRowColumnLabels = false;
            break;
         case 76:
            parameters.showRowColumnLabels = true;
            break;
         }
      }

      if (spec.collapsible != null) {
         final StyleValue value = eval(spec.collapsible, element);

         switch (value.keyword) {
         case 75:
            parameters.collapsible = false;
            break;
         case 76:
            parameters.collapsible = true;
            break;
         }
      }

      if (spec.collapsed != null) {
         final StyleValue value = eval(spec.collapsed, element);

         switch (value.keyword) {
         case 75:
            parameters.collapsed = false;
            break;
         case 76:
            parameters.collapsed = true;
            break;
         }
      }

      if (spec.notCollapsibleHead != null) {
         final StyleValue v = eval(spec.notCollapsibleHead, element);
         // Accepted when non-negative after truncation, 0 included; the foot count below follows
         // the same rule.
         if (v.type == StyleValue.TYPE_NUMBER && (int) v.number >= 0) {
            parameters.notCollapsibleHead = (int) v.number;
         }
      }

      if (spec.notCollapsibleFoot != null) {
         final StyleValue v = eval(spec.notCollapsibleFoot, element);
         if (v.type == StyleValue.TYPE_NUMBER && (int) v.number >= 0) {
            parameters.notCollapsibleFoot = (int) v.number;
         }
      }

      if (spec.collapsedContentAlign != null) {
         final StyleValue value = eval(spec.collapsedContentAlign, element);

         // Keyword 1 stores -1, and 33 to 35 map onto 0 to 2 as for textAlign.
         switch (value.keyword) {
         case 1:
            parameters.collapsedContentAlign = -1;
            break;
         case 33:
            parameters.collapsedContentAlign = 0;
            break;
         case 34:
            parameters.collapsedContentAlign = 1;
            break;
         case 35:
            parameters.collapsedContentAlign = 2;
            break;
         }
      }

   }

   /*
     Evaluates concatenate() and invoke(); other values are returned as is.
    */
   private StyleValue eval(StyleValue val, Node context)
   {
      // Only concatenate() and invoke() are evaluated here; any other value, including other
      // functions, is returned as is for the caller to interpret. concatenate's text is parsed
      // again as a style value, so concatenating attr(w) with 'px' when w is 12 gives a length. A
      // failed parse, or a null result from an extension, gives StyleValue.NO_VALUE, so callers
      // never get null. The parser exists only while a sheet is set.
      StyleValue temp;

      if (val.type == StyleValue.TYPE_FUNCTION) {
         if ("concatenate".equals(val.string)) {
            String string = concatenate(val.list, context);

            temp = styleValueParser.parse(string, styleSheet.getURL());

            if (temp == null) {
               temp = StyleValue.NO_VALUE;
            }

            return temp;
         } else if ("invoke".equals(val.string)) {
            temp = invokeExtension(val.list, context);

            if (temp == null) {
               temp = StyleValue.NO_VALUE;
            }

            return temp;
         } else {
            return val;
         }
      } else {
         return val;
      }
   }

   /**
    * Calls the extension method named by the first argument, passing the remaining arguments, the
    * context node and this factory. A method is looked up once per name across extension classes
    * in loading order, the first class declaring a public method with the (StyleValue[], Node,
    * StyledViewFactory) parameters winning, and is cached with its instance. Failed lookups are
    * not cached, so they are reported on each call. Any failure gives null.
    */
   private StyleValue invokeExtension(StyleValue[] list, Node context)
   {
      if (extensionClasses == null) { 
         return null;
      }

      if (list.length == 0) {
         return null;
      }

      final String methodName = list[0].stringValue();

      if (methodName == null) {
         return null;
      }

      Method method = null;
      Object extension = null;
      Class extensionClass = null;

      // Each cache entry is a pair {Method, extension instance}; the class used in error messages
      // is taken from the instance.
      final Object[] cached = (Object[]) extensionMethods.get(methodName);

      if (cached == null) {
         for (int i = 0; i < extensionClasses.length; ++i) {
            extensionClass = extensionClasses[i];

            try {
               method =
                  extensionClass.getMethod(methodName, invokeParamTypes);
            } catch (Exception e) {
               // ignore
            }

            if (method != null) {
               extension = extensions[i];
               break;
            }
         }

         if (method == null) {
            reportExtensionError("method " +
                                 methodName +
                                 "(StyleValue[], Node, StyledViewFactory)" +
                                 " not found in any extension class", null);
            return null;
         } else {
            extensionMethods.put(methodName, 
                                 new Object[] {method, extension});
         }
      } else {
         method = (Method) cached[0];
         extension = cached[1];
         extensionClass = extension.getClass();
      }

      Object actualRet;

      try {
         // With a single-item list the method receives an empty argument array.
         StyleValue[] arguments = new StyleValue[list.length - 1];
         System.arraycopy(list, 1, arguments, 0, arguments.length);

         // The shared argument array is overwritten on each call, so it holds the values of the
         // latest invocation.
         invokeParams[0] = arguments;
         invokeParams[1] = context;
         invokeParams[2] = this;

         actualRet = method.invoke(extension, invokeParams);
      } catch (Exception e) {
         reportExtensionError("cannot invoke method " +
                              extensionClass.getName() +
                              "." + methodName +
                              "(StyleValue[], Node, StyledViewFactory)", e);
         return null;
      }

      try {
         // A result that is not a StyleValue fails this cast and is reported instead of
         // propagating.
         return (StyleValue) actualRet;
      } catch (ClassCastException e) {
         reportExtensionError("method " +
                              extensionClass.getName() +
                              "." + methodName +
                              "(StyleValue[], Node, StyledViewFactory)" +
                              " does not return a StyleValue", e);
         return null;
      }
   }

   /* 
      Concatenates the string forms of the values.
    */
   private String concatenate(StyleValue[] list, Node context)
   {
      // Appends each value's text form with no separator; a string a followed by the length 12px
      // gives a12.0px, since numbers print as Java doubles.
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < list.length; ++i) {
         toString(list[i], context, buf);
      }

      return buf.toString();
   }

   /**
    * Writes the text form of a value into buf so that concatenate output can be parsed again.
    * Numbers are appended as Java doubles, 12 becoming 12.0, followed by the unit for types 5 to
    * 20. Strings and keywords are written bare, names get a namespace prefix, lists are
    * space-separated and function arguments comma-separated. attr(), xpath(), concatenate() and
    * invoke() are evaluated against context instead of being written as calls.
    */
   private void toString(StyleValue val, Node context,
                         StringBuffer buf)
   {
      switch (val.type) {
      case 0:
         buf.append(val.number);
         break;
      case 1:
      case 2:
         buf.append(val.string);
         break;
      case 3:
         {
            final Name name = val.name;
            final Namespace ns = name.getNamespace();

            // ANY_NAMESPACE gives '*|', XML gives 'xml|' and NONE no prefix; any other namespace
            // takes the first non-empty prefix the sheet declares for it, or 'UNKNOWN|' when there
            // is none.
            if (ns == Selector.ANY_NAMESPACE) {
               buf.append("*|");
            } else if (ns == Namespace.XML) {
               buf.append("xml|");
            } else if (ns == Namespace.NONE) {
               // no prefix
            } else {
               final String[] prefixes = (styleSheet == null) 
                  ? null 
                  : styleSheet.namespaceToPrefixes(ns);
               String prefix = null;

               if (prefixes != null) {
                  for (int i = 0; i < prefixes.length; ++i) {
                     final String prfx = prefixes[i];

                     if (prfx.length() > 0) {
                        prefix = prfx;
                        break;
                     }
                  }
               }

               if (prefix == null) {
                  buf.append("UNKNOWN|");
               } else {
                  buf.append(prefix);
                  buf.append('|');
               }
            }

            buf.append(name.getLocalPart());
         }
         break;
      case 4:
         {
            final StyleValue[] list = val.list;

            for (int i = 0; i < list.length; ++i) {
               if (i > 0) {
                  buf.append(' ');
               }
               toString(list[i], context, buf);
            }
         }
         break;
      case 5:
         buf.append(val.number);
         buf.append("px");
         break;
      case 6:
         buf.append(val.number);
         buf.append("in");
         break;
      case 7:
         buf.append(val.number);
         buf.append("cm");
         break;
      case 8:
         buf.append(val.number);
         buf.append("mm");
         break;
      case 9:
         buf.append(val.number);
         buf.append("pt");
         break;
      case 10:
         buf.append(val.number);
         buf.append("pc");
         break;
      case 11:
         buf.append(val.number);
         buf.append("em");
         break;
      case 12:
         buf.append(val.number);
         buf.append("ex");
         break;
      case 13:
         buf.append(val.number);
         buf.append("deg");
         break;
      case 14:
         buf.append(val.number);
         buf.append("grad");
         break;
      case 15:
         buf.append(val.number);
         buf.append("rad");
         break;
      case 16:
         buf.append(val.number);
         buf.append("ms");
         break;
      case 17:
         buf.append(val.number);
         buf.append("s");
         break;
      case 18: 
         buf.append(val.number);
         buf.append("hz");
         break;
      case 19: 
         buf.append(val.number);
         buf.append("khz");
         break;
      case 20:
         buf.append(val.number);
         buf.append("%");
         break;
      // Type 21 carries its own suffix in string, so the number 2 with '*' prints 2.0*.
      case 21:
         buf.append(val.number);
         buf.append(val.string);
         break;
      case 22:
         buf.append(val.string);
         break;
      case 23:
         {
            // For a non-element context, such as a comment, the attribute is read from the parent
            // element; an absent attribute adds nothing.
            final Element element = 
               (context instanceof Element) ?
               (Element) context :
               context.getParentElement();

            String value = 
               DocumentTypeUtil.getElementAttribute(element, val.name, null);

            if (value != null) {
               buf.append(value);
            }
         }
         break;
      case 24:
         {
            String value = evalXPath(val.xpath, context);

            if (value != null) {
               buf.append(value);
            }
         }
         break;
      case 25:
         // Counters are written back in call form with the identifier and style, not evaluated.
         buf.append("counter(");
         buf.append(val.string);
         buf.append(',');
         toString(val.list[0], context, buf);
         buf.append(')');
         break;
      case 26:
         buf.append("counters(");
         buf.append(val.string);
         buf.append(',');
         toString(val.list[0], context, buf);
         buf.append(',');
         toString(val.list[1], context, buf);
         buf.append(')');
         break;
      case 27:
         {
            final Color color = val.color;

            // Only red, green and blue are written; alpha is dropped.
            buf.append("rgb(");
            buf.append(color.getRed());
            buf.append(',');
            buf.append(color.getGreen());
            buf.append(',');
            buf.append(color.getBlue());
            buf.append(')');
         }
         break;
      case 28:
         {
            // A nested concatenate() is flattened inline and invoke() is replaced by the text of
            // its result; other functions keep their call form.
            if ("concatenate".equals(val.string)) {
               buf.append(concatenate(val.list, context));
            } else if ("invoke".equals(val.string)) {
               StyleValue tmpVal = invokeExtension(val.list, context);

               if (tmpVal != null) {
                  toString(tmpVal, context, buf);
               }
            } else {
               buf.append(val.string);
               buf.append('(');

               final StyleValue[] list = val.list;

               for (int i = 0; i < list.length; ++i) {
                  if (i > 0) {
                     buf.append(',');
                  }
                  toString(list[i], context, buf);
               }

               buf.append(')');
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Evaluates a string XPath expression with a new XPathIntegration bound to this factory; an
    * EvalException gives null, which callers treat as no text.
    */
   private String evalXPath(StringExpr expr, XNode context)
   {
      XPathIntegration xpathIntegration =
         new XPathIntegration(this);

      String result = null;

      try {
         result = expr.eval(context, xpathIntegration);
      } catch (EvalException e) {
         result = null;
      }

      return result;
   }

   /**
    * Turns a content value for a comment or processing instruction into text and image parts. The
    * style is copied without its box properties, since the parts sit inside the node view's box.
    * Adjacent text is merged into one ParagraphTextTVP, flushed whenever a non-text part follows.
    * Returns null when nothing is produced.
    */
   private TextNodeViewPart[] contentToTextNodeViewParts(
      StyleValue content, Style style, TextNodeView parentView)
   {
      final Style textStyle = style.copy();
      textStyle.resetBox();
      style = shareStyle(textStyle);

      final TextNode context = parentView.getTextNode();
      final StyleValue[] list;

      // A list value or a content(...) function supplies several items; any other value is a
      // single item.
      switch (content.type) {
      case 4:
         list = content.list;
         break;
      case 28:
         if ("content".equals(content.string)) {
            list = content.list;
         } else {
            list = new StyleValue[] {content};
         }
         break;
      default:
         list = new StyleValue[] {content};
      }

      // Sized by the item count, which suffices: each item adds at most one non-text part, and
      // each text flush is preceded by at least one item that added text and no part.
      final TextNodeViewPart[] parts = new TextNodeViewPart[list.length];
      int n = 0;

      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < list.length; ++i) {
         // Each item is evaluated first, so concatenate() and invoke() results are treated like
         // literal items.
         StyleValue val = eval(list[i], context);

         switch (val.type) {
         // A URL that is malformed or cannot be fetched shows the built-in 'image' icon instead;
         // nothing is added only if that icon is unavailable too.
         case 22:
            {
               Image image = null;
               URL url = null;

               try {
                  url = new URL(val.string);
               } catch (MalformedURLException e) {
                  // silently ignore malformed URLs
               }

               if (url != null) {
                  image = StyledViewFactoryUtil.fetchImage(url);
               }

               if (image == null) {
                  image = Icon.get("image");
               }

               if (image != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new ParagraphTextTVP(style, buf.toString(), 
                                             parentView);
                     buf = new StringBuffer();
                  }
                  parts[n++] = new ImageLabelTVP(style, image, 
                                                 parentView);
               }
            }
            break;
         case 24:
            {
               final String s = evalXPath(val.xpath, context);

               if (s != null) {
                  buf.append(s);
               }
            }
            break;
         case 1:
            buf.append(val.string);
            break;
         case 28:
            {
               TextNodeViewPart part = null;

               if ("icon".equals(val.string)) {
                  Image image = iconContentToImage(val.list, style);
                  if (image != null) {
                     part = new ImageLabelTVP(style, image, parentView);
                  }
               }

               // text() appends the node's own text, and processing-instruction-target() the
               // target of a processing instruction; for a comment it adds nothing.
               if ("text".equals(val.string)) {
                  buf.append(context.getText());
               }

               if ("processing-instruction-target".equals(val.string)) { 
                  if (context instanceof ProcessingInstruction) {
                     final ProcessingInstruction pi =
                        (ProcessingInstruction) context;

                     buf.append(pi.getTarget());
                  }
               } else if ("gadget".equals(val.string)) {
                  part = gadgetContentToTextNodeViewPart
                     (null, val.list, style, parentView);
               } else {
                  // Any other function name is looked up as a GadgetFactory2 class in the factory
                  // packages; names that resolve to nothing are skipped silently.
                  final GadgetFactory2 factory2 = 
                     functionNameToGadgetFactory2(val.string);

                  if (factory2 != null) {
                     part = gadgetContentToTextNodeViewPart
                        (factory2, val.list, style, parentView);
                  }
               }

               if (part != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new ParagraphTextTVP(style, buf.toString(), 
                                             parentView);
                     buf = new StringBuffer();
                  }
                  parts[n++] = part;
               }
            }
            break;
         default:
            {
               Image image = null;

               // Keywords 63 and 64 append what nativeQuote returns for the parent element, the
               // closing form when the keyword is KEYWORD_CLOSE_QUOTE; 67 to 69 add built-in icons
               // 1 to 3; all other keywords are skipped.
               switch (val.keyword) {
               case 63:
               case 64:
                  buf.append(StyledViewFactoryUtil.
                             nativeQuote(context.getParentElement(),
                                         val.keyword == StyleValue.KEYWORD_CLOSE_QUOTE,
                                         0));
                  continue;
               case 67:
                  image = Icon.get(1, 
                                   style.color, style.backgroundColor);
                  break;
               case 68:
                  image = Icon.get(2,
                                   style.color, style.backgroundColor);
                  break;
               case 69:
                  image = Icon.get(3,
                                   style.color, style.backgroundColor);
                  break;
               default:
                  continue;
               }

               if (image != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new ParagraphTextTVP(style, buf.toString(), 
                                             parentView);
                     buf = new StringBuffer();
                  }
                  parts[n++] = new ImageLabelTVP(style, image, parentView);
               }
            }
            break;
         }
      }

      if (buf.length() > 0) {
         parts[n++] = new ParagraphTextTVP(style, buf.toString(), 
                                           parentView);
      }

      final TextNodeViewPart[] result;

      // The array is trimmed to the parts made; three items producing one merged text part give a
      // result of length 1.
      if (n > 0) {
         if (n == parts.length) {
            result = parts;
         } else {
            result = new TextNodeViewPart[n];
            System.arraycopy(parts, 0, result, 0, n);
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Resolves a style function name to a new GadgetFactory2 instance on each call, only the class
    * being cached. Instantiation failures and classes of another type give null without any
    * report.
    */
   private static final GadgetFactory2 functionNameToGadgetFactory2(String name)
   {
      GadgetFactory2 f = null;

      final Class functionClass = findFactoryClass(name);

      if (functionClass != null) {
         try {
            f = (GadgetFactory2) functionClass.newInstance();
         } catch (Exception e) {
            f = null;
         }
      }

      return f;
   }

   /**
    * Builds a Java class name from the function name with toJavaName, checks the static cache, and
    * otherwise tries each package in order, caching the first class that loads. Misses are not
    * cached, so an unknown function name is searched again every time it is used.
    */
   private static final Class findFactoryClass(String name)
   {
      final String className = 
         StyledViewFactoryUtil.toJavaName(name, true);
      Class factoryClass = (Class) factoryNameToClass.get(className);

      if (factoryClass == null) {
         final String[] packageNames = getFactoryPackageNames();

         for (int i = 0; i < packageNames.length; ++i) {
            final String packageName = packageNames[i];
            final StringBuffer buf = new StringBuffer();

            if (packageName.length() > 0) {
               buf.append(packageName);
               buf.append('.');
            }
            buf.append(className);

            try {
               factoryClass = Class.forName(buf.toString());
            } catch (Exception e) {
               // ignore
            }

            if (factoryClass != null) {
               factoryNameToClass.put(className, factoryClass);
               break;
            }
         }
      }

      return factoryClass;
   }

   /**
    * Prepends the package so that it is searched before all others, and empties the class cache
    * because earlier names may now resolve to a different class. A package already present keeps
    * its position.
    */
   public static final void addFactoryPackageName(String packageName)
   {
      if (! StringUtil.contains(factoryPackageNames, packageName)) {
         factoryPackageNames = StringUtil.prepend(factoryPackageNames, packageName);
         factoryNameToClass.clear();
      }
   }

   /**
    * Returns the live array, not a copy.
    */
   public static final String[] getFactoryPackageNames()
   {
      return factoryPackageNames;
   }

   // gadgetFactory!=null || list[0]=class name
   private TextNodeViewPart gadgetContentToTextNodeViewPart(
      GadgetFactory2 gadgetFactory,
      StyleValue[] list,
      Style style,
      TextNodeView parentView)
   {
      // Without a factory, the first item has to be a string naming a GadgetFactory2 class, loaded
      // and instantiated on each call, and the remaining items become the contents; with a
      // factory, all items are contents. Each failure is reported and gives null, including a
      // gadget that does not implement TextNodeViewPart.
      final String gadgetClassName;
      final StyleValue[] contents;

      if (gadgetFactory != null) {
         gadgetClassName = gadgetFactory.getClass().getName();
         contents = list;
      } else {
         if (list.length < 1 || list[0].type != StyleValue.TYPE_STRING) {
            reportExtensionError("missing or invalid " +
                                 "GadgetFactory2 class name", null);
            return null;
         }

         gadgetClassName = list[0].string;

         Class factoryClass;
         try {
            factoryClass = Class.forName(gadgetClassName);
         } catch (Exception e) {
            reportExtensionError("cannot load " +
                                 "GadgetFactory2 class " + gadgetClassName, 
                                 e);
            return null;
         }

         try {
            gadgetFactory = (GadgetFactory2) factoryClass.newInstance();
         } catch (Exception e) {
            reportExtensionError("cannot create an instance of " +
                                 "GadgetFactory2 class " + gadgetClassName,
                                 e);
            return null;
         }

         contents = new StyleValue[list.length - 1];

         if (contents.length > 0)  {
            System.arraycopy(list, 1, contents, 0, contents.length);
         }
      }

      Gadget gadget;

      try {
         gadget =
            gadgetFactory.createGadget(parentView, style, contents, this);
      } catch (Exception e) {
         reportExtensionError("cannot invoke createGadget" +
                              "(TextNodeView, int, Style, StyleValue[], StyledViewFactory)" +
                              " for instance of class " + gadgetClassName, e);
         return null;
      }

      try {
         return (TextNodeViewPart) gadget;
      } catch (Exception e) {
         reportExtensionError("gadget class " + gadget.getClass().getName() + 
                              " does not implement interface TextNodeViewPart", e);
         return null;
      }
   }

   /**
    * Element counterpart of contentToTextNodeViewParts: evaluates each content item against the
    * element and produces text labels, images, counters, icons, components, tables, divisions,
    * paragraphs and gadgets, merging adjacent text into one TextLabelVP. type is handed to every
    * part and nested helper. The array sizing and trimming follow the same rule as for text nodes.
    * Null is returned when nothing is produced, which createElementView uses to drop before and
    * after content.
    */
   public final StyledElementViewPart[] contentToViewParts(
      StyleValue content, 
      Style style,
      StyledElementView parentView,
      int type)
   {
      final Style partStyle = style.copy();
      partStyle.resetBox();
      style = shareStyle(partStyle);

      final Element context = parentView.getElement();
      final StyleValue[] list;

      switch (content.type) {
      case 4:
         list = content.list;
         break;
      case 28:
         if ("content".equals(content.string)) {
            list = content.list;
         } else {
            list = new StyleValue[] {content};
         }
         break;
      default:
         list = new StyleValue[] {content};
      }

      final StyledElementViewPart[] parts = 
         new StyledElementViewPart[list.length];
      int n = 0;

      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < list.length; ++i) {
         StyleValue val = eval(list[i], context);

         switch (val.type) {
         case 22:
            {
               Image image = null;
               URL url = null;

               try {
                  url = new URL(val.string);
               } catch (MalformedURLException e) {
                  // silently ignore malformed URLs
               }

               if (url != null) {
                  image = StyledViewFactoryUtil.fetchImage(url);
               }

               if (image == null) {
                  image = Icon.get("image");
               }

               if (image != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new TextLabelVP(style, buf.toString(), parentView, type);
                     buf = new StringBuffer();
                  }
                  parts[n++] = new ImageLabelVP(style, image, parentView, type);
               }
            }
            break;
         // attr() reads the attribute from the context element; an absent attribute adds nothing.
         case 23:
            {
               String value = 
                  DocumentTypeUtil.getElementAttribute(context, val.name, null);

               if (value != null) {
                  buf.append(value);
               }
            }
            break;
         case 24:
            {
               final String s = evalXPath(val.xpath, context);

               if (s != null) {
                  buf.append(s);
               }
            }
            break;
         case 1:
            buf.append(val.string);
            break;
         // counter() and counters() become counter parts registered with the custom view manager.
         case 25:
         case 26:
            {
               final StyledElementViewPart part =
                  counterContentToViewPart(val, style, parentView, type);

               if (part != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new TextLabelVP(style, buf.toString(), parentView, type);
                     buf = new StringBuffer();
                  }
                  parts[n++] = part;
               }
            }
            break;
         case 28:
            {
               StyledElementViewPart part = null;

               if ("icon".equals(val.string)) {
                  part = iconContentToViewPart(val.list, style, parentView, type);
               } else if ("simple-counter".equals(val.string) ||
                          "simple-counters".equals(val.string)) {
                  part = simpleCounterContentToViewPart(val, style, parentView, type);
               } else if ("component".equals(val.string)) {
                  part = componentContentToViewPart(val.list, style, parentView, type);
               } else if ("rows".equals(val.string)) {
                  part = rowsContentToViewPart(val.list, style, parentView, type);
               } else if ("row".equals(val.string)) {
                  part = rowContentToViewPart(val.list, style, parentView, type);
               } else if ("cell".equals(val.string)) {
                  part = cellContentToViewPart(val.list, style, parentView, type);
               } else if ("division".equals(val.string)) {
                  part = divisionContentToViewPart(val.list, style, parentView, type);
               } else if ("paragraph".equals(val.string)) {
                  part = paragraphContentToViewPart(val.list, style, parentView, type);
               } else if ("element-label".equals(val.string)) {
                  // These element functions only add text: a label made from the local name by
                  // XMLUtil.nameToLabel, the local name, the qualified name formatted relative to
                  // the element, or the namespace URI.
                  buf.append
                     (
                        XMLUtil.nameToLabel(context.getLocalName())
                     );
               } else if ("element-local-name".equals(val.string)) {
                  buf.append(context.getLocalName());
               } else if ("element-name".equals(val.string)) {
                  buf.append
                     (
                        context.getName().format(false, context)
                     );
               } else if ("element-namespace-uri".equals(val.string)) {
                  buf.append(context.getNamespace().getURI());
               } else if ("property".equals(val.string) && val.list.length == 1) {
                  String name = val.list[0].stringValue();

                  if (name != null) {
                     Object property = context.getProperty(name);

                     if (property != null) {
                        buf.append(property.toString());
                     }
                  }
               } else if ("gadget".equals(val.string)) {
                  part = gadgetContentToViewPart
                     (null, val.list, style, parentView, type);
               } else {
                  final GadgetFactory factory = 
                     functionNameToGadgetFactory(val.string);

                  if (factory != null) {
                     part = gadgetContentToViewPart
                        (factory, val.list, style, parentView, type);
                  }
               }

               if (part != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new TextLabelVP(style, buf.toString(), parentView, type);
                     buf = new StringBuffer();
                  }
                  parts[n++] = part;
               }
            }
            break;
         default:
            {
               Image image = null;

               switch (val.keyword) {
               // Same quote and icon keywords as for text nodes, with the element itself as the
               // quote context.
               case 63:
               case 64:
                  String quote = 
                     StyledViewFactoryUtil.nativeQuote(context, 
                                                       val.keyword == StyleValue.KEYWORD_CLOSE_QUOTE, 
                                                       0);

                  buf.append(quote);
                  continue;
               case 67:
                  image = Icon.get(1,
                                   style.color, style.backgroundColor);
                  break;
               case 68:
                  image = Icon.get(2,
                                   style.color, style.backgroundColor);
                  break;
               case 69:
                  image = Icon.get(3,
                                   style.color, style.backgroundColor);
                  break;
               default:
                  continue;
               }

               if (image != null) {
                  if (buf.length() > 0) {
                     parts[n++] = 
                        new TextLabelVP(style, buf.toString(), parentView, type);
                     buf = new StringBuffer();
                  }
                  parts[n++] = new ImageLabelVP(style, image, parentView, type);
               }
            }
            break;
         }
      }

      if (buf.length() > 0) {
         parts[n++] = 
            new TextLabelVP(style, buf.toString(), parentView, type);
      }

      final StyledElementViewPart[] result;

      if (n > 0) {
         if (n == parts.length) {
            result = parts;
         } else {
            result = new StyledElementViewPart[n];
            System.arraycopy(parts, 0, result, 0, n);
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Same lookup as functionNameToGadgetFactory2, but a class that is not a GadgetFactory gives
    * null.
    */
   private static final GadgetFactory functionNameToGadgetFactory(String name)
   {
      GadgetFactory f = null;

      final Class functionClass = findFactoryClass(name);

      if (functionClass != null) {
         try {
            f = (GadgetFactory) functionClass.newInstance();
         } catch (Exception e) {
            f = null;
         }
      }

      return f;
   }

   // counter(identifier, style) | counters(identifier, separator, style)
   private StyledElementViewPart counterContentToViewPart(
      StyleValue content,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // For counter(), the appended string is '.' and the style keyword is the first argument; for
      // counters(), the first argument is the separator string, the second the style, and the
      // counter is marked dotted. A simple counter is registered as hierarchical or not as it
      // reports; any other counter is registered under its identifier.
      final String identifier = content.string;

      // An identifier made only of 'n' and '-' characters
      // denotes a simple counter.
      boolean isSimple = true;

      // An empty identifier leaves isSimple true because the loop does not run; 'n' and 'n-n' are
      // simple, 'chapter' is not.
      for (int i = identifier.length() - 1; i >= 0; --i) {
         final char ch = identifier.charAt(i);

         if (ch != '-' && ch != 'n') {
            isSimple = false;
            break;
         }
      }

      final boolean dotted;
      final String append;
      final short counterType;

      if (content.type == StyleValue.TYPE_COUNTER) {
         dotted = false;
         append = ".";
         counterType = content.list[0].keyword;
      } else {
         dotted = true;
         append = content.list[0].string;
         counterType = content.list[1].keyword;
      }

      final StyledElementViewPart vp;

      if (isSimple) {
         final SimpleCounterVP counter = 
            new SimpleCounterVP(style, identifier, counterType, append,
                                parentView, type);
         customViewManager.add(counter, counter.isHierarchical(), parentView.getElement());
         vp = counter;
      } else {
         final CounterVP counter = 
            new CounterVP(style, identifier, dotted, counterType, append, 
                          parentView, type);
         customViewManager.add(counter, identifier, parentView.getElement());
         vp = counter;
      }

      return vp;
   }

   // simple-counter(identifier[, style]) | 
   // simple-counters(identifier, separator[, style])
   private StyledElementViewPart simpleCounterContentToViewPart(
      StyleValue content,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Checks the argument count before reading arguments: simple-counter takes one or two,
      // simple-counters two or three, otherwise null. The separator is '.' for simple-counter and
      // has to be a string for simple-counters; the identifier has to be an identifier and the
      // style code must lie in 70 to 74, defaulting to 70. Only a valid counter is created and
      // registered.
      SimpleCounterVP counter = null;
      short counterType = 70;
      String identifier = null;
      String append = null;

      final StyleValue[] p = content.list;

      if ("simple-counter".equals(content.string)) {
         switch (p.length) {
         case 1:
            break;
         case 2:
            counterType = p[1].keyword;
            break;
         default:
            return null;
         }
         append = ".";
         if (p[0].type == StyleValue.TYPE_IDENTIFIER) {
            identifier = p[0].string;
         }
      } else {
         switch (p.length) {
         case 2:
            break;
         case 3:
            counterType = p[2].keyword;
            break;
         default:
            return null;
         }
         if (p[1].type == StyleValue.TYPE_STRING) {
            append = p[1].string;
         }
         if (p[0].type == StyleValue.TYPE_IDENTIFIER) {
            identifier = p[0].string;
         }
      }

      if (identifier != null && append != null) {
         switch (counterType) {
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
            counter = 
               new SimpleCounterVP(style, identifier, counterType, append, 
                                   parentView, type);
            customViewManager.
               add(counter, counter.isHierarchical(), parentView.getElement());
            break;
         default:
            counter = null;
            break;
         }
      } else {
         counter = null;
      }

      return counter;
   }

   // icon('name'[,foreground[,background]])
   private StyledElementViewPart iconContentToViewPart(
      StyleValue[] contents,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Wraps the icon image in an ImageLabelVP, or gives null when no image results.
      Image image = iconContentToImage(contents, style);

      return (image == null) ?
         null : new ImageLabelVP(style, image, parentView, type);
   }

   // icon('name'[,foreground[,background]])
   private Image iconContentToImage(
      StyleValue[] contents,
      Style style)
   {
      // The cases fall through, so three arguments read background, foreground and name, two read
      // foreground and name, and one only the name; zero or more than three leave the name null,
      // and null is returned. Missing or unreadable colors default to the style's colors.
      Color foregroundColor = null;
      Color backgroundColor = null;
      String icon = null;

      switch (contents.length) {
      case 3:
         backgroundColor = contents[2].colorValue();
      case 2:
         foregroundColor = contents[1].colorValue();
      case 1:
         icon = contents[0].stringValue();
         break;
      }

      if (icon == null) {
         return null;
      }

      if (foregroundColor == null) {
         foregroundColor = style.color;
      }

      if (backgroundColor == null) {
         backgroundColor = style.backgroundColor;
      }

      return Icon.get(icon, foregroundColor, backgroundColor);
   }

   /**
    * Embeds a component made by a ComponentFactory class named by the first argument, loaded and
    * instantiated on each call. The factory may set stretch[0] and stretch[1] to make the box
    * stretch horizontally and vertically; both start false. Each failure is reported and gives
    * null.
    */
   private StyledElementViewPart componentContentToViewPart(
      StyleValue[] contents,
      Style style,
      StyledElementView parentView,
      int type)
   {
      final String factoryName;
      final StyleValue[] params;

      if (contents.length < 1 || contents[0].type != StyleValue.TYPE_STRING) {
         reportExtensionError("missing or invalid " +
                              "ComponentFactory class name", null);
         return null;
      }

      factoryName = contents[0].string;

      boolean[] stretch = new boolean[] {false, false};

      params = new StyleValue[contents.length - 1];

      if (params.length > 0)  {
         System.arraycopy(contents, 1, params, 0, params.length);
      }

      Class factoryClass;
      try {
         factoryClass = Class.forName(factoryName);
      } catch (Exception e) {
         reportExtensionError("cannot load " +
                              "ComponentFactory class " + factoryName, e);
         return null;
      }

      ComponentFactory factory;
      try {
         factory = (ComponentFactory) factoryClass.newInstance();
      } catch (Exception e) {
         reportExtensionError("cannot create an instance of " +
                              "ComponentFactory class " + factoryName, e);
         return null;
      }

      Component component;

      try {
         component =
            factory.createComponent(parentView.getElement(), style, params, this,
                                    stretch);
      } catch (Exception e) {
         reportExtensionError("cannot invoke createComponent" +
                              "(Element, Style, StyleValue[], StyledViewFactory, boolean[])" +
                              " for instance of " + factoryName, e);
         return null;
      }

      ComponentBoxVP vp = new ComponentBoxVP(style, component, parentView, type);
      vp.setXStretchable(stretch[0]);
      vp.setYStretchable(stretch[1]);
      return vp;
   }

   private StyledElementViewPart gadgetContentToViewPart(
      GadgetFactory gadgetFactory,
      StyleValue[] list,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Resolves the factory as gadgetContentToTextNodeViewPart does, for GadgetFactory;
      // createGadget also receives type, and the gadget has to implement StyledElementViewPart.
      final String gadgetClassName;
      final StyleValue[] contents;

      if (gadgetFactory != null) {
         gadgetClassName = gadgetFactory.getClass().getName();
         contents = list;
      } else {
         if (list.length < 1 || list[0].type != StyleValue.TYPE_STRING) {
            reportExtensionError("missing or invalid " +
                                 "GadgetFactory class name", null);
            return null;
         }

         gadgetClassName = list[0].string;

         Class factoryClass;
         try {
            factoryClass = Class.forName(gadgetClassName);
         } catch (Exception e) {
            reportExtensionError("cannot load " +
                                 "GadgetFactory class " + gadgetClassName, 
                                 e);
            return null;
         }

         try {
            gadgetFactory = (GadgetFactory) factoryClass.newInstance();
         } catch (Exception e) {
            reportExtensionError("cannot create an instance of " +
                                 "GadgetFactory class " + gadgetClassName,
                                 e);
            return null;
         }

         contents = new StyleValue[list.length - 1];

         if (contents.length > 0)  {
            System.arraycopy(list, 1, contents, 0, contents.length);
         }
      }

      Gadget gadget;

      try {
         gadget =
            gadgetFactory.createGadget(parentView, type, style, contents, this);
      } catch (Exception e) {
         reportExtensionError("cannot invoke createGadget" +
                              "(StyledElementView, int, Style, StyleValue[], StyledViewFactory)" +
                              " for instance of class " + gadgetClassName, e);
         return null;
      }

      try {
         return (StyledElementViewPart) gadget;
      } catch (Exception e) {
         reportExtensionError("gadget class " + gadget.getClass().getName() + 
                              " does not implement interface StyledElementViewPart", e);
         return null;
      }
   }

   // rows={row, row, ..., style?}
   private StyledElementViewPart rowsContentToViewPart(
      StyleValue[] rows,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Leading row(...) items are the rows, and the items from the first non-row one on are read
      // as a style spec shared by all rows. No leading row gives null, as does any row without
      // cells, so one failed row drops the whole table body. For three items where only the first
      // two are rows, m is 2 and the third item feeds valueListToStyleSpec.
      int m;
      StyleSpec commonRowSpec = null;

      for (m = 0; m < rows.length; ++m) {
         final StyleValue val = rows[m];

         if (val.type != StyleValue.TYPE_FUNCTION || 
             !"row".equals(val.string)) {
            break;
         }
      }

      if (m == 0) {
         return null;
      }

      if (m < rows.length) {
         commonRowSpec = StyledViewFactoryUtil.valueListToStyleSpec(rows, m);
      }

      final TableBodyVP vp = new TableBodyVP(style, parentView, type);

      for (int i = 0; i < m; ++i) {
         final TableBody.Cell[] cells = 
            contentToRow(rows[i].list, commonRowSpec, style, parentView, type);

         if (cells == null) {
            return null;
         }

         vp.addRow(cells);
      }

      return vp;
   }

   private StyledElementViewPart rowContentToViewPart(
      StyleValue[] cells,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // A single row becomes a one-row table body with no common spec.
      final TableBody.Cell[] rowContent = 
         contentToRow(cells, null, style, parentView, type);

      if (rowContent == null) {
         return null;
      }

      final TableBodyVP vp = new TableBodyVP(style, parentView, type);
      vp.addRow(rowContent);

      return vp;
   }

   // cells={cell, cell, ..., style?}
   private TableBody.Cell[] contentToRow(
      StyleValue[] cells,
      StyleSpec commonRowSpec,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Leading cell(...) items are the cells, and later items a spec shared by them. The cell
      // spec is layered over the row spec on a copy, so the row spec shared by other rows is never
      // changed; when only one of them exists it is used as is. Any failed cell gives null for the
      // whole row.
      int m;

      for (m = 0; m < cells.length; ++m) {
         final StyleValue val = cells[m];

         if (val.type != StyleValue.TYPE_FUNCTION || 
             !"cell".equals(val.string)) {
            break;
         }
      }

      if (m == 0) {
         return null;
      }

      StyleSpec commonCellSpec = null;

      if (m < cells.length) {
         commonCellSpec = StyledViewFactoryUtil.valueListToStyleSpec(cells, m);
      }

      if (commonCellSpec != null) {
         if (commonRowSpec == null) {
            commonRowSpec = commonCellSpec;
         } else {
            commonRowSpec = commonRowSpec.copy();
            commonRowSpec.put(commonCellSpec);
         }
      }

      final TableBody.Cell[] rowContent = new TableBody.Cell[m];
      for (int i = 0; i < m; ++i) {
         rowContent[i] = 
            contentToCell(cells[i].list, commonRowSpec, style, parentView, type);
         if (rowContent[i] == null) {
            return null;
         }
      }

      return rowContent;
   }

   // cell={content, style?}
   private StyledElementViewPart cellContentToViewPart(
      StyleValue[] cell,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // A lone cell becomes a table body with one row of one cell.
      final TableBody.Cell cellContent = 
         contentToCell(cell, null, style, parentView, type);

      if (cellContent == null) {
         return null;
      }

      final TableBodyVP vp = new TableBodyVP(style, parentView, type);
      vp.addRow(new TableBody.Cell[] {cellContent});

      return vp;
   }

   private TableBody.Cell contentToCell(
      StyleValue[] list,
      StyleSpec commonSpec,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // The first item is the cell content and the rest its own spec, layered over commonSpec on a
      // copy. The style is computed as under a parent display of 46 and interned, and the
      // parameters computed alongside supply the spans, widths and start column. Content that
      // yields no parts gives null.
      int n = list.length;

      if (n < 1) {
         return null;
      }

      StyleSpec cellSpec = null;

      if (n > 1) {
         cellSpec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
      }

      if (cellSpec != null) {
         if (commonSpec == null) {
            commonSpec = cellSpec;
         } else {
            commonSpec = commonSpec.copy();
            commonSpec.put(cellSpec);
         }
      }

      final Element context = parentView.getElement();

      ViewParameters vp = new ViewParameters();
      Style cellStyle = style;

      if (commonSpec != null) {
         cellStyle = specToStyle(commonSpec, style, 46,
                                 context, vp);
      }

      cellStyle = shareStyle(cellStyle);

      final StyledElementViewPart[] gadgets = 
         contentToViewParts(list[0], cellStyle, parentView, type);

      if (gadgets == null) {
         return null;
      }

      // The content of the cell has no box of its own.
      final Style boxlessCellStyle = cellStyle.copy();
      boxlessCellStyle.resetBox();
      final Style contentStyle = shareStyle(boxlessCellStyle);

      final StyledElementViewPart cellGadget;

      // Several parts are wrapped in one paragraph; a single part receives the boxless style
      // directly, replacing its own.
      if (gadgets.length > 1) {
         cellGadget = contentToParagraph(gadgets, contentStyle, parentView, type);
      } else {
         cellGadget = gadgets[0];
         cellGadget.setStyle(contentStyle);
      }

      final TableBody.Cell cell = new TableBody.Cell();
      cell.gadget = (Gadget) cellGadget;
      cell.style = cellStyle;
      cell.columnSpan = vp.columnSpan;
      cell.rowSpan = vp.rowSpan;
      cell.widthSpec1 = vp.width;
      cell.widthSpec1IsPercent = vp.widthIsPercent;
      cell.widthSpec2 = vp.proportionalWidth;
      cell.startColumn = vp.startColumn;

      return cell;
   }

   // list={content, style?}
   private StyledElementViewPart divisionContentToViewPart(
      StyleValue[] list,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Like a cell, the first item is the content and the rest a spec resolved against style with
      // parent display 46. The parts are added to a DivisionVP in order; no parts gives null.
      int n = list.length;

      if (n < 1) {
         return null;
      }

      Style divisionStyle = style;

      if (n > 1) {
         final StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
         if (spec != null) {
            divisionStyle =
               specToStyle(spec, style, 46, parentView.getElement(),
                           new ViewParameters());
         }
      }

      divisionStyle = shareStyle(divisionStyle);

      final StyledElementViewPart[] gadgets = 
         contentToViewParts(list[0], divisionStyle, parentView, type);

      if (gadgets == null) {
         return null;
      }

      final DivisionVP division = 
         new DivisionVP(divisionStyle, parentView, type);

      for (int i = 0; i < gadgets.length; ++i) {
         division.addChild((Gadget) gadgets[i]);
      }

      return division;
   }

   // list={content, style?}
   private StyledElementViewPart paragraphContentToViewPart(
      StyleValue[] list,
      Style style,
      StyledElementView parentView,
      int type)
   {
      // Built like a division, but the parts are assembled by contentToParagraph.
      int n = list.length;

      if (n < 1) {
         return null;
      }

      Style paraStyle = style;

      if (n > 1) {
         final StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
         if (spec != null) {
            paraStyle =
               specToStyle(spec, style, 46, parentView.getElement(),
                           new ViewParameters());
         }
      }

      paraStyle = shareStyle(paraStyle);

      final StyledElementViewPart[] gadgets = 
         contentToViewParts(list[0], paraStyle, parentView, type);

      if (gadgets == null) {
         return null;
      }

      final ParagraphVP paragraph =
         contentToParagraph(gadgets, paraStyle, parentView, type);

      return paragraph;
   }

   /**
    * TextLabelVP parts are replaced by ParagraphTextVP parts with the same style and text; all
    * other parts are added as they are, in order.
    */
   private ParagraphVP contentToParagraph(
      StyledElementViewPart[] gadgets,
      Style paraStyle,
      StyledElementView parentView,
      int type)
   {
      final ParagraphVP paragraph = 
         new ParagraphVP(paraStyle, parentView, type);

      for (int i = 0; i < gadgets.length; ++i) {
         Gadget gadget;

         if (gadgets[i] instanceof TextLabelVP) {
            final TextLabelVP label = (TextLabelVP) gadgets[i];
            gadget = 
               new ParagraphTextVP(label.getStyle(), label.getText(),
                                   parentView, type);
         } else {
            gadget = (Gadget) gadgets[i];
         }

         paragraph.addChild(gadget);
      }

      return paragraph;
   }

   /**
    * Loads a class by binary name, including array forms such as '[Ljava.lang.String;'; a missing
    * class becomes a NoClassDefFoundError, which is an Error rather than an Exception.
    */
   static Class loadClass(String name)
   {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * The three sibling-dependence kinds; addSiblingDependency and elementStructureChanged compare
    * them with ==, so only these instances may be stored in dependOnSiblings.
    */
   private static final Integer WHEN_FIRST_CHILD = new Integer(1);
   private static final Integer WHEN_LAST_CHILD = new Integer(2);
   private static final Integer WHEN_CHILD = new Integer(3);

   /**
    * Key of dependOnAttribute: an element pattern and an attribute pattern, each null field
    * meaning any. The fields are public and mutable so that hasDependency can reuse one probe; a
    * stored key must not be changed, or its hash no longer matches its slot.
    */
   private static final class AttributeDependency
   {
      public Namespace elementNS; /* can be null for "*" */ 
      public String elementLP; /* can be null for "*" */
      public Namespace attributeNS; /* can be null for "*" */
      public String attributeLP; /* can be null for "*" */

      public AttributeDependency(
         Namespace elementNS, String elementLP,
         Namespace attributeNS, String attributeLP)
      {
         this.elementNS = elementNS;
         this.elementLP = elementLP;
         this.attributeNS = attributeNS;
         this.attributeLP = attributeLP;
      }

      @Override
      public boolean equals(Object object)
      {
         if (object == null || (! (object instanceof AttributeDependency))) {
            return false;
         }

         final AttributeDependency otherKey =
            (AttributeDependency) object;

         // Namespaces compare by identity and local parts with equals, null equal only to null;
         // hashCode below uses identityHashCode for namespaces to stay consistent, and
         // identityHashCode(null) is 0.
         return ((this.elementNS == otherKey.elementNS) &&
                 (this.attributeNS == otherKey.attributeNS) &&
                 ((this.elementLP == null && otherKey.elementLP == null) ||
                  (this.elementLP != null && this.elementLP.equals(otherKey.elementLP))) &&
                 ((this.attributeLP == null && otherKey.attributeLP == null) ||
                  (this.attributeLP != null && this.attributeLP.equals(otherKey.attributeLP)))
                );
      }

      @Override
      public int hashCode()
      {
         int key;
         key = System.identityHashCode(elementNS);
         key ^= ((elementLP == null) ? 0 : elementLP.hashCode());
         key ^= System.identityHashCode(attributeNS);
         key ^= ((attributeLP == null) ? 0 : attributeLP.hashCode());

         return key;
      }

      @Override
      public String toString()
      {
         // Form used for diagnostics: '{uri}local {uri}local', with '{*}' and '*' for null parts,
         // so a key matching anything prints {*}* {*}*.
         StringBuffer buf = new StringBuffer();

         if (elementNS == null) {
            buf.append("{*}");
         } else {
            buf.append('{');
            buf.append(elementNS.getURI());
            buf.append('}');
         }
         if (elementLP == null) {
            buf.append('*');
         } else {
            buf.append(elementLP);
         }

         buf.append(' ');

         if (attributeNS == null) {
            buf.append("{*}");
         } else {
            buf.append('{');
            buf.append(attributeNS.getURI());
            buf.append('}');
         }
         if (attributeLP == null) {
            buf.append('*');
         } else {
            buf.append(attributeLP);
         }

         return buf.toString();
      }
   }

   /**
    * Parameter types that every invoke() target method has to declare, in this order.
    */
   private static final Class[] invokeParamTypes;
   /**
    * Class objects loaded on first use by the conditional expressions in initExtensions and the
    * static initializer, then reused.
    */
   static Class styleValueArrayClass;
   static Class nodeClass;
   static Class styledViewFactoryClass;
   static Class stringArrayClass;

   static {
      {
         String defaultFactoryPackageNames[] = null;
         // The property holds package names separated by ';'. com.obdelio.xmledit.form is appended
         // when it is absent, so it is always searched, last unless the property lists it earlier.
         String val = 
            System.getProperty(StyledViewFactory.FACTORY_PACKAGE_NAMES_PROPERTY);

         if (val == null) {
            defaultFactoryPackageNames =
               new String[] 
               {
                  "com.obdelio.xmledit.form"
               };
         } else {
            String[] array = StringUtil.split(val, ';');
            defaultFactoryPackageNames = array;

            boolean add = true;

            for (int i = 0; i < array.length; ++i) {
               if ("com.obdelio.xmledit.form".equals(array[i])) {
                  add = false;
                  break;
               }
            }

            if (add) {
               defaultFactoryPackageNames = 
                  StringUtil.append(defaultFactoryPackageNames,
                                    "com.obdelio.xmledit.form");
            }
         }

         factoryPackageNames = defaultFactoryPackageNames;
      }

      // Starts empty; findFactoryClass fills it.
      factoryNameToClass = new HashMap();

      // Built once at class initialization; loadClass throws if any of these classes is missing.
      invokeParamTypes =
         new Class[] 
         {
            ((styleValueArrayClass != null) ?
             styleValueArrayClass :
             (styleValueArrayClass = loadClass("[Lcom.obdelio.xmledit.stylesheet.StyleValue;"))), 
            ((nodeClass != null) ?
             nodeClass :
             (nodeClass = loadClass("com.obdelio.xmledit.doc.Node"))), 
            ((styledViewFactoryClass != null) ?
             styledViewFactoryClass :
             (styledViewFactoryClass = loadClass("com.obdelio.xmledit.styledview.StyledViewFactory")))
         };
   }
}
