/*
 * Holds one typed custom attribute value, where valueType chooses which field setValue fills.
 * parseStyle reads one XML element's attributes through Styleables.CUSTOM_ATTRIBUTE and collects a
 * name and a value. It then puts the resulting entry into the caller's map under that name.
 */
package app.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.util.Xml;

import java.util.HashMap;

public final class StyleAttribute {
  public String stringValue; public int intValue; public float floatValue; public int resourceValue; public boolean boolValue; public int valueType; public boolean isFallback = false;
  /**
   * Copies only the value type from source, then stores the new value under that type, and
   * isFallback stays false.
   */
  public StyleAttribute(StyleAttribute source, Object value) {
    isFallback = false;
    valueType = source.valueType;
    setValue(value);
  }
  public StyleAttribute() {}
  public static void parseStyle(Context ctx, XmlResourceParser xml, HashMap<String, StyleAttribute> out) {
    TypedArray arr = ctx.obtainStyledAttributes(Xml.asAttributeSet(xml), Styleables.CUSTOM_ATTRIBUTE);
    String name = null; Object value = null; int type = 0; boolean renaming = false;
    for (int i = 0; i < arr.getIndexCount(); ++i) {
      int idx = arr.getIndex(i);
      // Index 0 capitalizes the first letter, so "alpha" becomes "Alpha". Index 10 keeps the name
      // as written and marks the entry as isFallback.
      if (idx == 0) { name = arr.getString(idx); if (name != null && name.length() > 0) name = Character.toUpperCase(name.charAt(0)) + name.substring(1); }
      else if (idx == 10) { name = arr.getString(idx); renaming = true; }
      else if (idx == 1) { value = arr.getBoolean(idx, false); type = 6; }
      else if (idx == 3 || idx == 2) { value = arr.getColor(idx, 0); type = (idx == 3) ? 3 : 4; }
      else if (idx == 7) { value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, arr.getDimension(idx, 0.0f), ctx.getResources().getDisplayMetrics()); type = 7; }
      else if (idx == 4) { value = arr.getDimension(idx, 0.0f); type = 7; }
      else if (idx == 5) { value = arr.getFloat(idx, Float.NaN); type = 2; }
      else if (idx == 6) { value = arr.getInteger(idx, -1); type = 1; }
      else if (idx == 9) { value = arr.getString(idx); type = 5; }
      else if (idx == 8) { int resId = arr.getResourceId(idx, -1); if (resId == -1) resId = arr.getInt(idx, -1); value = resId; type = 8; }
    }
    // Nothing is stored unless both a name and a value were found. When several value attributes
    // appear, the last index read wins, and a repeated name replaces the earlier map entry.
    if (name != null && value != null) {
      StyleAttribute attribute = new StyleAttribute();
      attribute.valueType = type; attribute.isFallback = renaming; attribute.setValue(value);
      out.put(name, attribute);
    }
    arr.recycle();
  }
  public void setValue(Object value) {
    switch (StateMapper.ordinal(valueType)) {
      case 0: case 7: intValue = (Integer) value; break;
      case 1: floatValue = (Float) value; break;
      case 2: case 3: resourceValue = (Integer) value; break;
      case 4: stringValue = (String) value; break;
      case 5: boolValue = (Boolean) value; break;
      case 6: floatValue = (Float) value; break;
    }
  }
}
