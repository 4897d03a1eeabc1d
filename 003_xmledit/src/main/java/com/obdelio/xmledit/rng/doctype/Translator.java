/*
 * Builds this package's Patterns from the compiled pattern graph of a Jing schema, then adds what
 * that graph lacks by parsing the schema's source files again. translate(Schema, Builder) reaches
 * the start pattern by reflection and walks the graph through a proxy whose invoke dispatches on
 * the visitor method name; the Jing pattern being visited and each translation pass between calls
 * through the fields visited and pattern, and name classes go through the NameClassVisitor methods
 * and the field nameClass. Element and attribute fields are recorded as they are made, along with
 * the system ids of their sources. The Collector then reparses each source to gather default value
 * annotations by location and the prefixes of names, after which the attribute fields and then the
 * element fields are prepared. getSourceURLs and getPreferredPrefixes return null until translate
 * has completed.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.rng.datatype.LibraryFactoryImpl;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.thaiopensource.relaxng.impl.NameClass;
import com.thaiopensource.relaxng.impl.NameClassVisitor;
import com.thaiopensource.relaxng.parse.Annotations;
import com.thaiopensource.relaxng.parse.CommentList;
import com.thaiopensource.relaxng.parse.Context;
import com.thaiopensource.relaxng.parse.DataPatternBuilder;
import com.thaiopensource.relaxng.parse.Div;
import com.thaiopensource.relaxng.parse.ElementAnnotationBuilder;
import com.thaiopensource.relaxng.parse.Grammar;
import com.thaiopensource.relaxng.parse.GrammarSection;
import com.thaiopensource.relaxng.parse.Include;
import com.thaiopensource.relaxng.parse.IncludedGrammar;
import com.thaiopensource.relaxng.parse.Location;
import com.thaiopensource.relaxng.parse.Parseable;
import com.thaiopensource.relaxng.parse.ParsedElementAnnotation;
import com.thaiopensource.relaxng.parse.ParsedNameClass;
import com.thaiopensource.relaxng.parse.ParsedPattern;
import com.thaiopensource.relaxng.parse.SchemaBuilder;
import com.thaiopensource.relaxng.parse.Scope;
import com.thaiopensource.relaxng.parse.compact.CompactParseable;
import com.thaiopensource.relaxng.parse.sax.SAXParseable;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.relaxng.datatype.Datatype;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Translates the pattern graph of a schema compiled by Jing into Patterns.
 * <p>
 * Jing keeps this graph package-private: its start pattern, its fields and the accept method of
 * its patterns are reached by reflection, and its PatternVisitor (whose methods take
 * package-private types) is implemented by a proxy. The graph keeps no annotations: the
 * a:defaultValue annotations of attributes and the prefixes used in the names of the schema are
 * collected by parsing the source files of the schema again, with Jing's own parsers, and are
 * matched with the patterns by location.
 */
final class Translator implements InvocationHandler, NameClassVisitor
{
    /**
     * Package prefix of Jing's package-private pattern classes, which are loaded by name with
     * Class.forName.
     */
    private static final String IMPL = "com.thaiopensource.relaxng.impl.";
    /**
     * Namespace of the RELAX NG compatibility annotations; AnnotationsImpl reads only its
     * defaultValue attribute.
     */
    private static final String ANNOTATIONS_URI =
        "http://relaxng.org/ns/compatibility/annotations/1.0";

    /**
     * Combines translated children into group, interleave, choice and oneOrMore patterns, and is
     * handed to each field's initialize.
     */
    private Builder builder;
    /**
     * The proxy implementing Jing's PatternVisitor; every visit call on it ends in invoke.
     */
    private Object visitor;
    /**
     * Jing's Pattern.accept, made accessible so the proxy can be handed to any Jing pattern.
     */
    private Method accept;

    /**
     * Maps each Jing pattern, by identity, to its translation, so a pattern reached from several
     * places is translated once.
     */
    private IdentityHashMap patterns = new IdentityHashMap();
    /**
     * Every element field made, in creation order; all are prepared at the end of translate.
     */
    private ArrayList elementFields = new ArrayList();
    /**
     * Attribute fields in creation order; attributeLocations holds each one's location key at the
     * same index.
     */
    private ArrayList attributeFields = new ArrayList();
    /**
     * Keys from addSource, used to look up the default value the Collector found at the same
     * location; null where the pattern had no location.
     */
    private ArrayList attributeLocations = new ArrayList();
    /**
     * Distinct system ids of the sources of element and attribute patterns, in first-seen order;
     * each is parsed again by the Collector.
     */
    private ArrayList sourceSystemIds = new ArrayList();

