package com.obdelio.xmledit.doc;

import java.io.Serializable;

/**
 * A property value that is notified whenever the element holding it is
 * serialized or deserialized.
 */
public interface SerializableProperty extends Serializable {
   /**
    * Invoked when this property is about to be serialized.
    *
    * @param owner the element holding this property.
    *
    * @return the object which will be serialized as the property's value.
    * It may be <code>this</code> or another object which somehow represents
    * <code>this</code>. May be {@link #DONT_SERIALIZE DONT_SERIALIZE}.
    */
   public Object serializingProperty(Element owner);

   /**
    * Invoked after an object representing this property has been
    * deserialized.
    *
    * @param object the object which was deserialized.
    * @param owner the element holding this property.
    *
    * @return <code>true</code> if <code>object</code> is indeed recognized as
    * representing <code>this</code>; <code>false</code> otherwise.
    */
   public boolean propertyDeserialized(Object object, Element owner);

   /**
    * See {@link #serializingProperty serializingProperty}.
    */
   public static final Object DONT_SERIALIZE = new Object();
}
