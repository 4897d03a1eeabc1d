package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.UnparsedEntityModel;

/**
 * Holds an unparsed entity declaration; all values are fixed at construction and stored without
 * checks.
 */
public class UnparsedEntity implements UnparsedEntityModel
{
   /* Private Fields
      --------------------------------------------------------------------*/

   private String name;
   private String publicId;
   private String systemId;
   private String notationName;
   /**
    * Kept apart from systemId; DocumentTypeWriter writes one or the other depending on writeURL.
    */
   private String url;

   public UnparsedEntity(
      String name, String publicId, String systemId, String notationName,
      String url)
   {
      this.name         = name;
      this.publicId     = publicId;
      this.systemId     = systemId;
      this.notationName = notationName;
      this.url          = url;
   }

   /* UnparsedEntityModel Implementation
      --------------------------------------------------------------------*/

   public String getUnparsedEntityName()
   {
      return name;
   }

   public String getUnparsedEntityPublicId()
   {
      return publicId;
   }

   public String getUnparsedEntitySystemId()
   {
      return systemId;
   }

   public String getUnparsedEntityNotationName()
   {
      return notationName;
   }

   public String getUnparsedEntityURL()
   {
      return url;
   }
}