    /**
     * Set by visiting: the Jing pattern being visited, then the translations.
     */
    private Object visited;
    /**
     * Nested translations overwrite this, so each visit case in invoke assigns it last, after
     * translating its children.
     */
    private Pattern pattern;
    /**
     * Overwritten by nested name classes in the same way, so each visit method assigns it after
     * translating its parts.
     */
    private NameClassBase nameClass;

    /**
     * System ids that are not valid URLs are left out.
     */
    private URL[] sourceURLs;
    /**
     * Distinct prefix and namespace pairs from the names of the sources, in first-seen order.
     */
    private PrefixEntry[] preferredPrefixes;

    /**
     * Returns the start pattern of schema, which must have been read by one of the RELAX NG
     * SchemaReaders of Jing.
     */
    public Pattern translate(Schema schema, Builder builder)
        throws TranslatorException
    {
        // Kept in a field because invoke, not this method, builds the compound patterns.
        this.builder = builder;

        Pattern start;
        try {
            // PatternVisitor is package-private, so it is loaded by name and implemented by a
            // proxy with this object as handler.
            Class visitorClass = Class.forName(IMPL + "PatternVisitor");
            visitor = Proxy.newProxyInstance(visitorClass.getClassLoader(),
                                             new Class[] { visitorClass }, this);
            accept = Class.forName(IMPL + "Pattern").getDeclaredMethod(
                "accept", new Class[] { visitorClass });
            accept.setAccessible(true);

            // With ID checking, the PatternSchema is combined with an ID checker.
            Object s = schema;
            // The class is compared by name, so no Jing class has to be referenced directly; any
            // other schema is read as it stands.
            if (s.getClass().getName().equals(IMPL + "CombineSchema")) {
                s = getField(s, "schema1");
            }
            // Translating the start pattern walks the whole reachable graph, filling
            // elementFields, attributeFields and sourceSystemIds.
            start = translate(getField(s, "start"));
        } catch (ReflectiveOperationException e) {
            // A missing class, method or field, or a denied access, ends here, before any source
            // file is parsed.
            throw new TranslatorException("cannot translate schema: " + e);
        }

        // Sources are parsed only now, since sourceSystemIds is complete only once the graph has
        // been walked.
        Collector collector = new Collector();
        ArrayList urls = new ArrayList();
        for (int i = 0; i < sourceSystemIds.size(); ++i) {
            String systemId = (String) sourceSystemIds.get(i);
            // Parse failures are absorbed inside parse, so a source that fails does not stop the
            // others.
            collector.parse(systemId);
            try {
                // A system id that is not a URL is still parsed, only left out of sourceURLs.
                urls.add(new URL(systemId));
            } catch (MalformedURLException ignored) {}
        }
        sourceURLs = (URL[]) urls.toArray(new URL[urls.size()]);
        preferredPrefixes = (PrefixEntry[]) collector.prefixes.toArray(
            new PrefixEntry[collector.prefixes.size()]);

        // Attribute fields first: an element field notes whether its attributes have defaults.
        for (int i = 0; i < attributeFields.size(); ++i) {
            AttributeField field = (AttributeField) attributeFields.get(i);
            // addSource and makeLocation build keys with the same locationKey, so a pattern meets
            // its declaration when Jing and the Collector report the same line and column; a null
            // key finds nothing, since the Collector stores only keys from real locations.
            field.defaultValueAnnotation =
                (String) collector.defaultValues.get(attributeLocations.get(i));
            field.prepare();
        }
        for (int i = 0; i < elementFields.size(); ++i) {
            ((ElementField) elementFields.get(i)).prepare();
        }

        return start;
    }

    /**
     * Returns the URLs of the source files of the translated schema.
     */
    public URL[] getSourceURLs()
    {
        return sourceURLs;
    }

