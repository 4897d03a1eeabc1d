// Stand-in for Parser of the APT converter (fr.bravitec.apt.parse): parses with Doxia's
// AptParser and hands its Sink calls on to a fr.bravitec.apt.parse.Sink.
package fr.bravitec.apt.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.apache.maven.doxia.module.apt.AptParseException;
import org.apache.maven.doxia.module.apt.AptParser;

public class Parser
{
    public void parse(ReaderSource source, Sink sink) throws ParseException
    {
        AptParser parser = new AptParser();
        // Doxia's sectionTitleN() become sectionTitle(), tableHeaderCell and tableCell(width)
        // become tableCell(); the calls Sink lacks (rawText, flush, close) are dropped.
        org.apache.maven.doxia.sink.Sink adapter = (org.apache.maven.doxia.sink.Sink)
            Proxy.newProxyInstance(Parser.class.getClassLoader(),
                                   new Class<?>[] { org.apache.maven.doxia.sink.Sink.class },
                                   (proxy, method, args) -> {
            String name = method.getName().replaceFirst("^sectionTitle\\d", "sectionTitle")
                .replace("tableHeaderCell", "tableCell");
            Class<?>[] types = name.startsWith("tableCell") ? new Class<?>[0]
                : method.getParameterTypes();
            Method target;
            try {
                target = Sink.class.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                return null;
            }
            try {
                return target.invoke(sink, (types.length == 0) ? null : args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });

        // A page break is a form feed in APT; Doxia 1.0 looks for U+000E instead. Doxia 1.0 also
        // nests a list whose items are of another kind than the open list's at the same indent, where
        // APT starts a new list: a "[]" line ends the open list first. "lists" follows the lists Doxia
        // has open (kind by indent) block by block; "added" holds the line number of each "[]".
        StringBuilder text = new StringBuilder();
        TreeMap<Integer, Character> lists = new TreeMap<>();
        List<Integer> added = new ArrayList<>();
        try {
            BufferedReader lines = new BufferedReader(source.reader);
            boolean start = true;
            char verbatim = 0;
            int count = 0;
            for (String line; (line = lines.readLine()) != null; ++count) {
                line = line.replace('\f', '\u000e');
                int i = 0, indent = 0;
                for (; i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'); ++i) {
                    indent += (line.charAt(i) == '\t') ? 8 : 1;
                }
                String rest = line.substring(i);
                char kind = rest.startsWith("[]") ? ']' : rest.startsWith("[[") ? '1'
                    : rest.isEmpty() ? 0 : rest.charAt(0);
                if (verbatim != 0) {
                    start = line.startsWith(verbatim + "--");
                    verbatim = start ? 0 : verbatim;
                } else if (kind == 0 || rest.startsWith("~~")) {
                    start = true;
                } else if (start) {
                    start = kind == ']' || line.matches("(===|\u000e|%\\{).*");
                    if (line.startsWith("---") || line.startsWith("+--")) {
                        verbatim = kind;
                    } else if (indent > 0 || kind == ']' || !line.matches("(\\*--|===|\\[|\u000e).*")) {
                        lists.tailMap(indent, false).clear();
                        if (kind == ']') {
                            lists.pollLastEntry();
                        } else if (indent > 0 && "*1[".indexOf(kind) >= 0) {
                            Character open = lists.put(indent, kind);
                            if (open != null && open != kind) {
                                text.append(line, 0, i).append("[]\n");
                                added.add(++count);
                            }
                        }
                    }
                }
                text.append(line).append('\n');
            }
            parser.parse(new StringReader(text.toString()), adapter);
        } catch (AptParseException | IOException e) {
            int line = parser.getSourceLineNumber();
            throw new ParseException(e.getMessage(),
                                     line - (int) added.stream().filter(n -> n < line).count());
        } catch (UndeclaredThrowableException e) {
            throw (ParseException) e.getUndeclaredThrowable();
        }
    }
}
