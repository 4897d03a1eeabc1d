/*
 * Recursive-descent CSS parser that turns style sheet text into a sequence of callbacks on a
 * Handler. Every public parse overload ends in the char-array form. That form pushes a source onto
 * a stack, reads the first token and runs stylesheet(). An @import pushes the imported sheet as
 * another source and pops it when done, so scanner, url, media and token describe whichever sheet
 * is being read. Grammar methods expect `token` to hold their first token on entry, and leave the
 * next unconsumed token there, mostly after skipping white space. Errors go to handler.error with
 * the current position, and skip methods move past the broken statement, block or declaration so
 * parsing goes on.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * CSS2 parser.
 * <p>
 * Parsing begins with one of the <code>parse(...)</code> methods. The
 * {@link Handler} of this parser is notified of the parsing events. The
 * parsing of the style sheet, and of each style sheet it imports, is
 * delimited by calls to {@link Handler#beginStyleSheet(URL, String, String[])
 * beginStyleSheet(...)} and {@link Handler#endStyleSheet(URL, String,
 * String[]) endStyleSheet(...)}.
 * <p>
 * When an error is detected, this parser notifies the handler by invoking
 * {@link Handler#error(URL, int, int, String)} and continues with the
 * input following the erroneous construct.
 */
public class Parser {
    /**
     * Receives every parsing event. parse(...) calls handler.beginStyleSheet with no null check,
     * so a handler must be set before parsing starts.
     */
    protected Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * A null media list reaches the char-array parse, which turns it into an empty array.
     */
    public void parse(File file)
      throws MalformedURLException, IOException {
        parse(file, null);
    }

    public void parse(File file, String[] media)
      throws MalformedURLException, IOException {
        // The file becomes a URL first, so relative @import specifications resolve against the
        // file's location.
        parse(FileUtil.fileToURL(file), media);
    }

    public void parse(URL url)
      throws IOException {
        parse(url, null);
    }

    public void parse(URL url, String[] media)
      throws IOException {
        // Read failures from loadSource propagate as IOException before any handler event is sent.
        String source = ParseUtil.loadSource(url);
        parse(source, url, media);
    }

    public void parse(String source) {
        parse(source, null, null);
    }

    /** 
     * Parses a style sheet.
     * <p>
     * Calls the {@link Handler} of this parser to notify it of various
     * parsing events (for example, the parsing of a particular property).
     */
    public void parse(String source, URL url, String[] media) {
        // The whole string is scanned, from offset 0 for source.length() chars.
        parse(source.toCharArray(), 0, source.length(), url, media);
    }

    /** 
     * Parses a style sheet.
     */
    public void parse(char[] buffer, int offset, int count,
      URL url, String[] media) {
        // Handlers and getMedia() see an empty array rather than null for a top-level sheet that
        // has no media.
        if( media == null ) {
            media = new String[0];
        }

        try {
            // A false return from the handler skips the whole sheet, and endStyleSheet is then not
            // called.
            if( handler.beginStyleSheet(url, null, media) ) {
                pushSource(buffer, offset, count, url, media);
                // Reads the first token, because stylesheet() and every grammar method expect
                // `token` to already hold the lookahead.
                nextToken();
                stylesheet();
                handler.endStyleSheet(url, null, media);
            }
        } catch( Throwable t ) {
            // Unwind all sources, then rethrow.
            while( scanner != null ) {
                popSource();
            }
            throw t;
        }

        // On normal completion imports have already popped their own sources, so this loop clears
        // the top-level entry and resets scanner, url, media and token to their empty values.
        while( scanner != null ) {
            popSource();
        }
    }

    /**
     * Null whenever no parse is running; getLineNumber and getColumnNumber dereference it.
     */
    protected Scanner scanner; // current scanner (CSS source)
    private URL url; // URL of current style sheet
    private String[] media; // media of current style sheet
    /**
     * Holds a negative code for a token class, or the character itself for single-char tokens,
     * which is why it is compared with literals like ';' and '{'.
     */
    protected int token; // current token

    /**
     * State of one style sheet level on the stack. For an outer sheet, `token` keeps its lookahead
     * while an imported sheet is parsed.
     */
    private static class Source {
        public Scanner scanner;
        public URL url;
        public String[] media;
        public int token;

        public Source(Scanner scanner, URL url, String[] media) {
            this.scanner = scanner;
            this.url = url;
            this.media = media;
            this.token = 0;
        }
    }

    /**
     * Its top entry is the sheet being read and its bottom entry is the sheet passed to
     * parse(...).
     */
    private Stack sources = new Stack();

    protected void nextToken() {
        token = scanner.getNextToken();
    }

    private void pushSource(String source, URL url, String[] media){
        pushSource(source.toCharArray(), 0, source.length(), url, media);
    }