    /**
     * Returns the prefixes of the qualified names of the translated schema.
     */
    public PrefixEntry[] getPreferredPrefixes()
    {
        return preferredPrefixes;
    }

    /**
     * Walks from the object's class up through its superclasses, since the field may be declared
     * on any of them; when none declares it, the NoSuchFieldException from the topmost class is
     * rethrown.
     */
    private static Object getField(Object object, String name)
        throws ReflectiveOperationException
    {
        Class c = object.getClass();
        while (true) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * The translation of each Jing pattern is memoized. An element is registered before its
     * content is translated, which ends the recursion of recursive elements.
     */
    private Pattern translate(Object jingPattern)
    {
        Pattern p = (Pattern) patterns.get(jingPattern);

        if (p == null) {
            // Set just before accept so the proxy can tell which Jing pattern it is visiting;
            // invoke copies it at once because nested translations overwrite it.
            visited = jingPattern;
            try {
                // accept calls exactly one visit method on the proxy, and that method leaves its
                // result in pattern.
                accept.invoke(jingPattern, new Object[] { visitor });
            } catch (InvocationTargetException e) {
                // invoke declares no checked exception, so the wrapped cause is an Error or a
                // RuntimeException and is rethrown as it was.
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (RuntimeException) e.getCause();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e.toString());
            }
            p = pattern;
            // For an element this repeats, with the same field, the entry made in visitElement.
            patterns.put(jingPattern, p);
        }

        return p;
    }

    /**
     * Notes the source file of an element or attribute pattern and returns the location key of
     * the pattern.
     */
    private String addSource(Object jingPattern)
    {
        // Jing's element and attribute patterns keep their location in a field named loc, read
        // here as a SAX Locator.
        Locator locator;
        try {
            locator = (Locator) getField(jingPattern, "loc");
        } catch (ReflectiveOperationException e) {
            locator = null;
        }
        // Without a locator or system id the pattern gets no key, and no source is noted for it.
        if (locator == null || locator.getSystemId() == null) {
            return null;
        }

        // A linear contains keeps the list free of duplicates, in first-seen order.
        if (!sourceSystemIds.contains(locator.getSystemId())) {
            sourceSystemIds.add(locator.getSystemId());
        }
        return locationKey(locator.getSystemId(), locator.getLineNumber(),
                           locator.getColumnNumber());
    }

    private static String locationKey(String systemId, int line, int column)
    {
        // The same format is produced for Collector locations, since makeLocation calls this
        // method too.
        return systemId + ':' + line + ':' + column;
    }

    // -----------------------------------------------------------------------
    // PatternVisitor, through the proxy
    // -----------------------------------------------------------------------

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        // Dispatches on the method name alone, because the visitor's parameter types are
        // package-private; args holds the visit method's arguments in order.
        String name = method.getName();
        // Read before any nested translate call, which would overwrite visited.
        Object self = visited;

