package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.TextModel;

/**node text中的一个区域 (area)
 *
 */
public class TextRange
{
  /**node text source
   */
  public TextModel text;
    
  /**区域起始的 offset
   */
  public int offset;

  /**
   * 区域的字符数count
   */
  public int count;

  public TextRange()
  {
  }
  
  /**area
   * @param text node text source
   * @param offset 区域起始的 offset
   * @param count 区域的字符数count
   */
  public TextRange(TextModel text, int offset, int count)
  {
    // No check is made. Example: offset 2 and count 3 cover characters 2, 3 and 4.
    this.text = text;
    this.offset = offset;
    this.count = count;
  }
}
