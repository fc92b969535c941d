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
    String name = null; Object v = null; int t = 0; boolean renaming = false;
    for (int i = 0; i < arr.getIndexCount(); ++i) {
      int idx = arr.getIndex(i);
      // Index 0 capitalizes the first letter, so "alpha" becomes "Alpha". Index 10 keeps the name
      // as written and marks the entry as isFallback.
      if (idx == 0) { name = arr.getString(idx); if (name != null && name.length() > 0) name = Character.toUpperCase(name.charAt(0)) + name.substring(1); }
      else if (idx == 10) { name = arr.getString(idx); renaming = true; }
      else if (idx == 1) { v = arr.getBoolean(idx, false); t = 6; }
      else if (idx == 3 || idx == 2) { v = arr.getColor(idx, 0); t = (idx == 3) ? 3 : 4; }
      else if (idx == 7) { v = TypedValue.applyDimension(1, arr.getDimension(idx, 0.0f), ctx.getResources().getDisplayMetrics()); t = 7; }
      else if (idx == 4) { v = arr.getDimension(idx, 0.0f); t = 7; }
      else if (idx == 5) { v = arr.getFloat(idx, Float.NaN); t = 2; }
      else if (idx == 6) { v = arr.getInteger(idx, -1); t = 1; }
      else if (idx == 9) { v = arr.getString(idx); t = 5; }
      else if (idx == 8) { int r = arr.getResourceId(idx, -1); if (r == -1) r = arr.getInt(idx, -1); v = r; t = 8; }
    }
    // Nothing is stored unless both a name and a value were found. When several value attributes
    // appear, the last index read wins, and a repeated name replaces the earlier map entry.
    if (name != null && v != null) {
      StyleAttribute sa = new StyleAttribute();
      sa.valueType = t; sa.isFallback = renaming; sa.setValue(v);
      out.put(name, sa);
    }
    arr.recycle();
  }
  public void setValue(Object v) {
    switch (StateMapper.ordinal(valueType)) {
      case 0: case 7: intValue = (Integer) v; break;
      case 1: floatValue = (Float) v; break;
      case 2: case 3: resourceValue = (Integer) v; break;
      case 4: stringValue = (String) v; break;
      case 5: boolValue = (Boolean) v; break;
      case 6: floatValue = (Float) v; break;
    }
  }
}