        if (name.equals("visitEmpty")) {
            pattern = EmptyPattern.INSTANCE;
        } else if (name.equals("visitNotAllowed") || name.equals("visitError")) {
            // Error patterns translate like notAllowed, matching nothing.
            pattern = NotAllowedPattern.INSTANCE;
        } else if (name.equals("visitText")) {
            pattern = TextPattern.INSTANCE;
        } else if (name.equals("visitGroup")) {
            pattern = builder.makeGroup(translate(args[0]), translate(args[1]));
        } else if (name.equals("visitInterleave")) {
            pattern = builder.makeInterleave(translate(args[0]),
                                             translate(args[1]));
        } else if (name.equals("visitChoice")) {
            pattern = builder.makeChoice(translate(args[0]), translate(args[1]));
        } else if (name.equals("visitOneOrMore")) {
            pattern = builder.makeOneOrMore(translate(args[0]));
        } else if (name.equals("visitList")) {
            // List patterns are made directly, not through the builder.
            pattern = new ListPattern(translate(args[0]));
        } else if (name.equals("visitData")) {
            pattern = new DataPattern(
                LibraryFactoryImpl.getDataType((Datatype) args[0]));
        } else if (name.equals("visitDataExcept")) {
            DataType dataType = LibraryFactoryImpl.getDataType((Datatype) args[0]);
            pattern = new DataExceptPattern(dataType, translate(args[1]));
        } else if (name.equals("visitValue")) {
            DataType dataType = LibraryFactoryImpl.getDataType((Datatype) args[0]);
            Data value = LibraryFactoryImpl.getData((Datatype) args[0], args[1]);
            // When getData yields no value, the pattern becomes a plain DataPattern of the value's
            // type.
            pattern = (value == null) ? (Pattern) new DataPattern(dataType) :
                new ValuePattern(value, dataType);
        } else if (name.equals("visitElement")) {
            ElementField field = new ElementField();
            // Registered before the name class and content are translated, so a reference back to
            // this element from inside its own content finds this field.
            patterns.put(self, field);
            // The content is passed as null here and assigned below, after the field is already
            // reachable through patterns.
            field.initialize(translate((NameClass) args[0]), null, builder);
            // Only the source file is wanted here; the returned key is dropped, since defaults are
            // looked up for attribute fields only.
            addSource(self);
            field.pattern = translate(args[1]);
            elementFields.add(field);
            pattern = field;
        } else if (name.equals("visitAttribute")) {
            AttributeField field = new AttributeField();
            // Built in one step with its name class and value pattern; it is memoized only after
            // invoke returns, by translate.
            field.initialize(translate((NameClass) args[0]), translate(args[1]),
                             null, builder);
            attributeFields.add(field);
            // Added together with attributeFields so both lists keep the same index, even when the
            // key is null.
            attributeLocations.add(addSource(self));
            pattern = field;
        } else {
            // An Object method called on the proxy.
            return (name.equals("hashCode") ? (Object) Integer.valueOf(0) :
                    name.equals("equals") ? (Object) Boolean.valueOf(proxy == args[0]) :
                    "PatternVisitor");
        }