    /**
     * Before pushing, the current lookahead is stored in the outer entry, because the new scanner
     * will overwrite `token`.
     */
    private void pushSource(char[] buffer, int offset, int count,
      URL url, String[] media) {
        // Save current source.
        if( !sources.empty() ) {
            Source source = (Source) sources.peek();
            source.token = token;
        }

        // Fill source with new URL.
        Source source = new Source(new Scanner(buffer, offset, count),
                                   url, media);
        sources.push(source);

        scanner = source.scanner;
        this.url = source.url;
        this.media = source.media;
        // Token 0 is not a real lookahead; the caller must call nextToken() before parsing the new
        // source.
        this.token = 0;
    }

    private void popSource() {
        if( !sources.empty() ) {
            sources.pop();

            if( sources.empty() ) {
                scanner = null;
                url = null;
                media = null;
                token = 0;
            } else {
                Source source = (Source) sources.peek();
                scanner = source.scanner;
                url = source.url;
                media = source.media;
                token = source.token;
            }
        }
    }

    public URL getURL() {
        return url;
    }

    public String[] getMedia() {
        return media;
    }

    /**
     * Reads the current scanner, so it only works while a parse is running; reportError relies on
     * it.
     */
    public int getLineNumber() {
        return scanner.getLineNumber();
    }

    public int getColumnNumber() {
        return scanner.getColumnNumber();
    }

    //----------------------------------------------------------------
    // Parser
    //----------------------------------------------------------------

    private void stylesheet() {
        // Only a -14 token at the very start of a sheet is skipped this way; later ones reach the
        // other branches.
        if( token == -14 ) {
            skipStatement();
        }
        skipSpaceBetweenBlocks();

        // @import rules are handled only here, before the first other statement, and each one is
        // read in full (including any nested sheet) before the next.
        while( token == -10 ) { // @import
            import_();
            skipSpaceBetweenBlocks();
        }

        // token ends a style sheet
        while( true ) {
            // Each branch consumes at least one token, and the loop leaves only at end of text.
            switch( token ) {
            case -12: // @media
                media();
                break;
            case -11: // @page
                page();
                break;
            case -13: // @font-face
                font_face();
                break;
            case -15: // other @keyword
                atRule();
                break;
            case -1: // end of text
                return;
            default:
                ruleset();
                break;
            }

            skipSpaceBetweenBlocks();
        }
    }

    private void import_() {
        String spec;

        nextToken(); // "@import"
        skipSpace();

        switch( token ) {
        case -26: // url(...)
            spec = ParseUtil.lexemeToURI(scanner.getLexeme());
            break;
        case -7: // "string" or 'string'
            spec = ParseUtil.lexemeToString(scanner.getLexeme());
            break;
        default:
            reportError("expected " +
                        Scanner.tokenName(-7)
                        + " or " +
                        Scanner.tokenName(-26)
                        + ", found " +
                        Scanner.tokenName(token));
            skipStatement();
            return;
        }

        // A specification that is blank after trimming, such as url("  "), is rejected before any
        // handler call.
        if( spec.trim().length() == 0 ) {
            reportError("empty import specification");
            skipStatement();
            return;
        }

        nextToken(); // import specification
        skipSpace();

        // An empty result means no media were given, and the imported sheet then gets an empty
        // media array.
        String[] newMedia = mediaList();
        if( !matchToken(';') ) { // ';'
            skipStatement();
            return;
        }

        // The ';' and the spaces after it are consumed before pushing the imported source. The
        // lookahead saved for the outer sheet is therefore the first token after the statement.
        nextToken(); // ';'
        skipSpace();

        // beginStyleSheet(url, ...) is called before accessing the
        // imported document.
        if( handler.beginStyleSheet(url, spec, newMedia) ) {
            URL newURL;
            try {
                newURL = new URL(url, spec);
            } catch( MalformedURLException e ) {
                reportError("cannot convert \"" + spec
                            + "\" to an URL", e);
                // endStyleSheet is still sent here and after a load failure, so it pairs the
                // beginStyleSheet that succeeded.
                handler.endStyleSheet(url, spec, newMedia);
                return;
            }

            String newStyleSheet;
            try {
                newStyleSheet = ParseUtil.loadSource(newURL);
            } catch( IOException e ) {
                reportError("cannot load " + newURL.toExternalForm(), e);
                handler.endStyleSheet(url, spec, newMedia);
                return;
            }

            // pushes imported stylesheet
            pushSource(newStyleSheet, newURL, newMedia);
            nextToken();
            stylesheet();
            // Popping right after the nested stylesheet() puts the outer scanner and its saved
            // lookahead back before endStyleSheet is sent.
            popSource();

            handler.endStyleSheet(url, spec, newMedia);
        }
    }

