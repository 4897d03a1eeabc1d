/*
 * Splits a window of a char array into CSS tokens, one per getNextToken call, returning either a
 * single character as its own non-negative code or one of the negative token constants. Each call
 * dispatches on the current character, then calls skip helpers that advance pos past the lexeme;
 * when a construct turns out malformed they restore pos, so the leading character comes back by
 * itself. pos and lexemePos are shared state: after a call, getLexeme, getLineNumber and
 * getColumnNumber describe the token just returned. Comments are dropped and never reach the
 * caller, and main dumps a file's tokens with their locations.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.xmledit.util.FileUtil;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * CSS Scanner (a.k.a. Lexical Analyzer or Tokenizer).
 */
public class Scanner
{
    // Returned when no more data.
    public static final int EOF = -1;

    /**
     * Token codes are negative so they never collide with single characters, which getNextToken
     * returns as their own non-negative char value.
     */
    public static final int S            = -2;
    public static final int CDO          = -3;
    public static final int CDC          = -4;
    public static final int INCLUDES     = -5;
    public static final int DASHMATCH    = -6;
    public static final int STRING       = -7;
    public static final int IDENT        = -8;
    public static final int HASH         = -9;
    public static final int IMPORT_SYM   = -10;
    public static final int PAGE_SYM     = -11;
    public static final int MEDIA_SYM    = -12;
    public static final int FONT_FACE_SYM = -13;
    public static final int CHARSET_SYM  = -14;
    public static final int ATKEYWORD    = -15; // Except for @import,
						// @page, @media, @font-face
						// and @charset
    public static final int IMPORTANT_SYM = -16;
    public static final int EMS          = -17;
    public static final int EXS          = -18;
    public static final int LENGTH       = -19; 
    public static final int ANGLE        = -20; 
    public static final int TIME         = -21;
    public static final int FREQ         = -22;
    public static final int DIMEN        = -23;
    public static final int PERCENTAGE   = -24;
    public static final int NUMBER       = -25;
    public static final int URI          = -26;
    public static final int FUNCTION     = -27; 
    public static final int UNICODERANGE = -28;

    // Indexed by the negated token.
    private static final String[] tokenNames = {
	null,               // #0
	"end of data",      // #1
	"space",            // #2
	"'<!--'",           // #3
	"'-->'",            // #4
	"'~='",             // #5
	"'|='",             // #6
	"string",           // #7
	"identifier",       // #8
	"'#'identifier",    // #9
	"'@import'",        // #10
	"'@page'",          // #11
	"'@media'",         // #12
	"'@font-face'",     // #13
	"'@charset'",       // #14
	"'@'identifier",    // #15 
	"'!important'",     // #16
	"em",               // #17
	"ex",               // #18
	"length",           // #19
	"angle",            // #20
	"time",             // #21
	"frequency",        // #22
	"dimension",        // #23
	"percentage",       // #24
	"number",           // #25
	"URL",              // #26
	"function",         // #27
	"Unicode range",    // #28
    };

    /**
     * Only the window [firstPos, endPos) is scanned; pos is the next unread index and lexemePos
     * the start of the last returned token.
     */
    private char[] source;
    private int firstPos;
    private int endPos;
    private int pos;
    private int lexemePos;

    // These are used by method locate() to optimize locating several
    // token locations.
    private int cachedPos;
    /**
     * Zero-based line and column of cachedPos; the public getters add 1.
     */
    private int lineNum;
    private int charNum;

    public Scanner(String source)
    {
	this();
	setSourceChars(source.toCharArray(), 0, source.length());
    }

    public Scanner(char[] source, int offset, int count)
    {
	this();
	setSourceChars(source, offset, count);
    }

    /**
     * Every index is -1 until setSourceChars runs, and since pos then equals endPos, getNextToken
     * returns EOF without touching the null array.
     */
    public Scanner()
    {
	source = null;

	pos = endPos = firstPos = lexemePos = -1;
	charNum = lineNum = cachedPos = -1;
    }

