/*
 * Reads one xsd:element schema element into an ElementInfo and later turns it into validation
 * components. init reads the attributes and the nested complexType, simpleType, unique, key and
 * keyref children, and logs source-representation errors; it must run first, because every later
 * method reads the fields it sets. toElementDeclaration picks the type: inline, named, taken from
 * a substitution-group chain, or ComplexType.ANY. It then checks any default or fixed value
 * against that type and attaches the identity constraints. toElementDeclaration2 checks derivation
 * against the substitution-group head; toParticle builds the content-model particle, and
 * toParticle2 records declarations by name so that checkConsistent can report two same-named
 * elements whose types conflict.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.ElementParticle;
import com.obdelio.xmledit.xsd.validate.IdentityConstraint;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.Type;

import java.util.Hashtable;

final class ElementInfo extends Info {
    public boolean abstract_   = false;
    /**
     * block and final_ are bit sets, filled by init from the block and final attributes or from
     * the schema's blockDefault and finalDefault; later passes copy only their two lowest bits.
     */
    public int     block       = 0;
    public int     final_      = 0;
    public String  default_    = null;
    public String  fixed       = null;
    /**
     * Occurrence bounds of the particle; init replaces both from minOccurs and maxOccurs,
     * defaulting to 1 when the attributes are absent.
     */
    public int     minOccurs   = 1;
    public int     maxOccurs   = 1;
    public boolean nillable;

    // Can be null.
    public Name     ref                 = null;
    /**
     * Name of the substitution-group head; init clears it when it is the same Name object as this
     * element's own name.
     */
    public Name     substitutionGroup   = null;
    public Name     type                = null;    
    /**
     * Anonymous type built from a complexType or simpleType child; when several such children
     * appear, the last one read is kept.
     */
    public TypeInfo typeInfo            = null;
    
    // null or non-empty
    public IdentityConstraintInfo[] identityConstraintInfo = null;
    
    // --------------------------------------------------------------------

    public ElementInfo(Info parent) {
        super(parent);
    }

    // --------------------------------------------------------------------

    public void add(IdentityConstraintInfo ici) {
        // Grows the array by one slot per call and copies the old entries, so the array stays null
        // until the first constraint arrives; after two calls its length is 2, in the order the
        // children were read.
        if (identityConstraintInfo == null) {
            identityConstraintInfo = new IdentityConstraintInfo[] { ici };
        } else {
            IdentityConstraintInfo[] tmp = 
                new IdentityConstraintInfo[identityConstraintInfo.length + 1];

            System.arraycopy(
                identityConstraintInfo, 0, 
                tmp, 0, 
                identityConstraintInfo.length);

            tmp[identityConstraintInfo.length] = ici;
            identityConstraintInfo = tmp;
        }
    }
    
    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);
        
        Namespace tns = getTargetNamespace(element, false, schemaInfo);

        // The name stays null for references such as <element ref="..."/>; the local-declaration
        // check further down reports a missing or duplicated name.
        name = getNCNameAttribute(element, _NAME, tns, null);
        // Possibly null.        
        
        abstract_ = getBooleanAttribute(element, _ABSTRACT, false);
        
        // The schema-level blockDefault and finalDefault apply only when the element has no block
        // or final attribute of its own.
        block = getBlockAttribute(element, _BLOCK, schemaInfo.blockDefault);
        final_ = getFinalAttribute(element, _FINAL, schemaInfo.finalDefault);        
        default_ = element.getAttribute(_DEFAULT); // Can be null
        fixed = element.getAttribute(_FIXED); // Can be null
        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
        nillable = getBooleanAttribute(element, _NILLABLE, false);
        
        // Each QName attribute (ref, substitutionGroup, type) is read with a null default and is
        // passed to checkImportedNamespaces only when present.
        ref = getQNameAttribute(element, _REF, null);
        // Possibly null.
        if (ref != null) {
            checkImportedNamespaces(ref, schemaInfo, errors);
        }

        substitutionGroup = 
            getQNameAttribute(element, _SUBSTITUTION_GROUP, null);
        // If substitutionGroup points to this element then ignore it.
        if (substitutionGroup == this.name) {
            substitutionGroup = null; // Illegal
        }
        // Possibly null.
        if (substitutionGroup != null) {
            checkImportedNamespaces(substitutionGroup, schemaInfo, errors);
        }
        
        type = getQNameAttribute(element, _TYPE, null);
        // Possibly null.
        if (type != null) {
            checkImportedNamespaces(type, schemaInfo, errors);
        }
        
        // Text and other non-element children are skipped, and element children other than the
        // five listed below are ignored here.
        Node child = element.getFirstChild();
        for (; child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT) {
                Element childElement = (Element) child;
                Name name = childElement.getName();

                if (name == XSD_COMPLEX_TYPE) {
                    typeInfo = new ComplexTypeInfo(this);
                    typeInfo.init(childElement, schemaInfo, context,
                                  warnings, errors);
                } else if (name == XSD_SIMPLE_TYPE) {
                    typeInfo = new SimpleTypeInfo(this);
                    typeInfo.init(childElement, schemaInfo, context, 
                                  warnings, errors);
                } else if (name == XSD_UNIQUE) {
                    UniqueInfo uniqueInfo = new UniqueInfo(this);
                    uniqueInfo.init(childElement, schemaInfo, context, 
                                    warnings, errors);
                    add(uniqueInfo);
                } else if (name == XSD_KEY) {
                    KeyInfo keyInfo = new KeyInfo(this);
                    keyInfo.init(childElement, schemaInfo, context, 
                                 warnings, errors);
                    add(keyInfo);
                } else if (name == XSD_KEYREF) {
                    KeyrefInfo keyrefInfo = new KeyrefInfo(this);
                    keyrefInfo.init(childElement, schemaInfo, context, 
                                    warnings, errors);
                    add(keyrefInfo);
                }
            }
        }
        
        // Loading goes on after this error; toElementDeclaration then prefers the fixed value.
        if (default_ != null && fixed != null) {
            // default and fixed are mutually exclusive.
            errors.append(this, "src-element.1", "inconsistentFixed");
        }
        
        // A parent of SchemaInfo or RedefineInfo marks a top-level declaration; the name/ref
        // checks below apply only to nested ones.
        if (!(parent instanceof SchemaInfo) 
            && !(parent instanceof RedefineInfo)) {
            // Local element declaration or reference.
            
            if (name == null && ref == null) {
                errors.append(this, "src-element.2.1", "missingName");
            } else if (name != null && ref != null) {
                errors.append(this, "src-element.2.1", "inconsistentName");
            }
            
            // A reference may carry only occurrence bounds. nillable, form, block and final are
            // tested with hasAttribute because their fields always hold defaults, and a default
            // cannot be told apart from an explicit value.
            if (ref != null && 
                (typeInfo != null ||
                 identityConstraintInfo != null ||
                 element.hasAttribute(_NILLABLE) ||
                 default_ != null ||
                 fixed != null ||
                 element.hasAttribute(_FORM) ||
                 element.hasAttribute(_BLOCK) ||
                 element.hasAttribute(_FINAL) ||
                 type != null)) {
                errors.append(this, "src-element.2.2", "inconsistentForm2");
            }
        }

        // This check applies to top-level and local declarations alike: a type attribute and an
        // inline type cannot coexist.
        if (type != null && typeInfo != null) {
            errors.append(this, "src-element.3", "inconsistentType2");
        }
    }

    // ---------------------------------------------------------------------

    public ElementDeclaration toElementDeclaration(LoadState state)
    {
        // The type is chosen in order: inline typeInfo, then the named type, then a type taken
        // from the substitution-group chain, and otherwise ComplexType.ANY.
        Type type = null;

        if (typeInfo != null) {
            type = typeInfo.toType(state);
        } else if (this.type != null) {
            type = state.getType(this.type, this, "e-props-correct.1");
        } else {
            type = ComplexType.ANY;

            if (this.substitutionGroup != null) {
                // Trouver l'ElementInfo racine du groupe de substitution.
                Name substitutionGroup = this.substitutionGroup;
                // visited stops cycles in the chain. Take X with head A, A with head B, B with
                // head A, none of them typed: A and B are stored, A repeats, put returns non-null,
                // and the type stays ANY.
                Hashtable visited = new Hashtable();

                for (;;) {
                    ElementInfo info =
                        state.getElementInfo(
                            substitutionGroup, this, "e-props-correct.1");
                    // An unresolved head leaves no usable type, so the declaration is abandoned
                    // below.
                    if (info == null) {
                        type = null;
                        break;
                    }

                    // A chain that leads back to this element keeps ANY.
                    if (info == this) {
                        break;
                    }

                    if (visited.put(info, info) != null) {
                        break;
                    }

                    // The first ancestor with an explicit type supplies it through that ancestor's
                    // own declaration. For X → A → B where only B names a type, X gets B's
                    // declared type.
                    if (info.typeInfo != null || info.type != null) {
                        ElementDeclaration groupRoot =
                            state.getElementDeclaration(
                                substitutionGroup, this, "e-props-correct.1");
                        if (groupRoot == null) {
                            type = null;
                        } else {
                            type = groupRoot.getType();
                        }
                        break;
                    }

                    // Climb one level; a head with no type and no head of its own leaves ANY in
                    // place.
                    substitutionGroup = info.substitutionGroup;
                    if (substitutionGroup == null) {
                        break;
                    }
                }
            }
        }

        if (type == null) {
            return null; // an error has already been logged.
        }

        String constraint = null;
        Object value = null;
        // This local fixed flag hides the String field fixed; the field is reached through
        // this.fixed.
        boolean fixed = false;

        if (this.default_ != null || this.fixed != null) {
            // The value constraint must be valid with respect to the
            // type of the declaration.
            if (this.fixed != null) {
                constraint = this.fixed;
                fixed = true;
            } else {
                constraint = this.default_;
            }

            // A null DataType means the type has no simple value space, so the constraint can only
            // be accepted under the mixed, emptiable rule below.
            DataType dt = type.getDataType();
            if (dt == null) {
                // Complex type without simple content: only allowed when
                // mixed (content type 3) with an emptiable particle.
                ComplexType ct = (ComplexType) type;
                if (ct.getContentType() != 3) {
                    state.errors.append(this, 
                                        "cos-valid-default.2.1", 
                                        "cannotHaveAValueConstraint");
                    return null;
                }

                if (!ct.getParticle().isEmptiable()) {
                    state.errors.append(this, 
                                        "cos-valid-default.2.2.2", 
                                        "mixedNotEmptiable");
                    return null;
                }

                // In the mixed case the constraint is stored as the raw string, with no parsing.
                value = constraint;
            } else {
                try {
                    // Parsing against the data type both validates the constraint and yields the
                    // stored value object.
                    value = dt.valueOf(constraint, this);
                } catch (InvalidDataException ex) {
                    state.errors.append(this, 
                                        "e-props-correct.2",
                                        "invalidValueConstraint", 
                                        constraint, 
                                        ex.getMessage(), 
                                        ex.getConstraint());
                    return null;
                }

                // An ID cannot have a value constraint.
                if (dt instanceof IDType) {
                    state.errors.append(this, "e-props-correct.4",
                                        "idWithDefault", "element");
                    return null;
                }
            }
        }

        // Only bits 1 and 2 of the block set reach the declaration; for example, a block of 7
        // becomes 3 and a block of 4 becomes 0.
        int block = 0;
        if ((this.block & 1) != 0) {
            block |= 1;
        }
        if ((this.block & 2) != 0) {
            block |= 2;
        }

        // name is non-null here on the path from toParticle2, which calls this method only when
        // ref is null.
        ElementDeclaration declaration =
            new ElementDeclaration(this.name, type,
                                   value, fixed,
                                   this.nillable,
                                   block, this.abstract_);

        // Constraints are converted in declaration order, and one failure discards the whole
        // declaration.
        if (identityConstraintInfo != null) {
            for (int i = 0; i < identityConstraintInfo.length; ++i) {
                IdentityConstraint ic = 
                    identityConstraintInfo[i].toIdentityConstraint(state);
                if (ic == null) {
                    return null; // an error has already been logged.
                }

                declaration.addIdentityConstraint(ic);
            }
        }

        return declaration;        
    }

    /**
     * Second pass: it needs the declaration returned by toElementDeclaration, because it checks
     * that declaration's type against the head's type. It returns true when the element has no
     * substitution group.
     */
    public boolean toElementDeclaration2(ElementDeclaration declaration,
                                         LoadState state) 
    {
        // Check some constraints on the substitution group.
        if (this.substitutionGroup != null) {
            ElementDeclaration groupRoot =
                state.getElementDeclaration(
                    this.substitutionGroup, this, "e-props-correct.1");
            if (groupRoot == null) {
                return false;
            }

            // The head's ElementInfo is looked up by name in the schema's elementInfo table so
            // that its final_ bits can be read.
            ElementInfo rootInfo =
                (ElementInfo) state.schemaInfo.elementInfo.get(
                    this.substitutionGroup);

            // As with block, only bits 1 and 2 of the head's final_ form the mask passed to
            // isValidDerivation; a final_ of 6 gives 2.
            int finalValue = 0;
            if ((rootInfo.final_ & 1) != 0) {
                finalValue |= 1;
            }
            if ((rootInfo.final_ & 2) != 0) {
                finalValue |= 2;
            }

            if (declaration.getType().isValidDerivation(groupRoot.getType(),
                                                        finalValue) == false) {
                // The type of this element must be validly derived from
                // the type of the substitution group head.
                state.errors.append(this, 
                                    "e-props-correct.3",
                                    "excludedFromSubstitutionGroup",
                                    this.substitutionGroup.format(false, this));
                return false;
            }
        }

        return true;
    }

    /**
     * Fills particles[index] from this declaration or reference and returns false only on an
     * error. A 0..0 element leaves the slot null, which drops it from the content model.
     */
    public boolean toParticle(Particle[] particles, int index,
                              LoadState state) 
    {
        if (checkOccurs(minOccurs, maxOccurs, state) == false) {
            return false;
        }

        if (minOccurs == 0 && maxOccurs == 0) {
            particles[index] = null;
        } else {
            // A local declaration becomes a particle under its own name.
            if (this.ref == null) {
                particles[index] =
                    new ElementParticle(this.name, minOccurs, maxOccurs);
            } else {
                ElementInfo elementInfo =
                    state.getElementInfo(this.ref, this, "p-props-correct.1");
                if (elementInfo == null) {
                    return false;
                }

                // When the referenced element heads a substitution group, the group builds the
                // particle, so that members can appear in place of the head.
                SubstitutionGroup substitutionGroup =
                    state.getSubstitutionGroup(elementInfo);
                if (substitutionGroup != null) {
                    particles[index] =
                        substitutionGroup.toParticle(minOccurs, maxOccurs);
                } else if (elementInfo.abstract_ == false) {
                    // No substitution group: reference the element itself.
                    particles[index] =
                        new ElementParticle(this.ref, minOccurs, maxOccurs);
                }

                // The slot is null when no particle was built here, for example for an abstract
                // element with no substitution group; that leaves nothing to match and only a
                // warning is logged.
                if (particles[index] == null) {
                    state.warnings.append(
                        this, "x-p-props-correct", "abstractElementParticle");
                }
            }
        }

        return true;
    }

    /**
     * Collects the element declarations of a content model, keyed by element Name, so that
     * same-named elements in one model can be checked against each other; 0..0 elements are
     * skipped, as in toParticle.
     */
    public boolean toParticle2(Hashtable declarations, LoadState state) {
        if (minOccurs == 0 && maxOccurs == 0) {
            return true;
        }

        if (this.ref == null) {
            ElementDeclaration declaration = toElementDeclaration(state);
            if (declaration == null) {
                return false; // an error has already been logged.
            }

            ElementDeclaration prev = 
                (ElementDeclaration) declarations.get(this.name);
            if (prev != null) {
                if (checkConsistent(this, prev, declaration, state) == false) {
                    return false; // an error has already been logged.
                }
            }

            declarations.put(this.name, declaration);
        } else {
            // Placeholder declaration (no type) standing for the
            // referenced element.
            ElementDeclaration declaration =
                // name, type, constraint, fixed, nillable, block, abstract
                new ElementDeclaration(this.ref, null, null, false, false, 0, false);

            ElementDeclaration prev = 
                (ElementDeclaration) declarations.get(this.ref);
            if (prev != null) {
                if (checkConsistent(this, prev, declaration, state) == false) {
                    return false; // an error has already been logged.
                }
            }

            declarations.put(this.ref, declaration);
        }

        return true;
    }

    // ---------------------------------------------------------------------

    public static boolean checkConsistent(Info info,
                                          ElementDeclaration prev, 
                                          ElementDeclaration declaration,
                                          LoadState state) 
    {
        // inconsistent() catches a name or type conflict and yields the cos-element-consistent
        // error. A difference that passes that test but fails equals() yields the
        // x-cos-element-consistent error. Both cases append to errors and return false.
        boolean inconsistent = inconsistent(prev, declaration);
        boolean warning = ! prev.equals(declaration);

        if (inconsistent == false && warning == false) {
            return true;
        }
        
        if (inconsistent) {
            state.errors.append(
                info, "cos-element-consistent", "elementDeclarationInconsistent",
                declaration.getName().format(false, info));
        } else {
            state.errors.append(
                info, "x-cos-element-consistent", "elementDeclarationInconsistent2",
                declaration.getName().format(false, info));
        }
        
        return false;
    }

    /**
     * Names and types are compared by reference. Two local declarations named item, one typed
     * xs:string and one xs:int, hold different non-null Type objects and are inconsistent. A
     * placeholder beside either of them is not.
     */
    private static final boolean inconsistent(
        ElementDeclaration prev, ElementDeclaration declaration) 
    {
        if (prev.getName() != declaration.getName()) {
            return true;
        }
            
        Type prevType = prev.getType();
        Type declarationType = declaration.getType();
            
        if (prevType == declarationType) {
            // Both null or same ComplexType.ANY instance or same reference.
            return false;
        } else if (prevType == null || declarationType == null) {
            // Here, prevType or declarationType is a dummy.
            return false;
        }

        return true;
    }
}
