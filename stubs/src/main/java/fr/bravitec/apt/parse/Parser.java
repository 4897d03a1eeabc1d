// Stand-in for Parser of the APT converter (fr.bravitec.apt.parse): parses with Doxia's
// AptParser and hands its Sink calls on to a fr.bravitec.apt.parse.Sink.
package fr.bravitec.apt.parse;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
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

        // A page break is a form feed in APT; Doxia 1.0 looks for U+000E instead.
        Reader in = new FilterReader(source.reader) {
            public int read() throws IOException
            {
                int c = super.read();
                return (c == '\f') ? '\u000e' : c;
            }

            public int read(char[] buf, int off, int len) throws IOException
            {
                int n = super.read(buf, off, len);
                for (int i = off; i < off + n; ++i) {
                    if (buf[i] == '\f') {
                        buf[i] = '\u000e';
                    }
                }
                return n;
            }
        };

        try {
            parser.parse(in, adapter);
        } catch (AptParseException e) {
            throw new ParseException(e.getMessage(), parser.getSourceLineNumber());
        } catch (UndeclaredThrowableException e) {
            throw (ParseException) e.getUndeclaredThrowable();
        }
    }
}