    /**
     * Collects comma-separated idents, normalized by lexemeToIdent, and stops at the first token
     * that is not an ident. For "screen, print {" it returns {"screen", "print"} and leaves '{' as
     * the token.
     */
    private String[] mediaList() {
        Vector newMediaList = new Vector();

        while( token == -8 ) { // ident
            newMediaList.addElement(ParseUtil.lexemeToIdent(scanner.getLexeme()));
            nextToken();
            skipSpace();

            // A comma followed by a non-ident ends the list with the comma consumed, so "screen,
            // {" yields {"screen"}.
            if( token == ',' ) {
                nextToken(); // ','
                skipSpace();
            } else {
                break;
            }
        }

        String[] newMedia = new String[newMediaList.size()];
        newMediaList.copyInto(newMedia);
        return newMedia;
    }

    private void media() {
        nextToken(); // "@media"
        skipSpace();

        String[] newMedia = mediaList();
        // The '{' is checked before the empty-list test, so "@media {" reports "no media
        // specified" rather than a missing brace.
        if( !matchToken('{') ) { // '{'
            skipBlock();
            return;
        }

        // Do not notify the client application if no media specified.

        if( newMedia.length == 0 ) {
            reportError("no media specified");
            skipBlock();
            return;
        }

        // When the handler declines, the block is skipped without beginMedia's pair ever being
        // sent.
        if( !handler.beginMedia(newMedia) ) {
            skipBlock();
            return;
        }

        nextToken(); // '{'
        skipSpace();

        // token ends a @media rules list
        while( true ) {
            switch( token ) {
            case -11: // @page
                page();
                break;
            case -13: // @font-face
                font_face();
                break;
            case -1: // end of text
            case '}':
                // endMedia is sent before the '}' is matched, so it pairs beginMedia even when the
                // text ends early.
                handler.endMedia();
                if( !matchToken('}') ) { // '}'
                    skipBlock();
                    return;
                }
                nextToken(); // '}'
                skipSpace();
                return;
            default:
                ruleset();
                break;
            }
        }
    }

    private void page() {
        String name = null;
        String pseudoPage = null;

        nextToken(); // "@page"
        skipSpace();

        if( token == -8 ) { // ident
            name = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken();
        }

        // White space between the name and ':' is not skipped before this check. With "narrow
        // :left" the ':' is still the token at the '{' match, which then reports an error.
        if( token == ':' ) {
            nextToken(); // ':'

            if( !matchToken(-8) ) {
                skipBlock();
                return;
            }
            pseudoPage = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken();
        }

        skipSpace();
        if( !matchToken('{') ) { // '{'
            skipBlock();
            return;
        }

        if( !handler.beginPage(name, pseudoPage) ) {
            skipBlock();
            return;
        }

        nextToken(); // '{'
        skipSpace();

        declarations();
        // endPage follows declarations() before the closing brace is checked, so it pairs
        // beginPage on every path that got past it.
        handler.endPage();
        if( !matchToken('}') ) { // '}'
            skipBlock();
            return;
        }

        nextToken(); // '}'
        skipSpace();
    }

    /**
     * Leaves the terminating '}' or end of text unconsumed for the caller. Stray semicolons are
     * skipped, so "a:1;;b:2" yields two properties.
     */
    private void declarations() {
        // token ends a declaration list
        while( true ) {
            switch( token ) {
                case -1: // end of text
                case '}':
                    return;
                case ';':
                    nextToken(); // ';'
                    skipSpace();
                    break;
                default:
                    declaration();
                    break;
            }
        }
    }

    private void font_face() {
        nextToken(); // "@font-face"
        skipSpace();

        if( !matchToken('{') ) { // '{'
            skipBlock();
            return;
        }

        if( !handler.beginFontFace() ) {
            skipBlock();
            return;
        }

        nextToken(); // '{'
        skipSpace();

        declarations();

        // endFontFace is sent before the '}' is checked, which keeps it paired with beginFontFace.
        handler.endFontFace();

        if( !matchToken('}') ) { // '}'
            skipBlock();
            return;
        }

        nextToken(); // '}'
        skipSpace();
    }

    /**
     * Every return path sends endSelectors and endRule exactly once after their begin calls, and
     * beginProperties/endProperties only wrap the body once a '{' is found.
     */
    private void ruleset() {
        handler.beginRule();

        handler.beginSelectors();

        // At least one selector.
        while( true ) {
            // Selector (including pseudo-elements) is read here.
            if( !selector() ) {
                skipBlock();
                handler.endSelectors();
                handler.endRule();
                return;
            }

            // token ends a selector
            switch( token ) {
                // selector() only returns true with ',' or '{' as the token, so a ',' leads to the
                // next selector and '{' ends the list.
                case '{':
                case -1: // end of text
                    break;
                case ',':
                    nextToken(); // ','
                    skipSpace();
                    continue;
                default:
                    continue;
            }

            break;
        }

        handler.endSelectors();

        if( !matchToken('{') ) { // '{'
            skipBlock();
            handler.endRule();
            return;
        }

        // token begins a property list
        handler.beginProperties();

        nextToken(); // '{'
        skipSpace();

        declarations();
        handler.endProperties();
        handler.endRule();

        if( !matchToken('}') ) { // '}'
            skipBlock();
            return;
        }

        nextToken(); // '}'
        skipSpace();
    }

