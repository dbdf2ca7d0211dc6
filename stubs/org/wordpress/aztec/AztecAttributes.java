// A small replacement written for this project for the Aztec rich-text editor, which no registry serves.
package org.wordpress.aztec;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The HTML attributes of an editor element (an image or audio item), read and written by name.
 */
public class AztecAttributes extends AttributesImpl {

  /** Sets the attribute, adding it when it is not there yet. */
  public void setValue(String key, String value) {
    int index = getIndex(key);
    if (index < 0) {
      addAttribute("", key, key, "CDATA", value);
    } else {
      setValue(index, value);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < getLength(); i++) {
      sb.append(i == 0 ? "" : " ").append(getQName(i)).append("=\"").append(getValue(i)).append('"');
    }
    return sb.toString();
  }
}