    /**
     * The array is kept by reference, and count characters from offset are scanned; e.g. offset 5,
     * count 10 scans indices 5 to 14. Resetting cachedPos to -1 forces the next location query to
     * recount.
     */
    public void setSourceChars(char[] source, int offset, int count)
    {
	this.source = source;
	firstPos = offset;
	endPos = firstPos+count;

	lexemePos = pos = firstPos;
	charNum = lineNum = cachedPos = -1;
    }

    public char[] getSourceChars()
    {
	return source;
    }

    public int getSourceCharOffset()
    {
	return firstPos;
    }    

    public int getSourceCharCount()
    {
	return endPos-firstPos;
    }

    /**
     * Returns the next token, leaving pos just past its lexeme and lexemePos at its start.
     */
    public int getNextToken()
    {
	if (pos >= endPos) {
	    return EOF;
	}

	char c  = source[pos];

	switch (c) {
	case ' ':
	case '\t':
	case '\f':
	case '\r':
	case '\n':
	    lexemePos = pos;
	    skipSpace();
	    return S;

	case '/':
	    // An unterminated comment makes skipComment put pos back, so '/' is returned as a plain
	    // character and scanning continues inside the text that follows.
	    if (match("/*") && skipComment()) {
		// Do not return comments.
		return getNextToken();
	    } else {
		lexemePos = pos;
		pos += 1;
		return c;
	    }

	case '<':
	    lexemePos = pos;

	    if (match("<!--")) {
		pos += 4;
		return CDO;
	    } else {
		pos += 1;
		return c;
	    }

	case '-':
	    lexemePos = pos;

	    // Only "-->" is CDC; any other '-' is returned alone, so "-10" scans as '-' followed by
	    // NUMBER.
	    if (match("-->")) {
		pos += 3;
		return CDC;
	    } else {
		pos += 1;
		return c;
	    }

	case '~':
	    lexemePos = pos;
	    if (match("~=")) {
		pos += 2;
		return INCLUDES;
	    } else {
		pos += 1;
		return c;
	    }

	case '|':
	    lexemePos = pos;
	    if (match("|=")) {
		pos += 2;
		return DASHMATCH;
	    } else {
		pos += 1;
		return c;
	    }

	case '!':
	    lexemePos = pos;
	    if (skipImportant()) {
		return IMPORTANT_SYM;
	    } else {
		pos += 1;
		return c;
	    }

	case '#':
	    lexemePos = pos;
	    pos += 1;

	    // Digits and '-' may start a HASH name, so "#123" and "#fff" are both HASH.
	    if (matchNameStart()) {
		skipName();
		return HASH;
	    } else {
		return c;
	    }

	// Each reserved keyword is matched case-insensitively as a prefix of the input, so "@MEDIA"
	// gives MEDIA_SYM.
	case '@':
	    // The '@keyword' case is a mess. Some keywords are reserved
	    // (@import, @page, @media, @font-face, @charset) but other
	    // are not (@top-left, @top-right etc.).  So, we must first
	    // test for the presence of all reserved keywords.
	    if (match("@import")) {
		lexemePos = pos;
		pos += 7;
		return IMPORT_SYM;
	    } else if (match("@page")) {
		lexemePos = pos;
		pos += 5;
		return PAGE_SYM;
	    } else if (match("@media")) {
		lexemePos = pos;
		pos += 6;
		return MEDIA_SYM;
	    } else if (match("@font-face")) {
		lexemePos = pos;
		pos += 10;
		return FONT_FACE_SYM;
	    } else if (match("@charset")) {
		lexemePos = pos;
		pos += 8;
		return CHARSET_SYM;
	    } else {
		// Try multicharacter symbol @keyword.
		// E.g. @top-left, @top-right etc.

		lexemePos = pos;
		pos += 1;

		if (matchIdentStart()) {
		    skipName();
		    return ATKEYWORD;
		} else {
		    return c;
		}
	    }

	case '.':
	case '0': case '1': case '2': case '3': case '4':
	case '5': case '6': case '7': case '8': case '9':
	    lexemePos = pos;

	    // A dot starts a number only when a digit follows it: ".5" is a NUMBER, while ". " is the
	    // symbol '.'.
	    if (c == '.' &&
		!(pos+1 < endPos && Character.isDigit(source[pos+1]))) {
		// symbolic token '.'
		pos += 1;
		return c;
	    }

	    // After the digits, units are tried case-insensitively in the order below. A number
	    // followed by any other identifier start becomes DIMEN, e.g. "10e", and a bare number
	    // stays NUMBER.
	    skipNumber();

	    // The 'em' and 'ex' units are not reserved words, so they
	    // are returned as distinct tokens (EMS, EXS).

	    if (match("em")) {
		pos += 2;
		return EMS;
	    } else if (match("ex")) {
		pos += 2;
		return EXS;
	    } else if (match("cm") ||
		       match("mm") ||
		       match("in") ||
		       match("pt") ||
		       match("pc") ||
		       match("px")) {
		pos += 2;
		return LENGTH;
	    } else if (match("deg") || match("rad")) {
		pos += 3;
		return ANGLE;
	    } else if (match("grad")) {
		pos += 4;
		return ANGLE;
	    } else if (match("ms")) {
		pos += 2;
		return TIME;
	    } else if (match("s")) {
		pos += 1;
		return TIME;
	    } else if (match("hz")) {
		pos += 2;
		return FREQ;
	    } else if (match("khz")) {
		pos += 3;
		return FREQ;
	    } else if (match("%")) {
		pos += 1;
		return PERCENTAGE;
	    } else if (matchIdentStart()) {
		skipName();
		return DIMEN;
	    } else {
		return NUMBER;
	    }

	case '\'':
	case '"':
	    lexemePos = pos;
	    if (skipString(c)) {
		return STRING;
	    } else {
		pos += 1;
		return c;
	    }

	case 'u':
	case 'U':
	    lexemePos = pos;

	    if (match("url(")) {
		// At this point the caller does not care if we match
		// a single or double quoted string.

		if (skipURI()) {
		   return URI;
		}
	    } else if (match("u+")) {
		if (skipUnicodeRange()) {
		    return UNICODERANGE;
		}
	    }
	    // A failed url( or u+ falls through to the identifier path with pos unchanged. So "url(a
	    // b)" yields FUNCTION "url(", and "u+" alone yields IDENT "u".
	    break;
	}

	// Must be an IDENT or a symbolic character.

	lexemePos = pos;

	if (matchIdentStart()) {
	    skipName();

	    // An identifier immediately followed by '(' becomes FUNCTION, with the '(' included in the
	    // lexeme.
	    if (pos < endPos && source[pos] == '(') {
		pos += 1;
		return FUNCTION;
	    } else {
		return IDENT;
	    }
	} else {
	    pos += 1;
	    return c;
	}
    }