    /**
     * Builds one selector as simple selectors joined by combinators. "div > p a" gives div
     * (combinator 0), p ('>') and a (0), where 0 stands for the white-space combinator because
     * simple_selector already consumed the spaces.
     */
    private boolean selector() {
        Vector components = new Vector();
        SelectorComponent component;

        // first part without combinator
        component = new SelectorComponent();
        component.combinator = 0;

        switch( simple_selector(component) ) {
        case -1: // error
            return false;
        case 0: // none
            reportError("expected simple selector, found " +
                        Scanner.tokenName(token));
            return false;
        }

        components.addElement(component);

        // other parts maybe with combinators
        while( true ) {
            component = new SelectorComponent();
            switch( token ) {
            case '>':
            case '+':
                component.combinator = (char) token;
                nextToken(); // '>' or '+'
                skipSpace();
                break;
            default:
                component.combinator = 0;
                break;
            }

            switch( simple_selector(component) ) {
            case -1: // error
                return false;
            case 0: // none
                // A '>' or '+' with no simple selector after it is an error, for example "div >
                // {".
                if( component.combinator != 0 ) {
                    reportError("expected simple selector after " +
                                Scanner.tokenName(component.combinator) +
                                ", found " +
                                Scanner.tokenName(token));
                    return false;
                }

                // Without a combinator the selector must end at ',' or '{'. Any other token is
                // reported and makes the whole rule fail.
                if( !matchToken(',', '{') ) { // ',' or '{'
                    return false;
                }
                break;
            default:
                components.addElement(component);
                continue;
            }

            break;
        }

        SelectorComponent[] componentList;
        componentList = new SelectorComponent[components.size()];
        components.copyInto(componentList);
        handler.selector(componentList);

        return true;
    }

    /**
     * Returns -1 after an error, 0 when nothing selector-like is present, and 1 after filling the
     * component. The element name is optional; id, class, attribute and pseudo parts may follow in
     * any order and may repeat.
     */
    private int simple_selector(SelectorComponent component) {
        switch( token ) {
            case -8: // ident
            case '*':
            case '|':
                if( !elementName(component) ) {
                    return -1;
                }
                break;
        }

        AttributeSelector attrib;
        Vector attribs = new Vector();
        String pseudo;
        Vector pseudos = new Vector();
        Vector pseudoValues = new Vector();
        ValueComponent pseudoValue;

        // token ends a simple_selector
        while( true ) {
            switch( token ) {
                case -9: // #ident
                    attrib = idAttrib();
                    if( attrib == null ) {
                        return -1;
                    }
                    attribs.addElement(attrib);
                    continue;
                case '.':
                    attrib = classAttrib();
                    if( attrib == null ) {
                        return -1;
                    }
                    attribs.addElement(attrib);
                    continue;
                case '[':
                    attrib = namedAttrib();
                    if( attrib == null ) {
                        return -1;
                    }
                    attribs.addElement(attrib);
                    continue;
                case ':':
                    pseudoValue = new ValueComponent();
                    pseudo = pseudo(pseudoValue);
                    if( pseudo == null ) {
                        return -1;
                    }
                    pseudos.addElement(pseudo);
                    pseudoValues.addElement(pseudoValue);
                    continue;
                default:
                    // Consuming trailing white space here makes the next token a combinator, a
                    // comma or the next simple selector.
                    skipSpace();

                    // At least one element_name, attrib or pseudo must
                    // have been specified.
                    if( component.elementName == null &&
                            attribs.size() == 0 &&
                            pseudos.size() == 0 ) {
                        return 0;
                    } else if( component.elementName == null ) {
                        // A selector that has qualifiers but no element name, such as ".note",
                        // gets "*" as its element name.
                        component.elementName = "*";
                    }

                    component.attributeSelectors = 
                        new AttributeSelector[attribs.size()];
                    attribs.copyInto(component.attributeSelectors);

                    // pseudos and pseudoValues are filled in step, so index i of each describes
                    // the same pseudo.
                    component.pseudos = new String[pseudos.size()];
                    pseudos.copyInto(component.pseudos);
                    component.pseudoValues = new ValueComponent[pseudoValues.size()];
                    pseudoValues.copyInto(component.pseudoValues);

                    return 1;
            }
        }
    }

