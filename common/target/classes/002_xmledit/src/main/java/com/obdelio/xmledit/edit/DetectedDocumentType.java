package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;

import java.net.URL;

/**
 * Plain mutable holder; this class neither sets nor checks any field, so each may keep its
 * default.
 */
public final class DetectedDocumentType implements RelaxngSyntax
{
    public NamespaceURLPair[] wxsLocations;

    public URL rngLocation;
    public String rngName;

    public int rngSyntax;

    public String rncEncoding;

    public URL dtdSystemId;
    public String dtdPublicId;

    public ElementMatcher preserveSpaceElements;

    public InclusionProcessor[] inclusionProcessors;
}
