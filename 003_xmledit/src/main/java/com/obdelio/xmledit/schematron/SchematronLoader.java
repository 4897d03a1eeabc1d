/*
 * Reads a Schematron schema with SAX and builds a Schematron object from it. During parsing, this
 * handler sends each SAX event to the Info object on top of infoStack. Each Info subclass
 * validates its own element, records itself in a shared collection (patternMap, phaseMap, keyList,
 * letList or an enclosing Info's list), and pushes a child Info or a Skip for every nested
 * element. An include element starts a nested parse of the referenced document on the same stacks.
 * After parsing, createSchematron expands abstract patterns and rules, compiles the XPath strings
 * with ExprParser against the collected prefix mappings, and assembles the phases. Errors are
 * collected rather than thrown; load returns null whenever any were recorded, and getErrors
 * returns them.
 */
package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.BooleanExpr;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.PathPattern;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every per-load collection is an instance field that load resets at its start and clears at its
 * end, so one instance must not run two loads at the same time.
 */
public final class SchematronLoader extends DefaultHandler
    implements Constants
{
    /**
     * Result of the most recent load; it is kept after the other state is cleared so that
     * getErrors can still return it.
     */
    private SchematronError errors[] = SchematronError.NO_ERRORS;
    
    /**
     * Root document URL, used as the fallback error location and to detect a document that
     * includes itself.
     */
    private URL schemaURL;
    /**
     * Passed to every ExprParser call and controls whether undeclared prefixes in expressions are
     * accepted.
     */
    private boolean acceptUnknownPrefix;
    
    /**
     * Single resolver shared by ExprParser and Name.parse; it answers from ns-element declarations
     * first and from xmlns mappings second.
     */
    private PrefixToNamespaceImpl prefixToNs = new PrefixToNamespaceImpl();
    /**
     * Set by the schema element's Info and read by createPhases for defaultPhase; stays null when
     * the document has no schema element.
     */
    private SchemaInfo schemaInfo;
    /**
     * KeyInfo entries that have a valid name, match and use, in document order.
     */
    private ArrayList keyList;
    /**
     * Let variables that have no enclosing rule, pattern or phase.
     */
    private ArrayList letList;
    /**
     * Phase id to PhaseInfo; a later phase with the same id replaces the earlier one.
     */
    private HashMap phaseMap;
    /**
     * Holds id to PatternInfo while parsing; doCreatePatterns replaces it with id to Pattern, and
     * createPhases relies on that later form.
     */
    private HashMap patternMap;
    /**
     * Set when any pattern is abstract or uses is-a, so that template expansion runs before rule
     * processing.
     */
    private boolean preProcessPatterns;
    /**
     * Collects errors from parsing and from building; load converts it into the errors array.
     */
    private ArrayList errorList;
    
    // During parsing only.
    private Stack locatorStack;
    /**
     * The top element receives every SAX event; an empty stack means the current element is at top
     * level.
     */
    private Stack/*<Info>*/ infoStack;
    
    public SchematronLoader()
    {
    }
    
    /**
     * Loads a Schematron file.
     *
     * @param schemaFile schema file.
     * @param acceptUnknownPrefix true to accept unknown namespace prefixes
     * (contained in Schematron XPath expressions).
     * @return a loaded Schematron instance. Null if any error occurs while
     * loading. Errors are reported through the {@link #getErrors()}
     * method.
     */
    public Schematron load(File schemaFile, boolean acceptUnknownPrefix)
    {
        // Converts the file to a URL and delegates, so both overloads share the same state
        // handling.
        URL schemaURL = FileUtil.fileToURL(schemaFile);
        return load(schemaURL, acceptUnknownPrefix);
    }
    
    /**
     * Loads a Schematron file.
     *
     * @param schemaURL URL of a Schematron file.
     * @param acceptUnknownPrefix true to accept unknown namespace prefixes
     * (contained in Schematron XPath expressions).
     * @return a loaded Schematron instance. Null if any error occurs while
     * loading. Errors are reported through the {@link #getErrors()}
     * method.
     */
    public Schematron load(URL schemaURL, boolean acceptUnknownPrefix)
    {
        // Resets every field so that nothing carries over from an earlier load on this instance.
        this.schemaURL = schemaURL;
        this.acceptUnknownPrefix = acceptUnknownPrefix;
        
        prefixToNs = new PrefixToNamespaceImpl();
        schemaInfo = null;
        keyList = new ArrayList();
        letList = new ArrayList();
        phaseMap = new HashMap();
        patternMap = new HashMap();
        preProcessPatterns = false;
        errorList = new ArrayList();
        errors = SchematronError.NO_ERRORS;
        
        locatorStack = new Stack();
        infoStack = new Stack();
        
        // ------------------------------------
        
        boolean parseSuccess = parse(schemaURL);
    
        // A document that parsed cleanly but registered no pattern still fails, for example a
        // schema with only ns and phase elements.
        if (errorList.size() == 0 && patternMap.size() == 0)
        {
            errorList.add(new SchematronError(
                schemaURL.toExternalForm(), -1, -1,
                Msg.msg("emptySchema")));
        }
        
        // The stacks are needed only while SAX events arrive, so they are dropped before the build
        // step.
        locatorStack = null;
        infoStack = null;
        
        Schematron sch = null;
        // createSchematron can add more errors while it builds, so the error array is produced
        // only after it has run.
        if (parseSuccess && errorList.size() == 0)
            sch = createSchematron();
        
        errors = (SchematronError[])
            errorList.toArray(SchematronError.NO_ERRORS);
        
        // Clears per-load references; only errors stays, for getErrors.
        errorList = null;
        this.schemaURL = null;
        prefixToNs = null;
        schemaInfo = null;
        keyList = null;
        letList = null;
        phaseMap = null;
        patternMap = null;
        preProcessPatterns = false;
        
        return sch;
    }
    
    /**
     * Returns the errors encountered while loading a Schematron file.
     */
    public SchematronError[] getErrors()
    {
        // Returns the same array until the next load call replaces it.
        return errors;
    }
    
    // ------------------------------------------------------------------------
    
    private Schematron createSchematron()
    {
        // Converts the individual *Info classes into instances of the
        // classes that are exposed to the Schematron class client.
    
        if (!createPatterns())
            return null;
            
        // Phases look up Pattern objects in patternMap, so they can only be built after
        // createPatterns has replaced the map's values.
        LinearHashtable phases = createPhases();
        if (phases == null)
            return null;
        
        // Keys and let variables are both built before the null check, so errors from both lists
        // get reported in one pass.
        KeySpec keys[] = createKeySpecs(keyList);
        LetVariable letvars[] = createLetVariables(letList);
        
        if (keys == null || letvars == null)
            return null;
        
        // Merge the implicitly declared namespace prefixes into the ones
        // declared by the ns elements.
        PrefixEntry prefs[] = prefixToNs.preferredPrefix2.getAll();
        // Runs after every expression has been compiled, so it changes only the prefix table
        // handed to Schematron, not how prefixes were resolved.
        for (int i = 0; i < prefs.length; ++i)
        {
            PrefixEntry pref = prefs[i];
            prefixToNs.preferredPrefix.add(pref.namespace, pref.prefix);
        }
        
        return new Schematron(
            prefixToNs.preferredPrefix.getAll(),
            keys, letvars, phases, schemaURL);
    }
    
    /**
     * Compiles each key's match as a pattern and its use as a variant expression, and returns null
     * if any failed. The error flag is not reset per key, so after one failure the later keys are
     * still parsed and reported but not built.
     */
    private KeySpec[] createKeySpecs(ArrayList keyList)
    {
        int keyCount = keyList.size();
        KeySpec keys[] = new KeySpec[keyCount];
        boolean error = false;
        
        for (int i = 0; i < keyCount; ++i)
        {
            KeyInfo keyInfo = (KeyInfo) keyList.get(i);
            
            PathPattern match = null;
            try
            {
                // For a pre-ISO key without a context attribute, matchString holds the enclosing
                // rule's context.
                match = ExprParser.parsePattern(keyInfo.matchString,
                    prefixToNs, acceptUnknownPrefix);
            }
            catch (ParseException ex)
            {
                // Reports at the key element's recorded position, because the parser has finished
                // and no locator is current.
                addError(keyInfo, Msg.msg("invalidAttribute2",
                    "match", MiscUtil.reason(ex)));
                error = true;
            }
            
            VariantExpr use = null;
            try
            {
                use = ExprParser.parseVariantExpr(keyInfo.useString,
                    prefixToNs, acceptUnknownPrefix);
            }
            catch (ParseException ex)
            {
                addError(keyInfo, Msg.msg("invalidAttribute2",
                    "use", MiscUtil.reason(ex)));
                error = true;
            }
            
            if (!error)
            {
                keys[i] = new KeySpec(keyInfo.name,
                    match, keyInfo.matchString,
                    use, keyInfo.useString,
                    keyInfo.url);
            }
        }
        
        return !error ? keys : null;
    }
    
    /**
     * Uses the position captured by initLocation when the element started, so it works after
     * parsing, when no locator exists.
     */
    private void addError(Info info, String message)
    {
        errorList.add(new SchematronError(
            info.location, info.lineNumber, info.columnNumber, message));
    }
    
    /**
     * Shared empty array returned for empty let lists, so callers never see null except on error.
     */
    private static final LetVariable NO_LET_VARIABLES[] = new LetVariable[0];
    
    /**
     * Shared by top-level, pattern, rule and phase let lists; returns null when any value fails to
     * compile.
     */
    private LetVariable[] createLetVariables(ArrayList letList)
    {
        int letCount = letList.size();
        if (letCount == 0)
            return NO_LET_VARIABLES;
        
        LetVariable letVars[] = new LetVariable[letCount];
        boolean error = false;
        
        for (int i = 0; i < letCount; ++i)
        {
            LetInfo letInfo = (LetInfo) letList.get(i);
            
            VariantExpr value = null;
            try
            {
                value = ExprParser.parseVariantExpr(letInfo.valueString,
                    prefixToNs, acceptUnknownPrefix);
            }
            catch (ParseException ex)
            {
                addError(letInfo, Msg.msg("invalidAttribute2",
                    "value", MiscUtil.reason(ex)));
                error = true;
            }
            
            if (!error)
            {
                letVars[i] = new LetVariable(letInfo.name, value,
                    letInfo.valueString, letInfo.url);
            }
        }
        
        return !error ? letVars : null;
    }
    
    /**
     * Order matters: template expansion copies abstract rules and extends into instance patterns,
     * rule preprocessing then resolves those extends, and only then is everything compiled.
     */
    private boolean createPatterns()
    {
        if (preProcessPatterns)
        {
            if (!preProcessPatterns())
                return false;
        }
        
        if (!preProcessRules())
            return false;
        
        return doCreatePatterns();
    }
    
    /**
     * Builds a replacement map that keeps concrete patterns as they are, replaces each is-a
     * instance with its expansion, and drops abstract patterns, so abstract ones never reach
     * compilation.
     */
    private boolean preProcessPatterns()
    {
        HashMap/*<String, PatternInfo>*/ newMap =
            new HashMap(patternMap.size());
        boolean error = false;
        
        Iterator it = patternMap.values().iterator();
        while (it.hasNext())
        {
            PatternInfo pi = (PatternInfo) it.next();
            
            if (!pi.isAbstract)
            {
                // A pattern without is-a is copied unchanged under its id.
                if (pi.templatePattern == null)
                {
                    newMap.put(pi.id, pi);
                }
                else
                {
                    // Looks up the template by the is-a id among all parsed patterns, including
                    // abstract ones that will not be kept.
                    PatternInfo absPattern = (PatternInfo)
                        patternMap.get(pi.templatePattern);
                    
                    if (absPattern == null)
                    {
                        addError(pi, Msg.msg("elementNotFound",
                            "pattern", pi.templatePattern));
                        error = true;
                    }
                    else if (!absPattern.isAbstract)
                    {
                        // is-a may name only an abstract pattern; a concrete target is an error
                        // even though it exists.
                        addError(pi, Msg.msg("notAbstract",
                            "pattern", pi.templatePattern));
                        error = true;
                    }
                    else
                    {
                        // The expanded pattern keeps the instance's id, so phases that name the
                        // instance find it.
                        PatternInfo newPattern =
                            expandPatternInfo(absPattern, pi);
                        newMap.put(newPattern.id, newPattern);
                    }
                }
            }
        }
        
        // On error patternMap keeps its old contents, which is harmless because createSchematron
        // stops anyway.
        if (error)
            return false;
        
        // Replace patternMap by newMap.
        patternMap = newMap;
        return true;
    }
    
    /**
     * Produces a concrete pattern with the instance's id and location and the template's lets and
     * rules after parameter substitution. preProcessRules comes from the template, so abstract
     * rules and extends inside it are still resolved after expansion.
     */
    private PatternInfo expandPatternInfo(PatternInfo templatePattern,
        PatternInfo instancePattern)
    {
        PatternInfo pi = new PatternInfo();
        pi.location = instancePattern.location;
        pi.url = instancePattern.url;
        pi.lineNumber = instancePattern.lineNumber;
        pi.columnNumber = instancePattern.columnNumber;
        pi.id = instancePattern.id;
        pi.isAbstract = false;
        pi.templatePattern = null;
        pi.letList = new ArrayList();
        pi.ruleList = new ArrayList();
        pi.preProcessRules = templatePattern.preProcessRules;
        pi.paramList = null;
        
        // Retrieve the $param : $value pairs.
        ArrayList paramList = instancePattern.paramList;
        // compareTo orders names in descending order, so a longer name sorts before its own
        // prefix: with parameters ab and a, $ab is replaced before $a can rewrite its first two
        // characters.
        ParamInfo params[] = new ParamInfo[paramList.size()];
        paramList.toArray(params);
        if (params.length > 1)
            Arrays.sort(params);
        
        // ---
        
        ArrayList srcLetList = templatePattern.letList;
        // Pattern-level lets are copied with substitution; the instance's own lets were rejected
        // when it ended.
        int letVarCount = srcLetList.size();
        for (int i = 0; i < letVarCount; ++i)
        {   
            LetInfo srcLet = (LetInfo) srcLetList.get(i);
            pi.letList.add(expandLetInfo(srcLet, params));
        }
        
        ArrayList srcRuleList = templatePattern.ruleList;
        int ruleCount = srcRuleList.size();
        for (int i = 0; i < ruleCount; ++i)
        {   
            RuleInfo srcRule = (RuleInfo) srcRuleList.get(i);
            pi.ruleList.add(expandRuleInfo(srcRule, params));
        }
        
        // ---
        
        return pi;
    }
    
    /**
     * Only the value expression is substituted; the variable name is kept.
     */
    private LetInfo expandLetInfo(LetInfo srcLetInfo, ParamInfo params[])
    {
        LetInfo letInfo = new LetInfo();
        letInfo.location = srcLetInfo.location;
        letInfo.url = srcLetInfo.url;
        letInfo.lineNumber = srcLetInfo.lineNumber;
        letInfo.columnNumber = srcLetInfo.columnNumber;
        letInfo.name = srcLetInfo.name;
        letInfo.valueString =
            substituteParams(srcLetInfo.valueString, params);
        
        return letInfo;
    }
    
    /**
     * Plain textual replacement of each $name by its value, in the sorted parameter order. For
     * example, with parameters ab=X and a=Y, "$ab + $a" becomes "X + $a" and then "X + Y".
     */
    private static final String substituteParams(String expr,
        ParamInfo params[])
    {
        // Strings without a dollar sign cannot contain a parameter reference, so the loop is
        // skipped.
        if (expr.indexOf('$') < 0)
            return expr;
        
        for (int i = 0; i < params.length; ++i)
        {
            ParamInfo pi = params[i];
            expr = StringUtil.replaceAll(expr,
                "$" + pi.name, pi.value);
        }
        
        return expr;
    }
    
    /**
     * Copies the rule with substituted context, lets and assertions. id, isAbstract and
     * containsExtends are kept, so extends inside the template are resolved afterwards against the
     * expanded rules.
     */
    private RuleInfo expandRuleInfo(RuleInfo srcRuleInfo, ParamInfo params[])
    {
        RuleInfo ri = new RuleInfo();
        ri.location = srcRuleInfo.location;
        ri.url = srcRuleInfo.url;
        ri.lineNumber = srcRuleInfo.lineNumber;
        ri.columnNumber = srcRuleInfo.columnNumber;
        ri.id = srcRuleInfo.id;
        ri.isAbstract = srcRuleInfo.isAbstract;
    
        // Abstract rules have no context, so null is copied rather than passed to substitution.
        if (srcRuleInfo.contextString == null)
        {
            ri.contextString = null;
        }
        else
        {
            ri.contextString =
                substituteParams(srcRuleInfo.contextString, params);
        }
        
        ri.letList = new ArrayList();
        ri.assertOrExtendsList = new ArrayList();
        ri.containsExtends = srcRuleInfo.containsExtends;
        
        // ---
        
        ArrayList srcLetList = srcRuleInfo.letList;
        int letVarCount = srcLetList.size();
        for (int i = 0; i < letVarCount; ++i)
        {   
            LetInfo srcLet = (LetInfo) srcLetList.get(i);
            ri.letList.add(expandLetInfo(srcLet, params));
        }
        
        ArrayList srcAssertOrExtendsList = srcRuleInfo.assertOrExtendsList;
        int assertOrExtendsCount = srcAssertOrExtendsList.size();
        for (int i = 0; i < assertOrExtendsCount; ++i)
        {
            // ExtendsInfo carries only a rule id, so it is reused unchanged instead of copied.
            Info assertOrExtends = (Info) srcAssertOrExtendsList.get(i);
            
            if (assertOrExtends instanceof AssertInfo)
            {
                ri.assertOrExtendsList.add(expandAssertInfo(
                    (AssertInfo) assertOrExtends, params));
            }
            else
                ri.assertOrExtendsList.add(assertOrExtends);
        }
        
        return ri;
    }
    
    private AssertInfo expandAssertInfo(AssertInfo srcAssertInfo,
        ParamInfo params[])
    {
        AssertInfo ai;
        // Recreates the same subtype, because createAssertion tells report from assert by
        // instanceof.
        if (srcAssertInfo instanceof ReportInfo)
            ai = new ReportInfo();
        else
            ai = new AssertInfo();
        
        ai.location = srcAssertInfo.location;
        ai.url = srcAssertInfo.url;
        ai.lineNumber = srcAssertInfo.lineNumber;
        ai.columnNumber = srcAssertInfo.columnNumber;
        // The test expression is always non-null here, since only asserts with a test are
        // registered with a rule.
        ai.testString = substituteParams(srcAssertInfo.testString, params);
        
        ai.messagePartList = new ArrayList();
        
        ArrayList list = srcAssertInfo.messagePartList;
        int size = list.size();
        
        for (int i = 0; i < size; ++i)
        {
            Object mpi /* message part info */ = list.get(i);
            Object part = null;
            
            if (mpi instanceof NameInfo)
            {
                NameInfo ni = (NameInfo) mpi;
                // A name element with no path holds no expression, so the original NameInfo is
                // shared.
                if (ni.pathString == null)
                    part = ni;
                else
                {
                    part = new NameInfo(
                        substituteParams(ni.pathString, params));
                }
            }
            else if (mpi instanceof ValueOfInfo)
            {
                ValueOfInfo voi = (ValueOfInfo) mpi;
                part = new ValueOfInfo(
                    substituteParams(voi.selectString, params));
            }
            else /* if (mpi instanceof String) */
            {
                // Literal message text is substituted too, so "$p" written in the message body
                // becomes the parameter's value.
                String s = (String) mpi;
                part = substituteParams(s, params);
            }
            
            ai.messagePartList.add(part);
        }
        
        return ai;
    }
    
    /**
     * Visits only flagged patterns, and keeps going after a failure so that every pattern's errors
     * are reported.
     */
    private boolean preProcessRules()
    {
        boolean error = false;
        
        Iterator it = patternMap.values().iterator();
        while (it.hasNext())
        {
            PatternInfo pi = (PatternInfo) it.next();
            
            if (pi.preProcessRules)
            {
                if (!doPreProcessRules(pi))
                    error = true;
            }
        }
        
        return !error;
    }
    
    /**
     * Rebuilds the pattern's rule list: abstract rules are dropped, concrete rules without extends
     * are kept, and the others are replaced by their expanded copies. The snapshot array stays
     * complete, so lookups can still find abstract rules by id.
     */
    private boolean doPreProcessRules(PatternInfo pattern)
    {
        // Cleared first, so this pattern is not preprocessed a second time.
        pattern.preProcessRules = false;
        
        ArrayList newRuleList = new ArrayList();
        boolean error = false;
        
        RuleInfo oldRuleInfos[] = new RuleInfo[pattern.ruleList.size()];
        pattern.ruleList.toArray(oldRuleInfos);
        
        for (int i = 0; i < oldRuleInfos.length; ++i)
        {
            RuleInfo ruleInfo = oldRuleInfos[i];
            
            if (!ruleInfo.isAbstract)
            {
                if (!ruleInfo.containsExtends)
                    newRuleList.add(ruleInfo);
                else
                {
                    RuleInfo newRuleInfo = preProcessRule(ruleInfo, oldRuleInfos);
                    if (newRuleInfo == null)
                        error = true;
                    else
                        newRuleList.add(newRuleInfo);
                }
            }
        }
        
        if (error)
            return false;
        
        // ---
        
        pattern.ruleList = newRuleList;
        return true;
    }
    
    /**
     * Copies the concrete rule's header and inlines the assertions of every rule it extends;
     * returns null on any resolution error.
     */
    private RuleInfo preProcessRule(RuleInfo concreteRuleInfo,
        RuleInfo patternRuleInfos[])
    {
        // Returns the "extends-expanded" RuleInfo, that is, a RuleInfo whose
        // assertOrExtendsList does not contain any ExtendsInfo.
        
        RuleInfo ruleInfo = new RuleInfo();
        ruleInfo.location = concreteRuleInfo.location;
        ruleInfo.url = concreteRuleInfo.url;
        ruleInfo.lineNumber = concreteRuleInfo.lineNumber;
        ruleInfo.columnNumber = concreteRuleInfo.columnNumber;
        ruleInfo.id = concreteRuleInfo.id;
        ruleInfo.isAbstract = false;
        ruleInfo.contextString = concreteRuleInfo.contextString;
        // The let list is shared with the original rule rather than copied.
        ruleInfo.letList = concreteRuleInfo.letList;
        
        ruleInfo.assertOrExtendsList = new ArrayList();
        ruleInfo.containsExtends = false;
        
        // Holds the ids of abstract rules currently being inlined, so a cycle can be detected.
        Stack/*<String>*/ stack = new Stack();
        if (collectAssertions(concreteRuleInfo.assertOrExtendsList,
            patternRuleInfos, stack, ruleInfo.assertOrExtendsList))
        {
            return ruleInfo;
        }
        else
            return null;
    }
    
    /**
     * Depth-first inlining that keeps document order. For example, a rule with [extends A, assert
     * r1], where A holds [assert a1, extends B] and B holds [assert a2], yields [a1, a2, r1] in
     * targetList.
     */
    private boolean collectAssertions(ArrayList assertOrExtendsList,
        RuleInfo patternRuleInfos[], Stack stack, ArrayList targetList)
    {
        int assertOrExtendsCount = assertOrExtendsList.size();
        
        for (int i = 0; i < assertOrExtendsCount; ++i)
        {   
            Info assertOrExtends = (Info) assertOrExtendsList.get(i);
            
            if (assertOrExtends instanceof ExtendsInfo)
            {
                String extendsRuleId = ((ExtendsInfo) assertOrExtends).rule;
                
                RuleInfo extendsRuleInfo = null;
                // Searches only the rules of the same pattern; with duplicate ids the first rule
                // wins.
                for (int j = 0; j < patternRuleInfos.length; ++j)
                {
                    if (extendsRuleId.equals(patternRuleInfos[j].id))
                    {
                        extendsRuleInfo = patternRuleInfos[j];
                        break;
                    }
                }
                
                if (extendsRuleInfo == null)
                {
                    addError(assertOrExtends, Msg.msg("elementNotFound",
                        "rule", extendsRuleId));
                    return false;
                }
                
                // Only abstract rules may be extended.
                if (!extendsRuleInfo.isAbstract)
                {
                    addError(assertOrExtends, Msg.msg("notAbstract",
                        "rule", extendsRuleId));
                    return false;
                }
                
                boolean infiniteLoop = false;
                // A cycle exists when the id is already being expanded: with A extends B and B
                // extends A, the stack is [A, B] when A is met again.
                for (int j = stack.size()-1; j >= 0; --j)
                {
                    String previousExtendsId = (String) stack.get(j);
                    if (extendsRuleId.equals(previousExtendsId))
                    {
                        infiniteLoop = true;
                        break;
                    }
                }
                
                if (infiniteLoop)
                {
                    addError(assertOrExtends, Msg.msg("infiniteLoop",
                        "extends"));
                    return false;
                }
                
                // Pushed only for the duration of the recursion, so a rule that extends the same
                // abstract rule twice in sequence is not taken for a loop.
                stack.push(extendsRuleId);
                boolean collected = collectAssertions(
                    extendsRuleInfo.assertOrExtendsList, patternRuleInfos, stack, targetList);
                stack.pop();
                
                if (!collected)
                    return false;
            }
            else
                targetList.add(assertOrExtends);
        }
        
        return true;
    }
    
    /**
     * Converts every remaining PatternInfo into a Pattern under the same id; phases later look
     * patterns up by those ids.
     */
    private boolean doCreatePatterns()
    {
        boolean error = false;
        HashMap newMap = new HashMap();
        
        Iterator it = patternMap.values().iterator();
        while (it.hasNext())
        {
            PatternInfo pattern = (PatternInfo) it.next();
            
            Pattern newPattern = createPattern(pattern);
            if (newPattern == null)
                error = true;
            else
                newMap.put(pattern.id, newPattern);
        }
        
        if (error)
            return false;
        
        // Replace patternMap by newMap.
        patternMap = newMap;
        return true;
    }
    
    /**
     * Returns null if any rule or let fails, after trying all of them so that every error gets
     * recorded.
     */
    private Pattern createPattern(PatternInfo pattern)
    {
        Rule rules[];
        LetVariable letvars[];
        boolean error = false;
        
        ArrayList srcRules = pattern.ruleList;
        int ruleCount = srcRules.size();
        rules = new Rule[ruleCount];
        for (int i = 0; i < ruleCount; ++i)
        {
            Rule rule = createRule((RuleInfo) srcRules.get(i));
            if (rule == null)
                error = true;
            else
                rules[i] = rule;
        }
        
        // ---
        
        letvars = createLetVariables(pattern.letList);
        if (letvars == null)
            error = true;
        
        if (error)
            return null;
        
        // ---
        
        String id = pattern.id.startsWith("#") ? null : pattern.id;
        
        // Ids that start with '#' were generated for patterns without an id, and for those the
        // Pattern receives null.
        return new Pattern(id, letvars, rules);
    }
    
    /**
     * Compiles the context pattern, each assertion and the let variables; returns null if any
     * fails, after recording every error.
     */
    private Rule createRule(RuleInfo ruleInfo)
    {
        PathPattern context = null;
        Assertion assertions[];
        LetVariable letvars[];
        
        boolean error = false;
        
        try
        {
            // contextString is non-null here, because only concrete rules with a context are
            // registered and abstract rules have been removed.
            context = ExprParser.parsePattern(ruleInfo.contextString,
                prefixToNs, acceptUnknownPrefix);
        }
        catch (ParseException ex)
        {
            addError(ruleInfo, Msg.msg("invalidAttribute2",
                "context", MiscUtil.reason(ex)));
            error = true;
        }
        
        ArrayList srcAssertions = ruleInfo.assertOrExtendsList;
        int assertCount = srcAssertions.size();
        assertions = new Assertion[assertCount];
        
        for (int i = 0; i < assertCount; ++i)
        {
            // The cast relies on preprocessing: every rule that contained extends flagged its
            // pattern, and those ExtendsInfo entries were replaced by assertions.
            Assertion assertion = createAssertion((AssertInfo)
                srcAssertions.get(i));
            
            if (assertion == null)
                error = true;
            else
                assertions[i] = assertion;
        }
        
        // ---
        
        letvars = createLetVariables(ruleInfo.letList);
        if (letvars == null)
            error = true;
        
        if (error)
            return null;
        
        // ---
        
        Rule rule = new Rule(context,
            ruleInfo.contextString,
            letvars, assertions);
        
        return rule;
    }
    
    /**
     * Compiles the test as a boolean expression and each message part into its Message.Part; any
     * parse failure makes the result null.
     */
    private Assertion createAssertion(AssertInfo assertInfo)
    {
        BooleanExpr test = null;
        boolean error = false;
        
        try
        {
            test = ExprParser.parseBooleanExpr(assertInfo.testString,
                prefixToNs, acceptUnknownPrefix);
        }
        catch (ParseException ex)
        {
            addError(assertInfo, Msg.msg("invalidAttribute2",
                "test", MiscUtil.reason(ex)));
            
            error = true;
        }
        
        // ---
        
        ArrayList srcMessageParts = assertInfo.messagePartList;
        int size = srcMessageParts.size();
        Message.Part parts[] = new Message.Part[size];
        
        for (int i = 0; i < size; ++i)
        {
            Object mpi /* message part info */ =
                srcMessageParts.get(i);
            
            Message.Part part = null;
            
            if (mpi instanceof NameInfo)
            {
                NameInfo ni = (NameInfo) mpi;
                
                NodeSetExpr path = null;
                // A name element without a path produces a Message.Name with a null expression.
                if (ni.pathString != null)
                {
                    try
                    {
                        path = ExprParser.parseNodeSetExpr(ni.pathString,
                            prefixToNs, acceptUnknownPrefix);
                    }
                    catch (ParseException ex)
                    {
                        addError(assertInfo, Msg.msg("invalidAttribute2",
                            "path", MiscUtil.reason(ex)));
                        
                        error = true;
                    }
                }
                
                part = new Message.Name(path, ni.pathString);
            }
            else if (mpi instanceof ValueOfInfo)
            {
                ValueOfInfo voi = (ValueOfInfo) mpi;
                
                StringExpr select = null;
                try
                {
                    select = ExprParser.parseStringExpr(voi.selectString,
                        prefixToNs, acceptUnknownPrefix);
                }
                catch (ParseException ex)
                {
                    addError(assertInfo, Msg.msg("invalidAttribute2",
                        "select", MiscUtil.reason(ex)));
                    
                    error = true;
                }
                
                part = new Message.ValueOf(select, voi.selectString);
            }
            else /* if (mpi instanceof String) */
            {
                String s = (String) mpi;
                
                // Text parts were already whitespace-compressed and edge-trimmed when the
                // assertion element ended.
                part = new Message.Text(s);
            }
            
            parts[i] = part;
        }
        
        // All parts are built before this check so that every bad expression is reported; an
        // assertion with no message parts gets a null Message.
        if (error)
            return null;
        
        // ---
        
        Message message = parts.length == 0 ? null :
            new Message(parts, assertInfo.url);
        
        // ---
        
        return new Assertion(test, assertInfo.testString,
            (assertInfo instanceof ReportInfo),
            message, assertInfo.url);
    }
    
    /**
     * Builds the phase table keyed by phase id. It adds "#DEFAULT" as a second key for the
     * schema's default phase and "#ALL" for a phase that holds every compiled pattern.
     */
    private LinearHashtable createPhases()
    {
        LinearHashtable phases = new LinearHashtable();
        boolean error = false;
        
        Iterator phIt = phaseMap.values().iterator();
        while (phIt.hasNext())
        {
            PhaseInfo ph = (PhaseInfo) phIt.next();
            
            ArrayList activeList = ph.activeList;
            int count = activeList.size();
            Pattern patterns[] = new Pattern[count];
            
            for (int i = 0; i < count; ++i)
            {
                ActiveInfo active = (ActiveInfo) activeList.get(i);
                // patternMap now holds compiled Pattern objects, so the active element's id is
                // resolved against patterns that survived expansion; abstract patterns are not
                // found.
                Pattern pattern = (Pattern) patternMap.get(active.pattern);
                
                if (pattern == null)
                {
                    addError(active, Msg.msg("elementNotFound",
                        "pattern", active.pattern));
                    error = true;
                }
                else
                    patterns[i] = pattern;
            }
            
            // Phase lets are compiled separately for each phase.
            LetVariable letvars[] = createLetVariables(ph.letList);
            if (letvars == null)
                error = true;
            
            // ---
            
            if (!error)
            {
                // Once any phase has failed, later phases are still checked for errors but no
                // longer stored.
                phases.put(ph.id,
                    new Phase(ph.id, letvars, patterns));
            }
        }
        
        // defaultPhase must name a phase that was stored; otherwise it is reported at the schema
        // element.
        if (schemaInfo != null && schemaInfo.defaultPhase != null)
        {
            Phase phase = (Phase) phases.get(schemaInfo.defaultPhase);
            if (phase == null)
            {
                addError(schemaInfo, Msg.msg("elementNotFound",
                    "phase", schemaInfo.defaultPhase));
                error = true;
            }
            else
                phases.put("#DEFAULT", phase);
        }
        
        if (error)
            return null;
        
        // ---
        
        Pattern allPatterns[] = new Pattern[patternMap.size()];
        // The order of patterns in "#ALL" follows HashMap iteration, not document order.
        patternMap.values().toArray(allPatterns);
        // "#ALL" is added last, so a phase with that id in the document is overwritten.
        Phase allPhase = new Phase("#ALL",
            NO_LET_VARIABLES, allPatterns);
        phases.put("#ALL", allPhase);
        
        return phases;
    }
    
    // ------------------------------------------------------------------------
    
    private boolean parse(URL schemaURL)
    {
        // Parses one document with this object as handler. It is called for the root and again,
        // recursively, for each include, so the stacks cover nested parses.
        SAXParser parser;
        boolean parseSuccess = false;
        
        try
        {
            SAXParserFactory pf = SAXParserFactory.newInstance();
            // Namespace awareness is required, because every Info decides by namespace URI and
            // local name, never by prefix.
            pf.setNamespaceAware(true);
            pf.setValidating(false);
            
            parser = pf.newSAXParser();
            
            // Entities go through the catalog resolver.
            parser.getXMLReader().setEntityResolver(
                XMLCatalogs.getEntityResolver());
        }
        catch (Exception ex)
        {
            // Parser setup failure is reported at the URL being parsed, with no line or column.
            errorList.add(new SchematronError(schemaURL.toExternalForm(), -1, -1,
                Msg.msg("cannotCreateParser", MiscUtil.reason(ex))));
            return false;
        }
        
        try
        {
            // Parsing by system id makes the locator report this URL, which pushInclude uses to
            // resolve relative hrefs.
            parser.parse(schemaURL.toExternalForm(), this);
            parseSuccess = true;
        }
        catch (IOException ex)
        {
            // An I/O failure, such as a missing included file, is reported at the URL that could
            // not be read.
            errorList.add(new SchematronError(schemaURL.toExternalForm(), -1, -1,
                Msg.msg("cannotParse", schemaURL, MiscUtil.reason(ex))));
        }
        catch (SAXException ex)
        {}
        catch (StopParsingException ex)
        {}
        
        // A SAXException comes from fatalError, which has already recorded it. A
        // StopParsingException comes from a failed nested include whose error the inner parse
        // recorded. Both leave the result false.
        return parseSuccess;
    }
    
    /**
     * One locator per document, included ones among them; the top is the document currently being
     * read.
     */
    public void setDocumentLocator(Locator locator)
    {
        locatorStack.push(locator);
    }
    
    public void endDocument() throws SAXException
    {
        // Restores the including document's locator when a nested parse finishes.
        locatorStack.pop();
    }
    
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Every xmlns declaration anywhere, in any included file, is recorded globally regardless
        // of its scope. ns elements still take precedence in lookups. A default namespace gives
        // no prefix: unprefixed names in expressions have no namespace.
        if (prefix.length() > 0)
            prefixToNs.preferredPrefix2.add(Namespace.get(uri), prefix);
    }
    
    /**
     * Top-level dispatch. Inside a recognized element the top Info handles the event; otherwise
     * only Schematron elements and XSLT keys start a new Info.
     */
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException
    {
        Info info = (Info) topOfStack(infoStack);
        if (info != null) // true if within an element being processed.
        {
            info.startElement(uri, localName, attributes);
            return;
        }
        
        // The following code examines 'uri' only. Namespace prefixes (like
        // sch:pattern or xsl:stylesheet) have local scope whereas the
        // namespace URIs they point to have global scope.
        
        info = null;
        
        // Unrecognized top-level elements push nothing, so any Schematron elements they contain
        // are still handled here as top-level elements.
        if (isISONsOrPreISONs(uri))
        {
            if ("pattern".equals(localName))
            {
                info = new PatternInfo();
            }
            else if ("phase".equals(localName))
            {
                info = new PhaseInfo();
            }
            else if ("ns".equals(localName))
            {
                info = new NsInfo();
            }
            else if ("let".equals(localName))
            {
                info = new LetInfo();
            }
            else if ("schema".equals(localName))
            {
                info = new SchemaInfo();
            }
            else if ("include".equals(localName))
            {
                // On success pushInclude has pushed an IncludeInfo, which stays on the stack until
                // this include element's end tag pops it.
                if (pushInclude(attributes.getValue("href"),
                    new String[] {
                        "ns", "let", "key",
                        "phase", "pattern" }))
                {
                    return;
                }
                    
                // After a failed include, Skip swallows the element up to its matching end tag.
                info = new Skip(uri, "include");
            }
        }
        else if (isXSLTNs(uri))
        {
            // XSLT keys are accepted at top level from either Schematron namespace version's
            // documents.
            if ("key".equals(localName))
                info = new KeyInfo();
        }
        
        if (info != null)
        {
            // The new Info receives its own start tag first, which is where it reads attributes
            // and registers itself.
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    /**
     * Returns null on an empty stack, so callers can test for "no enclosing element" without a
     * try.
     */
    private static final Object topOfStack(Stack stack)
    {
        return stack.empty() ? null : stack.peek();
    }

    /**
     * True for the ISO Schematron namespace or for the older pre-ISO one.
     */
    private static final boolean isISONsOrPreISONs(String uri)
    {
        return "http://purl.oclc.org/dsdl/schematron".equals(uri) || isPreISONs(uri);
    }
    
    private static final boolean isPreISONs(String uri)
    {
        return "http://www.ascc.net/xml/schematron".equals(uri);
    }
    
    private static final boolean isXSLTNs(String uri)
    {
        return "http://www.w3.org/1999/XSL/Transform".equals(uri);
    }
    
    /**
     * Resolves href against the current document's URL through the catalogs and rejects the root
     * URL or any URL that is already open higher on the stack. It then parses the target
     * synchronously under a new IncludeInfo. Returns false, with an error recorded, on a bad href
     * or a loop, and throws StopParsingException if the nested parse fails.
     */
    private boolean pushInclude(String href, String allowedNames[])
    {
        URL includeURL = null;
        
        if (href != null)
        {
            href = href.trim();
            if (href.length() > 0)
            {
                try
                {
                    // A malformed result leaves includeURL null and is reported below as an
                    // invalid href.
                    includeURL = XMLCatalogs.resolveURI(href, getLocatorURL());
                }
                catch (MalformedURLException ex)
                {}
            }
        }
        
        if (includeURL == null)
        {
            addError(Msg.msg("missingOrInvalidAttribute",
                "href"));
            return false;
        }
        
        // ---
        
        boolean infiniteLoop = false;
        
        // The root is checked on its own, because no IncludeInfo is on the stack for it.
        if (!includeURL.equals(schemaURL))
        {
            // Look for a possible infinite loop.
            for (int i = infoStack.size()-1; i >= 0; --i)
            {
                Info info = (Info) infoStack.get(i);
                if (info instanceof IncludeInfo)
                {
                    URL up = ((IncludeInfo) info).includeURL;
                    if (includeURL.equals(up))
                    {
                        infiniteLoop = true;
                        break;
                    }
                }
            }
        }
        else
            infiniteLoop = true;
        
        if (infiniteLoop)
        {
            addError(Msg.msg("infiniteLoop", "include"));
            return false;
        }
        
        // ---

        infoStack.push(new IncludeInfo(includeURL, allowedNames));
        
        // IncludeInfo is pushed before parsing so that the nested document's elements are routed
        // to it and nested loop checks find its URL.
        if (!parse(includeURL))
            throw new StopParsingException();
        
        return true;
    }
    
    /**
     * Returns null when there is no current document or its system id is not a valid URL.
     */
    private URL getLocatorURL()
    {
        URL locatorURL = null;
        
        Locator locator = (Locator) topOfStack(locatorStack);
        if (locator != null)
        {
            try
            {
                locatorURL = new URL(locator.getSystemId());
            }
            catch (MalformedURLException ex)
            {}
        }
        
        return locatorURL;
    }
    
    /**
     * Reports at the current parse position, so it is meaningful only while SAX events are being
     * processed.
     */
    private void addError(String message)
    {
        String location;
        int lineNumber, columnNumber;
        
        Locator locator = (Locator) topOfStack(locatorStack);
        if (locator != null)
        {
            location = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
        else
        {
            location = schemaURL.toExternalForm();
            lineNumber = columnNumber = -1;
        }
        
        errorList.add(new SchematronError(
            location, lineNumber, columnNumber, message));
    }
    
    /**
     * Only AssertInfo keeps text; every other Info ignores characters.
     */
    public void characters(char ch[],int start, int length) throws SAXException
    {
        Info info = (Info) topOfStack(infoStack);
        if (info != null)
            info.characters(ch, start, length);
    }

    /**
     * The top Info decides whether this end tag closes it and pops it.
     */
    public void endElement(String uri,String localName,String qName) throws SAXException
    {
        Info info = (Info) topOfStack(infoStack);
        if (info != null)
            info.endElement(uri, localName);
    }

    /**
     * Recoverable parse errors are handled as fatal, so any XML error ends the load.
     */
    public void error(SAXParseException ex) throws SAXException
    {
        fatalError(ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException
    {
        errorList.add(new SchematronError(
            ex.getSystemId(), ex.getLineNumber(), ex.getColumnNumber(),
            Msg.msg("xmlSyntax", ex.getMessage())));
        // Rethrowing aborts the parse; parse catches the exception and returns false.
        throw ex;
    }
    
    // ------------------------------------------------------------------------
    
    private static final boolean hasAttribute(Attributes attributes,
        String localName)
    {
        // Attributes.getValue(String) looks up by qualified name, so only unprefixed attributes
        // match here and in the helpers below.
        return attributes.getValue(localName) != null;
    }
    
    private static final Boolean getBoolean(Attributes attributes,
        String localName)
    {
        // Accepts exactly "true" or "false" after trimming; "1" or "TRUE" gives null, which
        // callers report as invalid.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        if ("true".equals(s))
            return Boolean.TRUE;
        else if ("false".equals(s))
            return Boolean.FALSE;
        else
            return null;
    }
    
    private static final String getId(Attributes attributes,
        String localName)
    {
        // The trimmed value must be an XML Name; otherwise null.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        if (!XMLUtil.isName(s))
            return null;
        
        return s;
    }
    
    private static final String getNCName(Attributes attributes,
        String localName)
    {
        // Like getId but requires an NCName, so a value with a colon is rejected.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        if (!XMLUtil.isNCName(s))
            return null;
        
        return s;
    }
    
    private static final String getAnyURI(Attributes attributes,
        String localName)
    {
        // The value is checked only for URI syntax via java.net.URI; the trimmed string is
        // returned, not the parsed URI.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        try
        {
            new java.net.URI(s);
        }
        catch (URISyntaxException ex)
        {
            return null;
        }
        
        return s;
    }
    
    private static final String getNonEmptyString(Attributes attributes,
        String localName)
    {
        // A value made only of whitespace counts as missing.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        if (s.length() == 0)
            return null;
        
        return s;
    }
    
    private static final String getNonEmptyToken(Attributes attributes,
        String localName)
    {
        // Collapses inner whitespace as well as trimming, so the returned token has single
        // internal spaces.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = XMLUtil.collapseWhiteSpace(s);
        if (s.length() == 0)
            return null;
        
        return s;
    }
    
    private Name getName(Attributes attributes, String localName)
    {
        // The QName is resolved now with the prefixes known so far, so the key's prefix must be
        // declared earlier in the document.
        String s = attributes.getValue(localName);
        if (s == null)
            return null;
        
        s = s.trim();
        
        Name name = Name.parse(s, true, prefixToNs);
        
        return name;
    }
    
    /**
     * Returns the nearest enclosing Info of exactly this class, so subclasses do not match;
     * returns null if there is none.
     */
    private Info findInfo(Class infoClass)
    {
        for (int i = infoStack.size()-1; i >= 0; --i)
        {
            Info info = (Info) infoStack.get(i);
            if (info.getClass() == infoClass)
                return info;
        }
        
        return null;
    }

    // ------------------------------------------------------------------------
    
    private abstract class Info
    {
        /**
         * System id of the element's document; together with lineNumber and columnNumber it is
         * used for errors reported after parsing.
         */
        public String location;
        /**
         * Stays null when the system id is not a valid URL.
         */
        public URL url;
        public int lineNumber;
        public int columnNumber;
        
        /**
         * Called with the element's own start tag and then with the start of each direct child,
         * because a child's Info becomes the top once pushed.
         */
        public abstract void startElement(String uri,String localName,
            Attributes attributes);
        
        public void characters(char ch[], int start, int length)
        {
        }
        
        /**
         * Any end tag reaching a leaf Info is its own, because every child element had its own
         * Info pushed.
         */
        public void endElement(String uri,String localName)
        {
            infoStack.pop();
        }
        
        /**
         * Called once per Info on its own start tag; callers use location == null to tell their
         * own start from a nested element of the same name.
         */
        protected void initLocation()
        {
            Locator locator = (Locator) topOfStack(locatorStack);
            if (locator != null)
            {
                location = locator.getSystemId();
                
                try
                {
                    url = new URL(location);
                }
                catch (MalformedURLException ex)
                {}
                
                lineNumber = locator.getLineNumber();
                columnNumber = locator.getColumnNumber();
            }
            else
            {
                location = schemaURL.toExternalForm();
                url = schemaURL;
                lineNumber = columnNumber = -1;
            }
        }
    }
    
    // ------------------------------------------------------------------------
    
    private final class Skip extends Info
    {
        /**
         * Name of the skipped element, counted so that same-name descendants do not end the skip
         * early.
         */
        private String skippedNamespaceURI, skippedLocalName;
        /**
         * For example, for <x><x/></x> the count goes 1, 2, 1, 0 and the Skip pops only at the
         * outer end tag.
         */
        private int nesting;
        
        public Skip(String namespaceURI, String localName)
        {
            skippedNamespaceURI = namespaceURI;
            skippedLocalName = localName;
        }
        
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            if (skippedNamespaceURI.equals(uri) &&
                skippedLocalName.equals(localName))
            {
                // The first increment comes from the Skip's own start tag, which its creator
                // passes right after pushing it.
                nesting += 1;
            }
        }
        
        public void endElement(String uri,String localName)
        {
            if (skippedNamespaceURI.equals(uri) &&
                skippedLocalName.equals(localName))
            {
                nesting -= 1;
                // End tags of other elements are ignored.
                if (nesting == 0)
                    infoStack.pop();
            }
        }
    }
    
    // ------------------------------------------------------------------------
    
    private final class IncludeInfo extends Info
    {
        /**
         * Read by pushInclude to detect an include loop through this document.
         */
        public URL includeURL;
        private String allowedNames[];
        /**
         * key is kept apart from the other allowed names, because it is accepted only from the
         * XSLT namespace or the pre-ISO namespace.
         */
        private boolean allowKey;
        
        public IncludeInfo(URL includeURL, String allowedNames[])
        {
            this.includeURL = includeURL;
            
            // allowedNames then lists only names valid in the Schematron namespaces.
            if (StringUtil.contains(allowedNames, "key"))
            {
                this.allowKey = true;
                this.allowedNames =
                    StringUtil.remove(allowedNames, "key");
            }
            else
            {
                this.allowKey = false;
                this.allowedNames = allowedNames;
            }
        }
        
        /**
         * Routes the included document's elements, its root element first. Allowed names get their
         * normal Info, which registers with the nearest enclosing Info beyond this one, for
         * example the pattern that contained the include. Everything else is skipped with its
         * whole subtree.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri))
            {
                // key passes this test regardless and is checked against allowKey and the
                // namespace below.
                if (StringUtil.contains(allowedNames, localName) ||
                    "key".equals(localName))
                {
                    // Names allowed by the current context reach their own Info, whose start tag
                    // handling requires a matching parent on the stack.
                    if ("pattern".equals(localName))
                        info = new PatternInfo();
                    else if ("phase".equals(localName))
                        info = new PhaseInfo();
                    else if ("rule".equals(localName))
                        info = new RuleInfo();
                    else if ("assert".equals(localName))
                        info = new AssertInfo();
                    else if ("report".equals(localName))
                        info = new ReportInfo();
                    else if ("active".equals(localName))
                        info = new ActiveInfo();
                    else if ("key".equals(localName) &&
                             allowKey && isPreISONs(uri))
                        info = new KeyInfo();
                    else if ("let".equals(localName))
                        info = new LetInfo();
                    else if ("ns".equals(localName))
                        info = new NsInfo();
                    else if ("extends".equals(localName))
                        info = new ExtendsInfo();
                    else if ("param".equals(localName))
                        info = new ParamInfo();
                    else if ("schema".equals(localName))
                        info = new SchemaInfo();
                    else if ("key".equals(localName))
                    {
                        if (allowKey && isPreISONs(uri))
                            info = new KeyInfo();
                    }
                }
                else if ("include".equals(localName))
                {
                    // key is appended back so that a nested include in the included document
                    // inherits the same permissions.
                    String allowedNames2[] = this.allowedNames;
                    if (allowKey)
                        allowedNames2 = StringUtil.append(
                            allowedNames, "key");
                    
                    // A failed nested include falls through to Skip.
                    if (pushInclude(attributes.getValue("href"), allowedNames2))
                        return;
                }
            }
            else if (isXSLTNs(uri))
            {
                // XSLT keys in an included document count only where key was allowed.
                if (allowKey &&
                    "key".equals(localName))
                    info = new KeyInfo();
            }
            
            // Anything unrecognized, including elements from other namespaces, is skipped along
            // with its content.
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private final class SchemaInfo extends Info
    {
        /**
         * Raw id of the default phase; null when absent or invalid.
         */
        public String defaultPhase;
        
        public SchemaInfo()
        {
        }
        
        /**
         * The first call is the schema element itself. Later calls route top-level children, and a
         * nested schema element is skipped.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri))
            {
                if ("schema".equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();
                        
                        if (hasAttribute(attributes, "defaultPhase"))
                        {
                            defaultPhase = getId(attributes, "defaultPhase");
                            if (defaultPhase == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "defaultPhase"));
                            }
                        }
                        
                        String queryBinding = getNonEmptyToken(attributes,
                            "queryBinding");
                        // Only an absent queryBinding or "xslt" in any letter case is accepted;
                        // for example "xslt2" is reported as unsupported.
                        if (queryBinding != null &&
                            !"xslt".equalsIgnoreCase(queryBinding))
                        {
                            addError(Msg.msg("unsupportedQueryBinding",
                                queryBinding));
                        }
                        
                        // Registers itself for createPhases and stays on the stack to route the
                        // schema's children.
                        schemaInfo = this;
                        return;
                    }
                }
                else if ("pattern".equals(localName))
                {
                    info = new PatternInfo();
                }
                else if ("phase".equals(localName))
                {
                    info = new PhaseInfo();
                }
                else if ("ns".equals(localName))
                {
                    info = new NsInfo();
                }
                else if ("let".equals(localName))
                {
                    info = new LetInfo();
                }
                else if ("include".equals(localName))
                {
                    // Includes under schema accept the same top-level elements as a document
                    // without a schema root.
                    if (pushInclude(attributes.getValue("href"),
                        new String[] {
                            "ns", "let", "key",
                            "phase", "pattern" }))
                    {
                        return;
                    }
                }
            }
            else if (isXSLTNs(uri))
            {
                if ("key".equals(localName))
                    info = new KeyInfo();
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private final class NsInfo extends Info
    {   
        public NsInfo()
        {
        }
        
        /**
         * Leaf element: it records prefix to namespace in the ns-declared table and skips any
         * children.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri) &&
                "ns".equals(localName))
            {
                if (location == null)
                {
                    initLocation();
                    
                    String prefix = getNCName(attributes, "prefix");
                    if (prefix == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "prefix"));
                    }
                    
                    String nsURI = getAnyURI(attributes, "uri");
                    if (nsURI == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "uri"));
                    }
                    
                    // A bad prefix and a bad uri are each reported, and the mapping is added only
                    // when both are valid.
                    if (prefix != null && nsURI != null)
                    {
                        prefixToNs.preferredPrefix.add(
                            Namespace.get(nsURI), prefix);
                    }
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private final class KeyInfo extends Info
    {
        public Name name;
        public String matchString;
        public String useString;
        
        public KeyInfo()
        {
        }
        
        /**
         * Reads either an XSLT key (match and use) or a pre-ISO key (context and path) and
         * registers it only if it has a name, a match and a use.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            boolean preISO = false;
            
            // Because || short-circuits, preISO is assigned only when the XSLT test fails, so it
            // is false for XSLT keys.
            if ((isXSLTNs(uri) ||
                 (preISO = isPreISONs(uri))) &&
                "key".equals(localName))
            {
                if (location == null)
                {
                    initLocation();
                    
                    name = getName(attributes, "name");
                    if (name == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "name"));
                    }
                    
                    String matchAttr = preISO ? "context" : "match";
                    matchString = getNonEmptyString(attributes, matchAttr);
                    
                    // A pre-ISO key without a context attribute takes the context of its enclosing
                    // rule. An empty context attribute does not fall back and is reported as
                    // empty.
                    if (matchString == null &&
                        preISO && !hasAttribute(attributes, "context"))
                    {
                        RuleInfo ruleInfo = (RuleInfo) findInfo(RuleInfo.class);
                        if (ruleInfo != null)
                        {
                            // Use key's parent rule's context.
                            matchString = ruleInfo.contextString;
                        }
                    }
                    
                    if (matchString == null)
                    {
                        addError(Msg.msg("missingOrEmptyAttribute",
                            matchAttr));
                    }
                    
                    String useAttr = preISO ? "path" : "use";
                    useString = getNonEmptyString(attributes, useAttr);
                    if (useString == null)
                    {
                        addError(Msg.msg("missingOrEmptyAttribute",
                            useAttr));
                    }
                    
                    // An incomplete key is not registered, but it stays on the stack until its end
                    // tag.
                    if (name != null && matchString != null && useString != null)
                        keyList.add(this);
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private final class LetInfo extends Info
    {
        public String name;
        public String valueString;
        
        public LetInfo()
        {
        }
        
        /**
         * Registers the let with the nearest rule, pattern or phase, or with the top-level list.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri) &&
                "let".equals(localName))
            {
                if (location == null)
                {
                    initLocation();

                    name = getNCName(attributes, "name");
                    if (name == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "name"));
                    }
                    
                    valueString = getNonEmptyString(attributes, "value");
                    if (valueString == null)
                    {
                        addError(Msg.msg("missingOrEmptyAttribute",
                            "value"));
                    }
                    
                    // The name must be an NCName and the value non-empty; otherwise the let is
                    // reported and not registered.
                    if (name != null && valueString != null)
                        findLetList().add(this);
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }

        /**
         * Searches up the stack past IncludeInfo entries, so a let in an included document joins
         * the list of the element that contained the include.
         */
        private ArrayList/*<LetInfo>*/ findLetList()
        {
            for (int i = infoStack.size()-1; i >= 0; --i)
            {
                Info info = (Info) infoStack.get(i);
                
                Class infoClass = info.getClass();
                
                if (infoClass == RuleInfo.class)
                    return ((RuleInfo) info).letList;
                
                if (infoClass == PatternInfo.class)
                    return ((PatternInfo) info).letList;

                if (infoClass == PhaseInfo.class)
                    return ((PhaseInfo) info).letList;
            }
            
            return letList;
        }
    }
    
    private final class PhaseInfo extends Info
    {
        /**
         * Stays null when the id is invalid, in which case the phase is not registered.
         */
        public String id;
        public ArrayList/*<LetInfo>*/ letList =
            new ArrayList/*<LetInfo>*/();
        /**
         * ActiveInfo entries in document order; createPhases resolves them to patterns.
         */
        public ArrayList/*<ActiveInfo>*/ activeList =
            new ArrayList/*<ActiveInfo>*/();
        
        public PhaseInfo()
        {
        }

        /**
         * The first call is the phase element itself; later calls route active, let and include
         * children and skip everything else.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri))
            {
                if ("phase".equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();
                        
                        // A duplicate id replaces the earlier phase in phaseMap.
                        id = getId(attributes, "id");
                        if (id == null)
                        {
                            addError(Msg.msg("missingOrInvalidAttribute",
                                "id"));
                        }
                        else
                            phaseMap.put(id, this);
                        
                        return;
                    }
                }
                else if ("active".equals(localName))
                {
                    info = new ActiveInfo();
                }
                else if ("let".equals(localName))
                {
                    info = new LetInfo();
                }
                else if ("include".equals(localName))
                {
                    // A phase's include may bring in only let and active elements.
                    if (pushInclude(attributes.getValue("href"),
                        new String[] {
                            "let", "active" }))
                    {
                        return;
                    }
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }

    private final class ActiveInfo extends Info
    {
        public String pattern;
        
        public ActiveInfo()
        {
        }

        /**
         * Leaf element: it records the referenced pattern id with the nearest enclosing phase.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri) &&
                "active".equals(localName))
            {
                if (location == null)
                {
                    initLocation();
                    
                    pattern = getId(attributes, "pattern");
                    if (pattern == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "pattern"));
                    }
                    else
                    {
                        // The pattern id is only checked to be a Name here; createPhases checks
                        // that the pattern exists.
                        PhaseInfo phaseInfo = (PhaseInfo) findInfo(PhaseInfo.class);
                        phaseInfo.activeList.add(this);
                    }
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private final class ExtendsInfo extends Info
    {
        public String rule;
        
        private ExtendsInfo()
        {
        }

        /**
         * Leaf element: it records the referenced abstract rule id with the nearest enclosing
         * rule.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri) &&
                "extends".equals(localName))
            {
                if (location == null)
                {
                    initLocation();
            
                    rule = getId(attributes, "rule");
                    if (rule == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "rule"));
                    }
                    else
                    {
                        RuleInfo ruleInfo = (RuleInfo) findInfo(RuleInfo.class);
                        ruleInfo.assertOrExtendsList.add(this);
                        // Marks the rule, so that its end tag flags the pattern for extends
                        // resolution.
                        ruleInfo.containsExtends = true;
                    }
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
    }
    
    private class AssertInfo extends Info
    {
        public String testString;
        /**
         * Message parts in document order: Strings for text, NameInfo for name elements and
         * ValueOfInfo for value-of elements.
         */
        public ArrayList messagePartList = new ArrayList();

        /**
         * "assert" or "report"; used to recognize the element's own start and end tags.
         */
        private String elementLocalName;
        /**
         * Collects text since the last name or value-of; it is non-null only while the element is
         * open.
         */
        private StringBuffer buffer;

        public AssertInfo()
        {
            this("assert");
        }
        
        protected AssertInfo(String elementLocalName)
        {
            this.elementLocalName = elementLocalName;
        }
        
        /**
         * Handles the assertion's own start, flushes pending text before each name or value-of,
         * keeps the text of emph, dir and span, and skips other Schematron elements. Elements from
         * other namespaces push nothing, so their text also flows into the message.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            boolean skip = false;
            
            if (isISONsOrPreISONs(uri))
            {
                if (elementLocalName.equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();
                        
                        testString = getNonEmptyString(attributes, "test");
                        if (testString == null)
                        {
                            addError(Msg.msg(
                                "missingOrEmptyAttribute", "test"));
                        }
                        else
                        {
                            RuleInfo ruleInfo = (RuleInfo)
                                findInfo(RuleInfo.class);
                            // An assertion without a test is reported but still collects its
                            // message, and it is never added to the rule.
                            ruleInfo.assertOrExtendsList.add(this);
                        }
                        
                        buffer = new StringBuffer();
                        return;
                    }
                    else
                        skip = true;
                }
                else if ("name".equals(localName))
                {
                    if (buffer.length() > 0)
                    {
                        messagePartList.add(buffer.toString());
                        buffer = new StringBuffer();
                    }
                    
                    String path = null;
                    if (hasAttribute(attributes, "path"))
                    {
                        path = getNonEmptyString(attributes, "path");
                        if (path == null)
                        {
                            addError(Msg.msg(
                                "missingOrEmptyAttribute", "path"));
                        }
                    }
                    
                    // A missing path gives a NameInfo with a null path; an empty path is reported
                    // but still adds the part with a null path.
                    messagePartList.add(new NameInfo(path));
                    return;
                }
                else if ("value-of".equals(localName))
                {
                    if (buffer.length() > 0)
                    {
                        messagePartList.add(buffer.toString());
                        buffer = new StringBuffer();
                    }
                    
                    String select = getNonEmptyString(attributes, "select");
                    if (select == null)
                    {
                        addError(Msg.msg(
                            "missingOrEmptyAttribute", "select"));
                    }
                    else
                        messagePartList.add(new ValueOfInfo(select));
                    
                    return;
                }
                else if ("emph".equals(localName) ||
                         "dir".equals(localName) ||
                         "span".equals(localName))
                {
                    // Skip this element but not its content.
                    return;
                }
                else
                    skip = true;
            }
            
            if (skip)
            {
                Info info = new Skip(uri, localName);
                infoStack.push(info);
                info.startElement(uri, localName, attributes);
            }
        }
        
        /**
         * Skipped children have a Skip on top, so their text never reaches this buffer.
         */
        public void characters(char ch[], int start, int length)
        {
            buffer.append(ch, start, length);
        }
        
        public void endElement(String uri,String localName)
        {
            // End tags of name, value-of, emph and other pass-through children also arrive here
            // and are ignored.
            if (!(isISONsOrPreISONs(uri) &&
                 elementLocalName.equals(localName)))
            {
                return;
            }
            
            if (buffer.length() > 0)
                messagePartList.add(buffer.toString());
            buffer = null;
            
            infoStack.pop();
            
            // ---
            // Compress white space in the text parts and trim the start/end
            // of the message.
            
            int lastIdx = messagePartList.size()-1;
            
            // After whitespace compression, the first part loses a leading space and the last part
            // a trailing space, but only when those parts are text. Inner text parts keep their
            // edge spaces, so words stay separated from name and value-of output.
            for (int i = 0; i <= lastIdx; ++i)
            {
                Object objPart = messagePartList.get(i);
                
                if (!(objPart instanceof String))
                    continue;
                
                String part = (String) objPart;
                
                part = XMLUtil.compressWhiteSpace(part);
                
                // If the first part is a NameInfo, nothing is trimmed at the start.
                if (i == 0 && part.length() > 0 && part.charAt(0) == ' ')
                    part = part.substring(1);
                
                if (i == lastIdx)
                {
                    int length = part.length();
                    
                    if (length > 0 && part.charAt(length -1) == ' ')
                        part = part.substring(0, length -1);
                }
                
                messagePartList.set(i, part);
            }
        }
    }
    
    /**
     * Parsed exactly like an assertion; only its element name and its type differ, and
     * createAssertion tests the type to mark the result as a report.
     */
    private final class ReportInfo extends AssertInfo
    {
        public ReportInfo()
        {
            super("report");
        }
    }
    
    /**
     * Not an Info and never pushed; it only stores a name element's optional path.
     */
    private final class NameInfo
    {
        public final String pathString;
        
        public NameInfo(String pathString)
        {
            this.pathString = pathString;
        }
    }
    
    /**
     * Not an Info; it stores a value-of element's select expression.
     */
    private final class ValueOfInfo
    {
        public final String selectString;
        
        public ValueOfInfo(String selectString)
        {
            this.selectString = selectString;
        }
    }

    private final class RuleInfo extends Info
    {
        /**
         * Required for abstract rules so that extends can find them; optional for concrete rules.
         */
        public String id;
        public boolean isAbstract;
        public String contextString;
        public ArrayList/*<LetInfo>*/ letList =
            new ArrayList/*<LetInfo>*/();
        
        // Ordered list containing any mix of {(Assert|Report)Info, ExtendsInfo}.
        public ArrayList/*<Info>*/ assertOrExtendsList =
            new ArrayList/*<Info>*/();
        
        // When an extends element is met in this rule.
        public boolean containsExtends;
        
        public RuleInfo()
        {
        }

        /**
         * The first call validates the rule element and registers it with the nearest pattern if
         * it is valid. Later calls create Infos for assert, report, let, extends, pre-ISO key and
         * include, and skip the rest.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri))
            {
                if ("rule".equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();
                        
                        boolean error = false;
                        
                        if (hasAttribute(attributes, "id"))
                        {
                            id = getId(attributes, "id");
                            if (id == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "id"));
                                error = true;
                            }
                        }
                        
                        if (hasAttribute(attributes, "abstract"))
                        {
                            Boolean abs = getBoolean(attributes, "abstract");
                            if (abs == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "abstract"));
                                error = true;
                            }
                            else
                                isAbstract = abs.booleanValue();
                        }
                        
                        if (hasAttribute(attributes, "context"))
                        {
                            contextString = getNonEmptyString(attributes, "context");
                            if (contextString == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "context"));
                                error = true;
                            }
                        }
                        
                        // An abstract rule needs an id and must have no context; a concrete rule
                        // needs a context.
                        if (!error)
                        {
                            if (isAbstract)
                            {
                                if (id == null)
                                {
                                    addError(Msg.msg("missingAttribute",
                                        "id"));
                                    error = true;
                                }
                                
                                if (contextString != null)
                                {
                                    addError(Msg.msg("abstractRuleHavingContext"));
                                    error = true;
                                }
                            }
                            else if (contextString == null)
                            {
                                addError(Msg.msg("missingAttribute",
                                    "context"));
                                error = true;
                            }
                        }
                        
                        // A rejected rule stays on the stack, so its children are still parsed and
                        // checked but never used.
                        if (!error)
                        {
                            PatternInfo patternInfo = (PatternInfo)
                                findInfo(PatternInfo.class);
                            patternInfo.ruleList.add(this);
                        }
                        
                        return;
                    }
                }
                else if ("assert".equals(localName))
                {
                    info = new AssertInfo();
                }
                else if ("report".equals(localName))
                {
                    info = new ReportInfo();
                }
                else if ("let".equals(localName))
                {
                    info = new LetInfo();
                }
                else if ("extends".equals(localName))
                {
                    info = new ExtendsInfo();
                }
                else if ("key".equals(localName))
                {
                    if (isPreISONs(uri))
                        info = new KeyInfo();
                }
                else if ("include".equals(localName))
                {
                    // Only the pre-ISO namespace allows key inside a rule, so an include from that
                    // namespace also allows key.
                    String allowedNames[];
                    if (isPreISONs(uri))
                    {
                        allowedNames = new String[] { "let",
                            "extends", "assert",
                            "report", "key" };
                    }
                    else
                    {
                        allowedNames = new String[] { "let",
                            "extends", "assert",
                            "report" };
                    }
                    
                    if (pushInclude(attributes.getValue("href"), allowedNames))
                        return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
        
        /**
         * Pops first, so findInfo below starts from the enclosing element. A rule with no assert,
         * report or extends is reported at its end tag.
         */
        public void endElement(String uri,String localName)
        {
            infoStack.pop();
            
            if (assertOrExtendsList.size() == 0)
                addError(Msg.msg("emptyRule"));
            
            // Flags the pattern so that preProcessRules drops abstract rules and expands extends
            // before compilation.
            if (isAbstract || containsExtends)
            {
                PatternInfo patternInfo = (PatternInfo)
                    findInfo(PatternInfo.class);
                patternInfo.preProcessRules = true;
            }
        }
    }
 
    private final class ParamInfo extends Info
        implements Comparable
    {
        /**
         * Matched as $name in template text; must be an NCName.
         */
        public String name;
        /**
         * Whitespace-collapsed token that replaces each $name in the template's expressions and
         * message text.
         */
        public String value;

        private ParamInfo()
        {
        }

        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri) &&
                "param".equals(localName))
            {
                if (location == null)
                {
                    initLocation();
                    
                    name = getNCName(attributes, "name");
                    if (name == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "name"));
                    }
                    
                    value = getNonEmptyToken(attributes, "value");
                    if (value == null)
                    {
                        addError(Msg.msg("missingOrInvalidAttribute",
                            "value"));
                    }
                    
                    if (name != null && value != null)
                    {
                        PatternInfo patternInfo = (PatternInfo)
                            findInfo(PatternInfo.class);
                        // Attached to the nearest pattern; PatternInfo's end tag rejects params in
                        // a pattern without is-a.
                        patternInfo.paramList.add(this);
                    }
                    
                    return;
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
        
        // -----
        
        public int compareTo(Object o)
        {
            // Compares the other name to this one, which gives descending order; expandPatternInfo
            // relies on it so that longer names are substituted before their prefixes.
            return ((ParamInfo) o).name.compareTo(name);
        }
    }
    
    private final class PatternInfo extends Info
    {
        /**
         * Explicit id, or a generated "#n" id when the attribute is absent.
         */
        public String id;
        public boolean isAbstract;
        /**
         * Id from is-a; set only on instances of an abstract pattern.
         */
        public String templatePattern;
        public ArrayList/*<LetInfo>*/ letList =
            new ArrayList/*<LetInfo>*/();
        public ArrayList/*<RuleInfo>*/ ruleList =
            new ArrayList/*<RuleInfo>*/();
        
        // When some rule of this pattern is abstract or contains an extends
        // element.
        public boolean preProcessRules;
        
        // Only if "is-a".
        public ArrayList/*<ParamInfo>*/ paramList =
            new ArrayList/*<ParamInfo>*/();
        
        public PatternInfo()
        {
        }

        /**
         * The first call validates the pattern element and registers it in patternMap. Later calls
         * route rule, let, param and include children.
         */
        public void startElement(String uri,String localName,
            Attributes attributes)
        {
            Info info = null;
            
            if (isISONsOrPreISONs(uri))
            {
                if ("pattern".equals(localName))
                {
                    if (location == null)
                    {
                        initLocation();
                        
                        boolean error = false;
                        
                        if (hasAttribute(attributes, "id"))
                        {
                            id = getId(attributes, "id");
                            if (id == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "id"));
                                error = true;
                            }
                        }
                        
                        if (hasAttribute(attributes, "abstract"))
                        {
                            Boolean abs = getBoolean(attributes, "abstract");
                            if (abs == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "abstract"));
                                error = true;
                            }
                            else
                                isAbstract = abs.booleanValue();
                        }
                        
                        if (hasAttribute(attributes, "is-a"))
                        {
                            templatePattern = getId(attributes, "is-a");
                            if (templatePattern == null)
                            {
                                addError(Msg.msg("invalidAttribute",
                                    "is-a"));
                                error = true;
                            }
                        }
                        
                        // An abstract pattern needs an id and cannot itself be an is-a instance.
                        if (!error && isAbstract)
                        {
                            if (id == null)
                            {
                                addError(Msg.msg("missingAttribute",
                                    "id"));
                                error = true;
                            }
                            
                            if (templatePattern != null)
                            {
                                addError(Msg.msg("invalidInstanceOfAbstractPattern1"));
                                error = true;
                            }
                        }
                        
                        if (!error)
                        {
                            if (id == null)
                            {
                                // '#' cannot start an XML Name, so a generated id never equals a
                                // validated id attribute; for example, with two patterns
                                // registered the next id-less one becomes "#2".
                                id = "#" + Integer.toString(patternMap.size());
                            }
                            
                            // A later pattern with the same id replaces the earlier one.
                            patternMap.put(id, this);
                            
                            if (isAbstract || templatePattern != null)
                                preProcessPatterns = true;
                        }
                        
                        return;
                    }
                }
                else if ("rule".equals(localName))
                {
                    info = new RuleInfo();
                }
                else if ("let".equals(localName))
                {
                    info = new LetInfo();
                }
                else if ("param".equals(localName))
                {
                    info = new ParamInfo();
                }
                else if ("include".equals(localName))
                {
                    if (pushInclude(attributes.getValue("href"),
                        new String[] {
                            "let", "rule",
                            "param" }))
                    {
                        return;
                    }
                }
            }
            
            if (info == null)
                info = new Skip(uri, localName);
            
            infoStack.push(info);
            info.startElement(uri, localName, attributes);
        }
        
        public void endElement(String uri,String localName)
        {
            infoStack.pop();
            
            if (templatePattern != null)
            {
                // An is-a instance may contain only params; its rules and lets come from the
                // template.
                if (ruleList.size() > 0 || letList.size() > 0)
                    addError(Msg.msg("invalidInstanceOfAbstractPattern2"));
            }
            else if (paramList.size() > 0)
                addError(Msg.msg("cannotContainParam"));
        }
    }
    
    // -------------------------------------------------------------------------
    
    private static final class PrefixToNamespaceImpl
        implements PrefixToNamespace
    {
        /**
         * Filled by ns elements; it is consulted first in lookups.
         */
        public PreferredPrefix preferredPrefix =
            new PreferredPrefix(); // Declared by ns elements
        
        /**
         * Filled by xmlns prefix mappings from every parsed document; used only when ns elements
         * give no answer.
         */
        public PreferredPrefix preferredPrefix2 =
            new PreferredPrefix(); // Declared by namespace prefix mappings
        
        public PrefixToNamespaceImpl()
        {
        }
        
        /**
         * For example, if both sources map "a" to different namespaces, the ns element's namespace
         * is returned.
         */
        public Namespace prefixToNamespace(String prefix)
        {
            Namespace ns = preferredPrefix.get(prefix);
            if (ns == null)
                ns = preferredPrefix2.get(prefix);
            
            return ns;
        }
    }
    
    // -------------------------------------------------------------------------
    
    static
    {
        // Sets the JVM-wide JAXP factory property only when none is set, so an explicit setting
        // still takes precedence.
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null)
        {
            System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.jclark.xml.jaxp.SAXParserFactoryImpl");
        }
    }
    
    /**
     * Unchecked, so it can pass through SAX callbacks that only declare SAXException and unwind
     * the outer parses after a nested include fails.
     */
    private static final class StopParsingException extends RuntimeException
    {
    }
}