    /**
     * Reads "E", "*", "ns|E", "*|E" or "|E" (each also with "*" for E). elementPrefix stays null
     * when there is no '|'.
     */
    private boolean elementName(SelectorComponent component) {
        String name = null;

        // Execution reaches the '|' handling either directly, for "|E", or after reading a name
        // that is followed by '|'.
        if( token != '|' ) {
            name = (token == '*') ? "*" :
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken(); // ident or '*'

            if( token != '|' ) {
                component.elementName = name;
                return true;
            }
        }

        nextToken(); // '|'
        if( !matchToken(-8, '*') ) {
            return false;
        }

        // The text before '|' becomes the prefix. "svg|rect" gives prefix "svg" and name "rect",
        // "*|rect" gives prefix "*", and "|rect" gives "".
        component.elementPrefix = (name == null) ? "" : name;
        component.elementName = (token == '*') ? "*" :
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
        nextToken(); // ident or '*'

        return true;
    }

    private AttributeSelector idAttrib() {
        // incoming token: #ident

        AttributeSelector attrib = new AttributeSelector();
        attrib.matcher = "#";
        // substring(1) drops the leading '#', so "#Main" stores "Main" with its case kept and
        // matcher "#".
        attrib.value = 
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme().substring(1));
        nextToken();

