// Stand-in for ApplicationImpl of the XP parser (com.jclark.xml.parse.io): the parser's
// callbacks, each doing nothing until a subclass overrides it.
package com.jclark.xml.parse.io;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;
import java.io.IOException;

public class ApplicationImpl
{
    public void startElement(StartElementEvent event) throws IOException {}

    public void endElement(EndElementEvent event) throws IOException {}

    public void characterData(CharacterDataEvent event) throws IOException {}

    public void processingInstruction(ProcessingInstructionEvent event) throws IOException {}

    public void comment(CommentEvent event) throws IOException {}

    public void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent event)
        throws IOException {}

    public void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent event)
        throws IOException {}

    public void startEntityReference(StartEntityReferenceEvent event) throws IOException {}

    public void endEntityReference(EndEntityReferenceEvent event) throws IOException {}

    public void markupDeclaration(MarkupDeclarationEvent event) throws IOException {}
}
