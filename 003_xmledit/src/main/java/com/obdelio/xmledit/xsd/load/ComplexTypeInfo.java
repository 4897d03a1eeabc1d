/*
 * Loads an xs:complexType and builds its ComplexType in two stages. init reads the flags, finds
 * the body (the extension or restriction under simpleContent or complexContent, else the
 * complexType element itself), and reads from it the attribute uses and the content particle.
 * toType creates the ComplexType from the resolved base, setting simple content at once; later,
 * once no base is being resolved, build merges inherited attributes and content into that same
 * instance.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.Type;
import com.obdelio.xmledit.xsd.validate.Wildcard;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * xs:complexType. The type is created when its base is known; its content and attributes are
 * built afterwards, so that types may refer to each other through their content.
 */
final class ComplexTypeInfo extends TypeInfo
{
    private boolean mixed;
    private boolean abstract_;
    private int block;
    private boolean simpleContent;
    /** A GroupInfo or ModelGroupInfo, or null. */
    private Info particleInfo;
    private AttributeGroupInfo attributes;
    /** The restriction of simple content. */
    private SimpleTypeInfo content;
    /**
     * Set before build runs, so a call to toType reached during build returns the type instead of
     * building it again.
     */
    private boolean built;

    public ComplexTypeInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);
        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);
        mixed = getBooleanAttribute(element, _MIXED, false);
        abstract_ = getBooleanAttribute(element, _ABSTRACT, false);
        // Masking with 3 keeps only the extension (1) and restriction (2) bits, dropping
        // substitution (4) even when blockDefault includes it.
        block = getBlockAttribute(element, _BLOCK, schemaInfo.blockDefault) & 3;

        Element body = element;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (((Element) n).getName() == XSD_SIMPLE_CONTENT ||
                                         ((Element) n).getName() == XSD_COMPLEX_CONTENT)) {
                Element c = (Element) n;
                simpleContent = c.getName() == XSD_SIMPLE_CONTENT;
                mixed = getBooleanAttribute(c, _MIXED, mixed);
                for (Node d = c.getFirstChild(); d != null; d = d.getNextSibling()) {
                    if (d instanceof Element && (((Element) d).getName() == XSD_EXTENSION ||
                                                 ((Element) d).getName() == XSD_RESTRICTION)) {
                        body = (Element) d;
                    }
                }
                // Without an extension child, derivation becomes 2, restriction, even when body is
                // still the complexType element.
                derivation = (body.getName() == XSD_EXTENSION) ? 1 : 2;
                base = getQNameAttribute(body, _BASE, null);
                if (base == null) {
                    errors.append(this, "src-ct.1", "missingBase");
                } else {
                    checkImportedNamespaces(base, schemaInfo, errors);
                }
                if (simpleContent && derivation == 2) {
                    content = new SimpleTypeInfo(this);
                    content.init(body, schemaInfo, context, warnings, errors);
                    content.initDerivation(body, schemaInfo, context, warnings, errors);
                }
            }
        }

        attributes = new AttributeGroupInfo(this);
        // Read from the body, so a derived type's attribute uses come from its extension or
        // restriction element.
        attributes.init(body, schemaInfo, context, warnings, errors);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Name en = ((Element) n).getName();
            Info info = (en == XSD_SEQUENCE) ? new SequenceInfo(this) :
                (en == XSD_CHOICE) ? new ChoiceInfo(this) : (en == XSD_ALL) ? new AllInfo(this) :
                (en == XSD_GROUP) ? new GroupInfo(this) : null;
            if (info != null) {
                info.init((Element) n, schemaInfo, context, warnings, errors);
                particleInfo = info;
            }
        }
    }

    public Type toType(LoadState state)
    {
        if (type == null) {
            // A null base type aborts with type still null, so a later call tries again.
            Type baseType = resolve(base, null, ComplexType.ANY, state);
            if (baseType == null) {
                return null;
            }
            ComplexType ct = new ComplexType(name, baseType, derivation);
            ct.setAbstract(abstract_, block);
            if (simpleContent) {
                // An extension takes the base type's data type as content; a restriction takes its
                // own inline simple type.
                Type contentType = (derivation == 1) ? baseType : content.toType(state);
                DataType dt = (contentType == null) ? null : contentType.getDataType();
                if (dt == null) {
                    state.errors.append(this, "src-ct.2", "notASimpleType");
                    return null;
                }
                // Simple content is set at once, with no particle and an empty element table;
                // build later only adds attributes.
                ct.setContent(ComplexType.CONTENT_SIMPLE, null, new Hashtable(), dt);
            }
            type = ct;
        }
        // While any base is being resolved (resolvingBase non-zero), building is put off to a
        // later call.
        if (state.resolvingBase == 0 && !built) {
            built = true;
            build((ComplexType) type, state);
        }
        return type;
    }

    /**
     * Builds the attributes and the content of the type from those of its base.
     */
    private void build(ComplexType ct, LoadState state)
    {
        Type baseType = ct.getBaseType();
        if (base != null) {
            state.getType(base, this, "src-resolve");
        }
        ComplexType bct = (baseType instanceof ComplexType && baseType != ComplexType.ANY) ?
            (ComplexType) baseType : null;

        LinkedHashMap declarations = new LinkedHashMap();
        HashSet prohibited = new HashSet();
        LinkedHashMap own = new LinkedHashMap();
        // Own declarations are collected apart so they can be added after the inherited ones and
        // override them.
        Wildcard wildcard = attributes.collect(own, prohibited, state);
        if (bct != null) {
            for (Enumeration e = bct.getAttributeDeclarations(); e.hasMoreElements(); ) {
                AttributeDeclaration d = (AttributeDeclaration) e.nextElement();
                // A base attribute is dropped when this type prohibits its name.
                if (!prohibited.contains(d.getName())) {
                    declarations.put(d.getName(), d);
                }
            }
            // Only an extension inherits the base wildcard, and only when it has none of its own;
            // a restriction keeps just its own.
            if (derivation == 1 && wildcard == null) {
                wildcard = bct.getAttributeWildcard();
            }
        }
        // The LinkedHashMap keeps inherited attributes first; an own declaration of an inherited
        // name replaces it in its original position.
        declarations.putAll(own);
        ct.setAttributes(declarations, wildcard);

        if (simpleContent) {
            return;
        }
        Particle[] particle = new Particle[1];
        Hashtable elements = new Hashtable();
        // Either step failing returns with the content unset; toParticle2 runs only after
        // toParticle succeeded.
        if (particleInfo != null && (!particleInfo.toParticle(particle, 0, state) ||
                                     !particleInfo.toParticle2(elements, state))) {
            return;
        }
        if (derivation == 1 && bct != null && bct.getParticle() != null) {
            // Copied so the base type's element table is left unchanged; own declarations then
            // override base ones of the same name.
            Hashtable all = new Hashtable(bct.getElementDeclarations());
            all.putAll(elements);
            elements = all;
            // Example: base content A and own content B give sequence(A, B) occurring exactly
            // once; with no own particle the base particle is reused.
            particle[0] = (particle[0] == null) ? bct.getParticle() :
                new ModelGroup(ModelGroup.SEQUENCE,
                               new Particle[] { bct.getParticle(), particle[0] }, 1, 1);
            mixed |= bct.getContentType() == ComplexType.CONTENT_MIXED;
        }
        // Mixed takes precedence, so a mixed type with no particle is still CONTENT_MIXED;
        // otherwise a null particle means CONTENT_EMPTY.
        ct.setContent(mixed ? ComplexType.CONTENT_MIXED : particle[0] == null ?
                      ComplexType.CONTENT_EMPTY : ComplexType.CONTENT_ELEMENT_ONLY,
                      particle[0], elements, null);
    }
}
