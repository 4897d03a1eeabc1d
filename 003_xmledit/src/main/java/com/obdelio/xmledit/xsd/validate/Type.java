package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.datatype.DataType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A type definition. This class stands for simple types; ComplexType extends it.
 */
public class Type implements Serializable
{
    public static final int EXTENSION = 1;
    public static final int RESTRICTION = 2;

    private static final HashMap BUILTINS = new HashMap();

    Name name;
    Type base;
    int derivation;
    DataType dataType;

    public Type(Name name, Type base, int derivation, DataType dataType)
    {
        this.name = name;
        this.base = base;
        this.derivation = derivation;
        this.dataType = dataType;
    }

    /**
     * Returns the type of a built-in simple type (e.g. "integer"), or null.
     */
    public static synchronized Type builtin(String localName)
    {
        Type type = (Type) BUILTINS.get(localName);
        if (type == null) {
            DataType dt = DataType.builtin(localName);
            if (dt == null) {
                return null;
            }
            // Primitives and lists are derived from anySimpleType, which is derived from anyType.
            Type base = localName.equals("anySimpleType") ? ComplexType.ANY :
                builtin(dt.getBaseType() == null ? "anySimpleType" : dt.getBaseType().getName());
            type = new Type(Name.get(Namespace.XSD, localName), base, RESTRICTION, dt);
            BUILTINS.put(localName, type);
        }
        return type;
    }

    /**
     * A deserialized built-in type is the shared one.
     */
    protected Object readResolve()
    {
        Type type = (name == null || name.getNamespace() != Namespace.XSD) ? null :
            name.getLocalPart().equals("anyType") ? ComplexType.ANY :
            builtin(name.getLocalPart());
        return type == null ? this : type;
    }

    public Name getName()
    {
        return name;
    }

    public Type getBaseType()
    {
        return base;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Returns true if this type is type or is derived from it without using a derivation method
     * of blocked (a combination of EXTENSION and RESTRICTION).
     */
    public boolean isValidDerivation(Type type, int blocked)
    {
        for (Type t = this; t != null; t = t.base) {
            if (t == type) {
                return true;
            }
            if ((t.derivation & blocked) != 0) {
                return false;
            }
        }
        return type == ComplexType.ANY;
    }
}
