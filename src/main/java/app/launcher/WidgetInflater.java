/*
 * Creates the compat widget variants for standard view names and builds any other View by class
 * name through reflection. Constructors found by reflection go into a static cache shared by all
 * instances. The attribute arrays and package prefixes are shared constants.
 */
package app.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Constructor;

import vn.dornevio.game.R;

public class WidgetInflater {
	public static final Class[] CONSTRUCTOR_SIGNATURE = new Class[] {Context.class, AttributeSet.class};
	public static final int[] ON_CLICK_ATTRS = new int[] {android.R.attr.onClick};
	public static final int[] ACCESSIBILITY_HEADING_ATTRS = new int[] {android.R.attr.accessibilityHeading};
	public static final int[] ACCESSIBILITY_PANE_TITLE_ATTRS = new int[] {android.R.attr.accessibilityPaneTitle};
	public static final int[] SCREEN_READER_FOCUSABLE_ATTRS = new int[] {android.R.attr.screenReaderFocusable};
	public static final String[] VIEW_PREFIXES = new String[] {"android.widget.", "android.view.", "android.webkit."};
	public static final SimpleMap CONSTRUCTOR_CACHE = new SimpleMap();
	
	public final Object[] constructorArgs = new Object[2];
	
	public CompatTextView createTextView (Context context, AttributeSet attrs) {
		return new CompatTextView(context, attrs);
	}
	
	public CompatButton createButton (Context context, AttributeSet attrs) {
		// The button and the check box pass their theme style attribute as the default style,
		// while the other factories use the two-argument constructor.
		return new CompatButton(context, attrs, R.attr.buttonStyle);
	}
	
	public CompatCheckBox createCheckBox (Context context, AttributeSet attrs) {
		return new CompatCheckBox(context, attrs, R.attr.checkboxStyle);
	}
	
	public CompatRadioButton createRadioButton (Context context, AttributeSet attrs) {
		return new CompatRadioButton(context, attrs);
	}
	
	public CompatEditText createEditText (Context context, AttributeSet attrs) {
		return new CompatEditText(context, attrs);
	}
	
	public final View createView (Context context, String name, String prefix) {
		SimpleMap cache = CONSTRUCTOR_CACHE;
		// The cache key is the bare name, without the prefix.
		Constructor constructor = (Constructor) cache.getOrDefault(name, null);
		try {
			if (constructor == null) {
				// prefix is a package prefix put in front of name. The class is loaded without
				// running its static initializer, and asSubclass rejects anything that is not a
				// View.
				Class<? extends View> viewClass = Class.forName(prefix != null ? prefix.concat(name) : name, false, context.getClassLoader()).asSubclass(View.class);
				constructor = viewClass.getConstructor(CONSTRUCTOR_SIGNATURE);
				cache.put(name, constructor);
			}
			constructor.setAccessible(true);
			return (View) constructor.newInstance(constructorArgs);
		} catch (Exception e) {
			return null;
		}
	}
}