        // Results travel through the field pattern, so accept receives null.
        return null;
    }

    // -----------------------------------------------------------------------
    // NameClassVisitor
    // -----------------------------------------------------------------------

    private NameClassBase translate(NameClass jingNameClass)
    {
        // accept calls back one of the visit methods below, which assigns nameClass.
        jingNameClass.accept(this);
        return nameClass;
    }

    public void visitName(com.thaiopensource.xml.util.Name name)
    {
        // Jing's name is converted into this package's Name by namespace URI and local name.
        nameClass = new SingleNameClass(Name.get(name.getNamespaceUri(),
                                                 name.getLocalName()));
    }

    public void visitNsName(String uri)
    {
        nameClass = new NsNameClass(Namespace.get(uri), null);
    }

    public void visitNsNameExcept(String uri, NameClass except)
    {
        nameClass = new NsNameClass(Namespace.get(uri), translate(except));
    }

    public void visitAnyName()
    {
        // A null namespace stands for any namespace in NsNameClass.
        nameClass = new NsNameClass(null, null);
    }

    public void visitAnyNameExcept(NameClass except)
    {
        nameClass = new NsNameClass(null, translate(except));
    }

    public void visitChoice(NameClass nameClass1, NameClass nameClass2)
    {
        // The first translation is kept in a local before the second call overwrites nameClass.
        NameClassBase nc1 = translate(nameClass1);
        nameClass = new ChoiceNameClass(nc1, translate(nameClass2));
    }

    /**
     * The empty name class: any name except any name.
     */
    public void visitNull()
    {
        // containsName is then false for every name: the outer class admits any name and its
        // exception removes all of them.
        nameClass = new NsNameClass(null, new NsNameClass(null, null));
    }

    public void visitError()
    {
        // An error name class is translated like the empty one, containing no name.
        visitNull();
    }

    // -----------------------------------------------------------------------

    /**
     * A SchemaBuilder which builds nothing: it notes the a:defaultValue annotations of
     * attribute patterns, by location, and the prefixes of names. Every parsed item is the
     * Collector itself. Inclusions are not followed: each source file is parsed by itself.
     */
    private static final class Collector
        implements SchemaBuilder, Grammar, IncludedGrammar, Div, Include,
                   DataPatternBuilder, CommentList, ParsedPattern,
                   ParsedNameClass
    {
        /**
         * a:defaultValue strings by location key, filled by makeAttribute.
         */
        public HashMap defaultValues = new HashMap();
        /**
         * PrefixEntry values in first-seen order across all parsed sources, with duplicates
         * skipped.
         */
        public ArrayList prefixes = new ArrayList();

        public void parse(String systemId)
        {
            InputSource in = new InputSource(systemId);
            // DefaultHandler ignores warnings and errors and throws on fatal errors, which the
            // catch in this method absorbs.
            DefaultHandler errorHandler = new DefaultHandler();

            // Chosen by extension, ignoring case: a system id ending in .rnc is read as compact
            // syntax, anything else as XML syntax.
            Parseable parseable =
                systemId.toLowerCase().endsWith(".rnc") ?
                (Parseable) new CompactParseable(in, errorHandler) :
                new SAXParseable(new Sax2XMLReaderCreator(), in, errorHandler);

            try {
                // The Collector is both the schema builder and the scope; every parsed pattern and
                // name class is the Collector itself.
                parseable.parse(this, this);
            } catch (Exception e) {
                // Whatever was noted before the error is kept.
            }
        }

        private static final class LocationImpl implements Location
        {
            /**
             * The location key, built from the same locationKey as addSource, so both parses can
             * be matched.
             */
            public String key;
        }

        private static final class AnnotationsImpl
            implements ElementAnnotationBuilder, ParsedElementAnnotation
        {
            /**
             * The latest a:defaultValue added to this annotation set; any other annotation
             * attribute is ignored.
             */
            public String defaultValue;

            public void addAttribute(String ns, String localName, String prefix,
                                     String value, Location location)
            {
                if (ANNOTATIONS_URI.equals(ns) && "defaultValue".equals(localName)) {
                    defaultValue = value;
                }
            }

            public void addElement(ParsedElementAnnotation annotation) {}
            public void addComment(CommentList comments) {}
            public void addLeadingComment(CommentList comments) {}
            public void addText(String text, Location location,
                                CommentList comments) {}

            public ParsedElementAnnotation makeElementAnnotation()
            {
                // The builder is itself the parsed annotation; nested annotation elements are
                // dropped by addElement.
                return this;
            }
        }

        public ParsedPattern makeAttribute(ParsedNameClass nameClass,
                                           ParsedPattern pattern,
                                           Location location,
                                           Annotations annotations)
        {
            // The casts hold because this Collector makes only LocationImpl locations and
            // AnnotationsImpl annotations; without a location there is no key, so nothing is
            // stored.
            if (annotations != null && location != null &&
                ((AnnotationsImpl) annotations).defaultValue != null) {
                defaultValues.put(((LocationImpl) location).key,
                                  ((AnnotationsImpl) annotations).defaultValue);
            }
            return this;
        }

        public ParsedNameClass makeName(String ns, String localName,
                                        String prefix, Location location,
                                        Annotations annotations)
        {
            // Names without a prefix, and those with the xml prefix, add no entry.
            if (prefix != null && !prefix.equals("xml")) {
                PrefixEntry entry = new PrefixEntry(prefix, Namespace.get(ns));
                if (!prefixes.contains(entry)) {
                    prefixes.add(entry);
                }
            }
            return this;
        }

        public Location makeLocation(String systemId, int line, int column)
        {
            LocationImpl location = new LocationImpl();
            // Same format as addSource's keys, so an attribute declared at the same line and
            // column of the same source yields the same key.
            location.key = locationKey(systemId, line, column);
            return location;
        }

        public Annotations makeAnnotations(CommentList comments, Context context)
        {
            // A fresh instance for each annotation set, so a default value never carries over to
            // another pattern.
            return new AnnotationsImpl();
        }

        public ElementAnnotationBuilder makeElementAnnotationBuilder(
            String ns, String localName, String prefix, Location location,
            CommentList comments, Context context)
        {
            return new AnnotationsImpl();
        }

        // Everything else builds nothing.

        public ParsedPattern makeChoice(ParsedPattern[] patterns, int n,
                                        Location l, Annotations a) { return this; }
        public ParsedPattern makeInterleave(ParsedPattern[] patterns, int n,
                                            Location l, Annotations a) { return this; }
        public ParsedPattern makeGroup(ParsedPattern[] patterns, int n,
                                       Location l, Annotations a) { return this; }
        public ParsedPattern makeOneOrMore(ParsedPattern p, Location l,
                                           Annotations a) { return this; }
        public ParsedPattern makeZeroOrMore(ParsedPattern p, Location l,
                                            Annotations a) { return this; }
        public ParsedPattern makeOptional(ParsedPattern p, Location l,
                                          Annotations a) { return this; }
        public ParsedPattern makeList(ParsedPattern p, Location l,
                                      Annotations a) { return this; }
        public ParsedPattern makeMixed(ParsedPattern p, Location l,
                                       Annotations a) { return this; }
        public ParsedPattern makeEmpty(Location l, Annotations a) { return this; }
        public ParsedPattern makeNotAllowed(Location l, Annotations a) { return this; }
        public ParsedPattern makeText(Location l, Annotations a) { return this; }
        public ParsedPattern makeElement(ParsedNameClass nc, ParsedPattern p,
                                         Location l, Annotations a) { return this; }
        public DataPatternBuilder makeDataPatternBuilder(String library, String type,
                                                         Location l) { return this; }
        public ParsedPattern makeValue(String library, String type, String value,
                                       Context c, String ns, Location l,
                                       Annotations a) { return this; }
        public Grammar makeGrammar(Scope parent) { return this; }
        /**
         * Annotations attached after a pattern is built are dropped; only those handed to
         * makeAttribute are read.
         */
        public ParsedPattern annotate(ParsedPattern p, Annotations a) { return p; }
        public ParsedNameClass annotate(ParsedNameClass nc, Annotations a) { return nc; }
        public ParsedPattern annotateAfter(ParsedPattern p,
                                           ParsedElementAnnotation e) { return p; }
        public ParsedNameClass annotateAfter(ParsedNameClass nc,
                                             ParsedElementAnnotation e) { return nc; }
        public ParsedPattern commentAfter(ParsedPattern p, CommentList c) { return p; }
        public ParsedNameClass commentAfter(ParsedNameClass nc, CommentList c) { return nc; }
        /**
         * External references are not followed; such a source is parsed only if its own patterns
         * put its system id in sourceSystemIds.
         */
        public ParsedPattern makeExternalRef(String uri, String ns, Scope s,
                                             Location l, Annotations a) { return this; }
        public ParsedNameClass makeChoice(ParsedNameClass[] nameClasses, int n,
                                          Location l, Annotations a) { return this; }
        public ParsedNameClass makeNsName(String ns, Location l,
                                          Annotations a) { return this; }
        public ParsedNameClass makeNsName(String ns, ParsedNameClass except,
                                          Location l, Annotations a) { return this; }
        public ParsedNameClass makeAnyName(Location l, Annotations a) { return this; }
        public ParsedNameClass makeAnyName(ParsedNameClass except, Location l,
                                           Annotations a) { return this; }
        public CommentList makeCommentList() { return this; }
        public ParsedPattern makeErrorPattern() { return this; }
        public ParsedNameClass makeErrorNameClass() { return this; }
        /**
         * Returns false: the Collector has no use for comments.
         */
        public boolean usesComments() { return false; }

        public void define(String name, GrammarSection.Combine combine,
                           ParsedPattern p, Location l, Annotations a) {}
        public void topLevelAnnotation(ParsedElementAnnotation e) {}
        public void topLevelComment(CommentList c) {}
        public Div makeDiv() { return this; }
        public Include makeInclude() { return this; }
        public ParsedPattern endGrammar(Location l, Annotations a) { return this; }
        public ParsedPattern endIncludedGrammar(Location l, Annotations a) { return this; }
        public ParsedPattern makeParentRef(String name, Location l,
                                           Annotations a) { return this; }
        public ParsedPattern makeRef(String name, Location l, Annotations a) { return this; }
        public void endDiv(Location l, Annotations a) {}
        /**
         * The included source is not opened here; it is parsed separately only if its own patterns
         * noted its system id.
         */
        public void endInclude(String uri, String ns, Location l, Annotations a) {}

        public void addParam(String name, String value, Context c, String ns,
                             Location l, Annotations a) {}
        public void annotation(ParsedElementAnnotation e) {}
        public ParsedPattern makePattern(Location l, Annotations a) { return this; }
        public ParsedPattern makePattern(ParsedPattern except, Location l,
                                         Annotations a) { return this; }

        public void addComment(String comment, Location l) {}
    }
}