    /**
     * Lowercases each source character from pos and compares it with keyword, so keywords must be
     * passed in lowercase; pos itself is not moved.
     */
    private boolean match(String keyword)
    {
	int n = keyword.length();
	int p = pos;
	int i = 0;

	while (i < n) {
	    if (p >= endPos) {
		return false;
	    }
	    if (Character.toLowerCase(source[p++]) != keyword.charAt(i++)) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Tests whether a name may start at pos: a letter, digit, '-', non-ASCII character, or a
     * backslash followed by a character skipEscape would accept.
     */
    private boolean matchNameStart()
    {
	if (pos >= endPos) {
	    return false;
	}
	char c  = source[pos];

	if (c == '-' ||
	    (c >= '0' && c <= '9') ||
	    (c >= 'A' && c <= 'Z') ||
	    (c >= 'a' && c <= 'z') ||
	    c >= 128) {
	    // '-', digit, letter or non-ASCII character.

	    return true;
	} else if (c == '\\' && (pos+1 < endPos)) {
	    // Escape.

	    char escaped = source[pos+1];
	    return (ParseUtil.isHexDigit(escaped) ||
		escaped >= 32 && escaped <= 126 ||
		escaped >= 128);
	} else {
	    return false;
	}
    }

    /**
     * Same as matchNameStart but without '-' and digits, so identifiers found here never begin
     * with them.
     */
    private boolean matchIdentStart()
    {
	if (pos >= endPos) {
	    return false;
	}
	char c  = source[pos];

	if (c >= 'A' && c <= 'Z' ||
	    c >= 'a' && c <= 'z' ||
	    c >= 128) {
	    // Any character except '-1234567890'.

	    return true;
	} else if (c == '\\' && pos+1 < endPos) {
	    // Escape.

	    char escaped = source[pos+1];
	    return (ParseUtil.isHexDigit(escaped) ||
		escaped >= 32 && escaped <= 126 ||
		escaped >= 128);
	} else {
	    return false;
	}
    }

    private void skipSpace()
    {
	while (pos < endPos) {
	    switch (source[pos]) {
	    case ' ':
	    case '\t':
	    case '\f':
	    case '\r':
	    case '\n':
		pos += 1;
		continue;

	    default:
		return;
	    }
	}
    }

    private boolean skipComment()
    {
	int savedPos = pos;
	pos += 2; // "/*".length()

	while (pos < endPos) {
	    char c  = source[pos];

	    switch (c) {
	    case '*':
		if (pos+1 < endPos && source[pos+1] == '/') {
		    pos += 2;
		    return true;
		}
		break;
	    }

	    pos += 1;
	}

	pos = savedPos;
	return false;
    }

    /**
     * Called with pos on the opening quote; on success pos ends past the closing quote. A
     * backslash before a newline, "\r\n", form feed or quote consumes both. Before any other
     * character only the backslash is consumed, and that character is then checked normally. A raw
     * control character, or end of data, restores pos and returns false.
     */
    private boolean skipString(char quote)
    {
	int saved_pos = pos;
	pos += 1; // skip first quote

	// The other quote kind is ordinary text inside this string, e.g. an apostrophe inside double
	// quotes.
	char quote2 = ((quote == '"') ? '\'' : '"');

	while (pos < endPos) {
	    char c  = source[pos];

	    if (c == quote) {
		pos += 1;
		return true;
	    } else if (c == '\\') {
		pos += 1;
		if (pos < endPos) {
		    c = source[pos];

		    switch (c) {
		    case '\n':
		    case '\r':
		    case '\f':
		    case '\'':
		    case '"':
			pos += 1;

			if (c == '\r' && pos < endPos && source[pos] == '\n') {
			    pos += 1;
			}
		    break;
		    }
		}
	    } else if (c == quote2 ||
		   c >= '(' && c <= '~' || // %x28-7E
		   c == ' ' || c == '\t' || // x20, x09
		   c == '!' || // x21
		   c == '#' || // x23
		   c == '$' || // x24
		   c == '%' || // x25
		   c == '&' || // x26
		   c >= 128) { // any character
		pos += 1;
	    } else {
		// Invalid character

		break;
	    }
	}

	// Unmatched quote or invalid character or '\\'.
	pos = saved_pos;
	return false;
    }

    /**
     * Advances over name characters and escapes; an escape that skipEscape rejects ends the name
     * before its backslash.
     */
    private void skipName()
    {
	while (pos < endPos) {
	    char c  = source[pos];

	    if (c == '-' ||
		(c >= '0' && c <= '9') ||
		(c >= 'A' && c <= 'Z') ||
		(c >= 'a' && c <= 'z') ||
		c >= 128) {
		// '-', digit, letter or non-ASCII character.

		pos += 1;
	    } else if (c == '\\') {
		// Escape.

		if (skipEscape()) {
		    continue;
		} else {
		    break;
		}
	    } else {
		break;
	    }
	}
    }

    /**
     * Called with pos on a backslash. A hex escape takes up to six hex digits plus one following
     * space, e.g. "\41 x" consumes "\41 ". A printable or non-ASCII character takes two chars. A
     * control character, or end of data, returns false with pos unmoved.
     */
    private boolean skipEscape()
    {
	if (pos+1 < endPos) {
	    char escaped = source[pos+1];

	    if (ParseUtil.isHexDigit(escaped)) {
		// Skip '\\'
		pos += 1;

		// Skip unicode.
		int begin = pos;
		while (pos < endPos && ParseUtil.isHexDigit(source[pos])) {
		    pos += 1;
		    if (pos-begin == 6) {
			break;
		    }
		}

		// Skip white space, if any.
		if (pos < endPos && ParseUtil.isSpace(source[pos])) {
		    pos += 1;
		}

		return true;
	    } else if (escaped >= 32 && escaped <= 126 ||
		       escaped >= 128) {
		// Skip '\\' and the escaped character.
		pos += 2;
		return true;
	    }

	    // Escape followed by a control character, e.g. a newline.
	}

    	return false;
    }
    
    /**
     * Consumes digits with at most one dot, so "1.2.3" stops after "1.2"; signs and exponents are
     * not consumed.
     */
    private void skipNumber()
    {
	boolean dot_found = false;

	while (pos < endPos) {
	    char c  = source[pos];

	    if (c >= '0' && c <= '9') {
		pos += 1;
	    } else if (c == '.') {
		if (dot_found) {
		    break;
		}

		dot_found = true;
		pos += 1;
	    } else {
		break;
	    }
	}
    }

    /**
     * Accepts a quoted string or a run of unquoted characters, with optional spaces around it and
     * a closing ')'. An empty body as in "url()" is accepted. Any failure restores pos to the 'u'.
     */
    private boolean skipURI()
    {
	// Assumes we have matched "url(".

	int savedPos = pos;
	pos += 4; // "url(".length()

	skipSpace();

	char q = '\0';

	if (pos < endPos) {
	    char c  = source[pos];
	    if (c == '"' || c == '\'') {
		q = c;
		if (!skipString(q)) {
		    pos = savedPos;
		    return false;
		}
	    } else {
		// Characters in the set [!#$%&*-~], non-ASCII characters
		// or escapes, up to white space or ')'.

		boolean error = false;

		while (pos < endPos) {
		    c = source[pos];
		    if (c == ')' || ParseUtil.isSpace(c)) {
			// exit while loop
			break;
		    } else if (c == '\\') {
			if (!skipEscape()) {
			    error = true;
			    break;
			}
		    } else if ((c >= '*' && c <= '~') ||
		        c == '!' || 
		        c == '#' ||
		        c == '$' ||
		        c == '%' ||
		        c == '&' ||
		        c >= 128) {
			pos += 1;
		    } else {
			error =true;
			break;
		    }
		}

		if (error) {
		    pos = savedPos;
		    return false;
		}
	    }
	}

	skipSpace();

	if (pos < endPos && source[pos] == ')') {
	    pos += 1;
	    return true;
	} else {
	    pos = savedPos;
	    return false;
	}
    }

    private boolean skipUnicodeRange()
    {
	int saved_pos = pos;
	pos += 2; // "u+".length()

	// skip start of range
	int n = skipHexDigits(true);
	// A negative count means '?' wildcards were seen, and the range ends there with no end part;
	// e.g. "u+4??" succeeds after three characters.
	if (n < 0) {
	    // Since there is a '?' ensure that there is no end of range...
	    return true;
	} else if (n > 0) {
	    // Skip end of range, if any (and if any, no '?').

	    if (pos < endPos && source[pos] == '-') {
		// The end of the range needs one to six hex digits, as in "u+00A0-00FF"; a '-' with no
		// digits after it fails the whole range.
		pos += 1;

		n = skipHexDigits(false);

		if (n > 0) {
		    return true;
		}
	    } else {
		return true;
	    }
	}

	pos = saved_pos;
	return false;
    }

    /**
     * Consumes at most six hex digits, or '?' when allowed, and returns how many it took, negated
     * if any '?' was among them. A result of 0 means nothing was consumed.
     */
    private int skipHexDigits(boolean mayHaveWildcards)
    {
	char c;
	boolean wildcards = false;
	int n = 0;

	while (pos < endPos) {
	    c = source[pos];

	    if (ParseUtil.isHexDigit(c) ||
		(mayHaveWildcards && c == '?')) {

		if (c == '?') {
		    wildcards = true;
		}

		pos += 1;
		n += 1;

		if (n == 6) {
		    break;
		}
	    } else {
		break;
	    }
	}

	return (wildcards ? -n : n);
    }

    /**
     * Expects pos on '!'. Spaces may separate it from "important", which is matched
     * case-insensitively, so "! IMPORTANT" is one IMPORTANT_SYM.
     */
    private boolean skipImportant()
    {
	int saved_pos = pos;

	if (source[pos] == '!') { // fast check
	    pos += 1; // "!".length()
	} else {
	    return false;
	}

	// skip optional white space between '!' and "important".
	while (pos < endPos && ParseUtil.isSpace(source[pos])) {
	    pos += 1;
	}

	if (!match("important")) {
	    pos = saved_pos;
	    return false;
	} else {
	    pos += 9; // "important".length()
	    return true;
	}
    }

    /**
     * Meaningful only after getNextToken has returned a token; the text runs from lexemePos up to
     * the current pos.
     */
    public String getLexeme()
    {
    	return new String(source, lexemePos, pos-lexemePos);
    }

    // Counting starts at 1...
    public int getLineNumber()
    {
	// The position reported is pos, just past the last token rather than its start. Both getters
	// share the cache, so asking for the line and then the column recounts only once.
	if (cachedPos != pos) {
	    locate(pos);
	}
    	return lineNum+1;
    }

    // Counting starts at 1...
    public int getColumnNumber()
    {
	if (cachedPos != pos) {
	    locate(pos);
	}
    	return charNum+1;
    }

    private void locate(int searchedPos)
    {
	if (searchedPos > endPos) {
	    searchedPos = endPos;
	}

	charNum = lineNum = 0;
	int i = firstPos;

	while (i < searchedPos) {
	    char c = source[i];

	    switch (c) {
	    case '\n':
	    case '\f':
		lineNum += 1;
		charNum  = 0;
		i += 1;
		break;

	    case '\r':
		lineNum += 1;
		charNum  = 0;

		// '\r' can be followed by an optional '\n'.
		i += 1;
		if (i < endPos && source[i] == '\n') {
		    i += 1;
		}
		break;

	    default:
		charNum += 1;
		i += 1;
	    }
	}

	cachedPos = searchedPos;
    }

    /**
     * Non-negative codes are single characters, e.g. 123 prints as '{'. Negative codes index
     * tokenNames by their magnitude, so EOF prints "end of data", and an unlisted code such as -40
     * prints "(unknown -40)".
     */
    public static String tokenName(int token)
    {
	if (token >= 0 && token < 65535) {
	    // Single character token.
	    return "'" + (char) token + "'";
	}

	token = -token;

	if (token >= 1 && token < tokenNames.length) {
	    return tokenNames[token];
	} else {
	    return "(unknown " + (-token) + ")";
	}
    }

    /**
     * Writes one line per token to the output file: its name, then a tab-separated line:column and
     * the quoted lexeme.
     */
    public static void main(String[] args) throws Exception
    {
	boolean location = true;

	// Exits with status 1 unless exactly two arguments are given, an input path and an output
	// path.
	if (args.length != 2) {
	    System.err.println(
		"usage: java com.obdelio.xmledit.cssparser.Scanner in_file out_file"
	    );
	    System.exit(1);
	}

	Scanner scanner = new Scanner(FileUtil.loadString(args[0]));

	PrintWriter out = new PrintWriter(new FileWriter(args[1]));

	int token;

	while ((token = scanner.getNextToken()) != EOF) {
	    out.print(tokenName(token));

	    if (location) {
		out.print(
		    "\t\t" +
		    scanner.getLineNumber() + ":" + scanner.getColumnNumber() +
		    "\t'" + scanner.getLexeme() + "'"
		);
	    }

	    out.println();
	}

	out.flush();
	out.close();
    }
}