        return attrib;
    }

    private AttributeSelector classAttrib() {
        // incoming token: '.'

        nextToken(); // '.'

        // The ident must come right after '.', so ". note" fails because the white space token
        // sits between them.
        if( !matchToken(-8) ) {
            return null;
        }

        AttributeSelector attrib = new AttributeSelector();
        attrib.matcher = ".";
        attrib.value =
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
        nextToken();

        return attrib;
    }

    /**
     * Reads "[name]" or "[name op value]" with an optional namespace prefix, consuming the closing
     * ']'. It returns null after any reported error.
     */
    private AttributeSelector namedAttrib() {
        nextToken(); // '['
        skipSpace();

        AttributeSelector attrib = new AttributeSelector();

        // "name", "ns|name", "*|name" or "|name".
        if( token != '|' ) {
            if( !matchToken(-8, '*') ) {
                return null;
            }
            attrib.name = (token == '*') ? "*" :
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken(); // ident or '*'
        }

        if( token == '|' ) {
            nextToken(); // '|'
            if( !matchToken(-8) ) {
                return null;
            }
            attrib.prefix = (attrib.name == null) ? "" : attrib.name;
            attrib.name = ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken(); // ident
        } else if( attrib.name.equals("*") && !matchToken(-8) ) {
            return null;
        }
        skipSpace();

        boolean haveValue = true;
        // "~=" and "|=" arrive as single tokens, while "^=", "$=" and "*=" arrive as a character
        // token followed by '='. For those three the matcher is built as, for example, '^' + "="
        // giving "^=".
        switch( token ) {
        case '=':
            attrib.matcher = "=";
            break;
        case -5: // "~="
            attrib.matcher = "~=";
            break;
        case -6: // "|="
            attrib.matcher = "|=";
            break;
        case '^':
        case '$':
        case '*':
            attrib.matcher = (char) token + "=";
            nextToken(); // '^', '$' or '*'
            if( !matchToken('=') ) {
                return null;
            }
            break;
        default:
            haveValue = false;
            break;
        }

        // Without an operator no value is read, and only ']' may follow the name.
        if( haveValue ) {
            nextToken(); // '=', '~=', '|=' or the '=' of "^=", "$=", "*="
            skipSpace();

            // The value may be an ident, whose case is kept, or a quoted string, which is unquoted
            // by lexemeToString.
            if( !matchToken(-8, -7) ) {
                return null;
            }

            if( token == -8 ) {
                attrib.value =
                    ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            } else {
                attrib.value = ParseUtil.lexemeToString(scanner.getLexeme());
            }
            nextToken(); // ident or "string"
            skipSpace();
        }

        if( !matchToken(']') ) { // ']'
            return null;
        }

        nextToken(); // ']'

        return attrib;
    }

    /**
     * A plain pseudo is lowercased. A function pseudo takes any number of comma-separated terms;
     * its string form is the lowercased function name, a single argument when it is an ident,
     * with its case kept, or a string, and ')'. value receives the pseudo as an IDENTIFIER or a
     * FUNCTION. White space is allowed around the arguments but not after ':'.
     */
    private String pseudo(ValueComponent value) {
        nextToken(); // ':'

        if( !matchToken(-8, -27) ) {
            return null;
        }

        String lexeme = scanner.getLexeme();
        value.type = token;

        // Plain pseudos return the lowercased name and leave no white space consumed after it.
        if( token == -8 ) {
            // Note: pseudo-elements and pseudo-classes are
            // case-insensitive in CSS.
            value.stringValue = ParseUtil.lexemeToIdent(lexeme);
            nextToken(); // ident
            return value.stringValue;
        }

        value.functionName = ParseUtil.lexemeToFunction(lexeme);
        nextToken(); // function
        skipSpace();
        // term() lowercases an ident; the string form keeps it as written.
        String ident = (token == -8) ?
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme()) : null;
        value.functionArguments = (token == ')') ? new ValueComponent[0] : expr();
        if( value.functionArguments == null || !matchToken(')') ) {
            return null;
        }
        nextToken(); // ')'

        ValueComponent[] args = value.functionArguments;
        // The string form keeps one ident or string argument and is otherwise empty. ":lang(En)"
        // gives "lang(En)", but ":not(a, b)" gives "not()" even though functionArguments holds
        // both terms.
        String arg = (args.length != 1 || args[0].stringValue == null) ? "" :
            (args[0].type == ValueComponent.IDENTIFIER && ident != null) ? ident : args[0].stringValue;
        return value.functionName + "(" + arg + ")";
    }

    /**
     * Reads the arguments that follow a function token, up to the ')', which is left as the
     * token. "f()" gives an empty array; an error gives null.
     */
    private ValueComponent[] functionArguments() {
        nextToken(); // function
        skipSpace();

        return (token == ')') ? new ValueComponent[0] : expr();
    }

    private void declaration() {
        // Property names are normalized--converted to lowercase.

        if( !matchToken(-8) ) {
            skipToEndOfDecl();
            return;
        }
        String name = ParseUtil.lexemeToIdent(scanner.getLexeme());
        nextToken(); // ident
        skipSpace();

        if( !matchToken(':') ) {
            skipToEndOfDecl();
            return;
        }
        nextToken(); // ':'
        skipSpace();

        // An empty value such as "color: ;" is reported by expr() and the declaration is dropped.
        ValueComponent[] value = expr();
        if( value == null ) {
            skipToEndOfDecl();
            return;
        }

        boolean important = false;
        if( token == -16 ) { // !important
            important = true;
            nextToken();
            skipSpace();
        }

        // The ';' or '}' is only checked, not consumed; declarations() consumes a ';' and stops at
        // a '}'.
        if( !matchToken(';', '}') ) {
            skipToEndOfDecl();
            return;
        }

        // Every failure path above returns first, so only fully valid declarations reach
        // handleProperty.
        handleProperty(name, value, important);
    }

    /**
     * Passes a parsed property to the handler. A subclass may rewrite it first.
     */
    protected void handleProperty(String name, ValueComponent[] value,
                                  boolean important) {
        handler.property(name, value, important);
    }

    /**
     * Called at the top level on an at-keyword other than @import, @media, @page, @font-face
     * and @charset. "@namespace" goes to Handler.namespace. Any other at-rule goes to
     * Handler.atRule with the source text of its arguments, up to ';' or '{', and of its block.
     */
    protected void atRule() {
        // substring(1) drops the '@', and the name is normalized by lexemeToIdent.
        String name = ParseUtil.lexemeToIdent(scanner.getLexeme().substring(1));
        nextToken(); // at-keyword
        skipSpace();

        if( name.equals("namespace") ) {
            namespace_();
            return;
        }

        StringBuffer arguments = new StringBuffer();
        // Lexemes, white space included, are joined as written, and the result is trimmed later.
        // "@foo  bar baz;" gives arguments "bar baz".
        while( token != ';' && token != '{' && token != -1 ) {
            arguments.append(scanner.getLexeme());
            nextToken();
        }

        String block = null;
        if( token == '{' ) {
            StringBuffer buffer = new StringBuffer();
            int depth = 0;

            nextToken(); // '{'
            // depth counts nested braces, so only the '}' at depth 0 ends the block, and the outer
            // braces are left out. "@x { a { b } }" gives the block " a { b } ".
            while( token != -1 && (token != '}' || depth > 0) ) {
                if( token == '{' ) {
                    ++depth;
                } else if( token == '}' ) {
                    --depth;
                }
                buffer.append(scanner.getLexeme());
                nextToken();
            }
            block = buffer.toString();
        }

        // Consumes the ';' or the block's closing '}'.
        nextToken(); // ';' or '}'
        skipSpace();

        String args = arguments.toString().trim();
        // Arguments that are empty after trimming reach the handler as null, and block is null
        // when the rule had no '{'.
        handler.atRule(name, (args.length() == 0) ? null : args, block);
    }

    private void namespace_() {
        String prefix = null;

        if( token == -8 ) {
            prefix = ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken(); // prefix
            skipSpace();
        }

        String uri;
        switch( token ) {
        case -26: // url(...)
            uri = ParseUtil.lexemeToURI(scanner.getLexeme());
            break;
        case -7: // "string"
            uri = ParseUtil.lexemeToString(scanner.getLexeme());
            break;
        default:
            // Used only to report the error, since the token is known not to match either kind.
            matchToken(-7, -26);
            skipStatement();
            return;
        }

        nextToken(); // uri
        skipSpace();
        if( !matchToken(';') ) {
            skipStatement();
            return;
        }
        nextToken(); // ';'
        skipSpace();

        handler.namespace(prefix, uri);
    }

    /**
     * Parses terms joined by '/' or ',' or by nothing. "1px solid red" gives three components with
     * operator 0, and "a, b" gives b with operator ','. It returns null after any reported error.
     */
    protected ValueComponent[] expr() {
        Vector components = new Vector();
        ValueComponent component;

        // first part without operator
        component = new ValueComponent();
        component.operator = 0;

        switch( term(component) ) {
        case -1: // error
            return null;
        case 0: // none
            reportError("expected expression term, found " +
                        Scanner.tokenName(token));
            return null;
        }

        components.addElement(component);

        // other parts maybe with operators
        while( true ) {
            component = new ValueComponent();
            switch( token ) {
            case '/':
            case ',':
                component.operator = (char) token;
                nextToken(); // '/' or ','
                skipSpace();
                break;
            default:
                component.operator = 0;
                break;
            }

            switch( term(component) ) {
            case -1: // error
                return null;
            case 0: // none
                // A trailing operator with no term after it, as in "a,", is an error; otherwise
                // the expression simply ends at the first token that is not a term.
                if( component.operator != 0 ) {
                    reportError("expected expression term after " +
                                Scanner.tokenName(component.operator) +
                                ", found " +
                                Scanner.tokenName(token));
                    return null;
                }
                break;
            default:
                components.addElement(component);
                continue;
            }

            break;
        }

        ValueComponent[] componentList;
        componentList = new ValueComponent[components.size()];
        components.copyInto(componentList);
        return componentList;
    }

    /**
     * Returns -1 after an error, 0 when the token cannot start a term, and 1 after filling the
     * component and consuming its tokens and following spaces.
     */
    private int term(ValueComponent component) {
        // -1 means no sign was seen. A '+' only records that a term must follow; a '-' also
        // negates numeric values.
        int unaryOperator = -1;

        switch( token ) {
        case '+':
        case '-':
            unaryOperator = token;
            nextToken(); // '+' or '-'
            break;
        }

        // The type and lexeme are captured before any further token is read, because the function
        // branch advances the scanner before it uses the lexeme.
        component.type = token;
        String lexeme = scanner.getLexeme();

        switch( token ) {
        // These two token kinds are given type -19 and then fall through to share the unit and
        // number parsing.
        case -18:
        case -17:
            component.type = -19;
            // fall through
        case -24:
        case -23:
        case -22:
        case -21:
        case -20:
        case -19:
            component.unit = ParseUtil.lexemeToUnit(lexeme);
            // fall through
        case -25:
            component.numericValue = ParseUtil.lexemeToNumber(lexeme);
            if( Double.isNaN(component.numericValue) ) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            }

            // A minus sign is refused for token kinds -21 and -22. For the other numeric kinds it
            // negates the parsed value, so 3 becomes -3.
            if( unaryOperator == '-' ) {
                if( token == -21 ||
                        token == -22 ) {
                    reportError("negative " + Scanner.tokenName(token));
                    return -1;
                }
                component.numericValue = -component.numericValue;
            }
            break;
        case -27: // function
            // lexeme was captured before this call, so functionName comes from the function token.
            component.functionArguments = functionArguments();
            if( component.functionArguments == null ) {
                return -1;
            }

            // functionArguments() leaves ')' as the token on success; the nextToken() after the
            // switch then consumes it.
            if( token != ')' ) {
                reportError("expected " + Scanner.tokenName(')') + ", found "
                            + Scanner.tokenName(token));
                return -1;
            }
            component.functionName = ParseUtil.lexemeToFunction(lexeme);
            break;
        case -9:
            component.hexColor = ParseUtil.lexemeToHexColor(lexeme);
            if( component.hexColor == null ) {
                reportError(Scanner.tokenName(token) + " is not a color");
                return -1;
            }
            break;
        case -7:
            component.stringValue = ParseUtil.lexemeToString(lexeme);
            break;
        case -26:
            component.stringValue = ParseUtil.lexemeToURI(lexeme);
            break;
        case -28:
            component.unicodeRange = ParseUtil.lexemeToUnicodeRange(lexeme);
            if( component.unicodeRange == null ) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            }
            break;
        // An ident that stands alone is lowercased and returned at once, since its token is
        // already consumed. If a '|' follows, it becomes the prefix of a qualified name.
        case -8:
            component.stringValue = ParseUtil.lexemeToIdent(lexeme);
            nextToken(); // ident
            if( token != '|' ) {
                skipSpace();
                return 1;
            }
            // fall through: "prefix|name"
        case '*':
        case '|':
            // A qualified name: "ns|name", "*|name" or "|name".
            if( token == '*' ) {
                nextToken(); // '*'
                if( !matchToken('|') ) {
                    return -1;
                }
            }
            nextToken(); // '|'
            if( !matchToken(-8) ) {
                return -1;
            }
            component.type = ValueComponent.QUALIFIED_NAME;
            // stringValue is set only on the ident path, and that is what tells "ns|name" (prefix
            // re-read with case kept) apart from "*|name" and "|name".
            component.prefix = (component.stringValue != null) ?
                ParseUtil.lexemeToCaseSensitiveIdent(lexeme) :
                ((lexeme.charAt(0) == '*') ? "*" : "");
            component.stringValue =
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            break;
        default:
            // A '+' or '-' followed by a token that cannot start a term is an error rather than
            // the end of the expression.
            if( unaryOperator != -1 ) {
                reportError("expected term after "
                            + Scanner.tokenName(unaryOperator) + ", found "
                            + Scanner.tokenName(token));
                return -1;
            }
            return 0;
        }

        nextToken();
        skipSpace();

        return 1;
    }

    /**
     * Reports a mismatch but never consumes a token; callers call nextToken() themselves after a
     * match.
     */
    protected boolean matchToken(int expectedToken) {
        if( token != expectedToken ) {
            reportError("expected " + Scanner.tokenName(expectedToken)
                        + ", found "
                        + Scanner.tokenName(token));
            return false;
        }

        return true;
    }

    protected boolean matchToken(int expectedToken1, int expectedToken2) {
        if( token != expectedToken1 && token != expectedToken2 ) {
            reportError("expected " + Scanner.tokenName(expectedToken1)
                        + " or "
                        + Scanner.tokenName(expectedToken2)
                        + ", found "
                        + Scanner.tokenName(token));
            return false;
        }

        return true;
    }

    protected void reportError(String message) {
        reportError(message, null);
    }

    /**
     * When a reason is given, its message, or its class name if that is null, is appended after ":
     * ". The position comes from the scanner of the sheet being read.
     */
    private void reportError(String message, Exception reason) {
        if( reason != null ) {
            String m = reason.getMessage();
            if( m == null ) {
                m = reason.getClass().getName();
            }
            message += (": " + m);
        }

        handler.error(getURL(), getLineNumber(), getColumnNumber(), message);
    }

    //----------------------------------------------------------------
    // Error recovery
    //----------------------------------------------------------------

    // Skip to a sequence block, block or declaration after a syntax
    // error.

    private void skipSpaceBetweenBlocks() {
        // Besides white space, tokens -3 and -4 are skipped. This is only done between top-level
        // statements.
        while( true ) {
            switch( token ) {
            case -4:
            case -3:
            case -2:
                nextToken();
                break;
            default:
                return;
            }
        }
    }

    protected void skipSpace() {
        while( token == -2 ) { // white space
            nextToken();
        }
    }

    private void skipStatement() {
        int depth = 0;

        while( true ) {
            switch( token ) {
            case ';':
                nextToken(); // ';'
                if( depth <= 0 ) {
                    skipSpace();
                    return; // End of statement.
                }
                break;
            case '{':
                ++depth;
                nextToken(); // '{'
                break;
            case '}':
                --depth;
                nextToken(); // '}'
                break;
            case -1: // end of text
                return;
            default:
                nextToken();
                break;
            }
        }
    }

    /**
     * Consumes up to and including the '}' that brings the depth back to zero or below. Called at
     * or before a '{', it skips that whole block, as in "h1 ! { color: red }"; a stray '}' on its
     * own is consumed and ends it.
     */
    protected void skipBlock() {
        int depth = 0;

        while( true ) {
            switch( token ) {
            case '{':
                ++depth;
                nextToken(); // '{'
                break;
            case '}':
                --depth;
                nextToken(); // '}'
                if( depth <= 0 ) {
                    skipSpace();
                    return; // End of block.
                }
                break;
            case -1: // end of text
                return;
            default:
                nextToken();
                break;
            }
        }
    }

    /**
     * Stops before the ';' or '}' that ends the declaration, leaving it for declarations(). A '}'
     * is left unconsumed whenever decrementing brings the depth below zero; a '}' that closes a
     * nested block is consumed and ends the skip.
     */
    protected void skipToEndOfDecl() {
        // In "a: 1 2 =; b: 2", expr() stops at '=' and the ';' check fails. The skip then leaves
        // the ';' as the token so the next declaration is read.
        int depth = 0;

        while( true ) {
            switch( token ) {
            case '{':
                ++depth;
                nextToken(); // '{'
                break;
            case '}':
                --depth;
                if( depth < 0 ) {
                    return; // End of rule.
                }
                nextToken(); // '}'
                if( depth == 0 ) {
                    return; // End of nested block.
                }
                break;
            case ';':
                if( depth <= 0 ) {
                    return; // End of statement.
                }
                nextToken(); // ';'
                break;
            case -1: // end of text
                return;
            default:
                nextToken();
                break;
            }
        }
    }
}
