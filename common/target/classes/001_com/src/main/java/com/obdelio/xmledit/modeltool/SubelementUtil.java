package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;

public class SubelementUtil
{
  /**
   * 调用子对象的getParentElement以上进行遍历得到subelement的路径
   * <p>
   * 使用'/'作为分隔符
   */
  public static String subelementPath(SubelementModel subelement)
  {
    return subelementPath(subelement, '/');
  }
  
  /**
   * 调用子对象的getParentElement以上进行遍历得到subelement的路径
   * <p>
   * 类似系统文件操作: a/b/c
   */
  public static String subelementPath(SubelementModel subelement, char delimiter)
  {
    StringBuffer path = new StringBuffer();
    
    boolean hasSeparator;
    ElementModel elem;
    // Subtype 0 is handled as text, as the cast in copy shows. Its path ends in "#PCDATA" and
    // starts from the parent element. For example, text in b inside root a gives "a/b/#PCDATA".
    if (subelement.getSubelementType() == 0) {
      path.append("#PCDATA");
      hasSeparator = true;
      elem = subelement.getParentElement();
    } else {
      hasSeparator = false;
      elem = (ElementModel) subelement;
    }
    
    // Each ancestor name is prepended, so the root ends up first. A delimiter goes in front of
    // what is already there only when something follows, so there is never a trailing delimiter.
    for (; elem != null; elem = elem.getParentElement()) {
      if (hasSeparator) {
        path.insert(0, delimiter);
      } else {
        hasSeparator = true;
      }
      
      path.insert(0, elem.getElementTypeName());
    }
    
    return path.toString();
  }
  
  /**
   * Same as calling copy(subelement, subelement.getDocument()).
   */
  public static SubelementModel copy(SubelementModel subelement)
  {
    return copy(subelement, subelement.getDocument());
  }
  
  /**
   * Create a copy of subelement in <code>document</code> and return it.
   *
   * <p> The returned subelement is not inserted into document.
   * @param subelement a subelement which may or may not belong to document.
   * @param document where the copy will belong to.
   */
  public static SubelementModel copy(SubelementModel subelement, DocumentModel document)
  {
    if (subelement.getSubelementType() == 0) {
      // text
      TextModel text = (TextModel) subelement;
      return document.createTextModel(text.getText());
    } else {
      // element
      ElementModel elem1 = (ElementModel) subelement;
      ElementModel elem2 = document.createElementModel(elem1.getElementTypeName());
      
      // copy attributes
      Enumeration iter = elem1.getElementAttributes();
      while (iter.hasMoreElements()) {
        // Each attribute is read as a name/value pair in a two-element array.
        String [] attr = (String []) iter.nextElement();
        elem2.putElementAttribute(attr[0], attr[1]);
      }
      
      // copy children
      for (SubelementModel child = elem1.getFirstSubelement(); child != null; child = child.getNextSubelement()) {
        // The copy recurses, and each child copy is appended in source order, so document order is
        // kept.
        elem2.appendSubelement(copy(child, document));
      }
      
      return elem2;
    }
  }
  
  /**
   * Return the {@link DocumentWriter#writeElement serialized form} of
   * <code>subelement</code> as a String.
   */
  public static String toString(SubelementModel subelement)
  {
    if (subelement.getSubelementType() == 0) {
      // text
      TextModel text = (TextModel) subelement;
      return text.getText();
    } else {
      // element
      StringWriter writer = new StringWriter();
      
      // A StringWriter does not throw IOException on its own. The result starts with the XML
      // declaration, followed by the element.
      try {
        DocumentWriter.writeXMLDeclaration(null, null, writer);
        DocumentWriter.writeElement((ElementModel) subelement, writer);
      } catch (IOException cannotHappen) {
        cannotHappen.printStackTrace();
      }
      
      return writer.toString();
    }
  }
}
