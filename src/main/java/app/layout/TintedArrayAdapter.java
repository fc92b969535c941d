/*
 * Array adapter for a TintSpinner's dropdown that gives the row matching the spinner's current
 * text a background in the spinner's background color, with a ripple and state tint derived from
 * its tint list. updateColors caches both color lists from the spinner, so it must be called again
 * after the spinner's tintList or backgroundColor changes.
 */
package app.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class TintedArrayAdapter extends ArrayAdapter<CharSequence> {

	public ColorStateList tintColors;
	public ColorStateList rippleColors;
	public final TintSpinner spinner;

	public TintedArrayAdapter(TintSpinner spinner, Context context, int layout, String[] items) {
		super(context, layout, items);
		this.spinner = spinner;
		updateColors();
	}

	public final void updateColors() {
		TintSpinner sp = this.spinner;
		ColorStateList tintList = sp.tintList;

		// The ripple uses the tint's pressed-state color while pressed and transparent otherwise;
		// it is null when there is no tint list.
		this.rippleColors = (tintList != null) ? new ColorStateList(
				new int[][]{{android.R.attr.state_pressed}, {}},
				new int[]{tintList.getColorForState(new int[]{android.R.attr.state_pressed}, Color.TRANSPARENT), Color.TRANSPARENT}
		) : null;

		// Selected and hovered rows that are not pressed blend the matching tint color into the
		// background; all other states use the plain background. The list is null unless the
		// background is non-transparent and a tint list exists.
		this.tintColors = (sp.backgroundColor != Color.TRANSPARENT && sp.tintList != null) ? new ColorStateList(
				new int[][]{{android.R.attr.state_selected, -android.R.attr.state_pressed},
						{android.R.attr.state_hovered, -android.R.attr.state_pressed}, {}},
				new int[]{
					ColorBlend.blend(sp.tintList.getColorForState(new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed}, Color.TRANSPARENT), sp.backgroundColor),
					ColorBlend.blend(sp.tintList.getColorForState(new int[]{android.R.attr.state_hovered, -android.R.attr.state_pressed}, Color.TRANSPARENT), sp.backgroundColor),
					sp.backgroundColor
				}
		) : null;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Drawable background = null;

			TintSpinner sp = this.spinner;
			CharSequence text = sp.getText();
			// Only the row whose text equals the spinner's text gets a background, and only if
			// backgroundColor is not transparent.
			if (text.toString().contentEquals(textView.getText()) && sp.backgroundColor != Color.TRANSPARENT) {
				ColorDrawable selectedBackground = new ColorDrawable(sp.backgroundColor);
				if (this.rippleColors != null) {
					DrawableTintHelper.setTintList(selectedBackground, this.tintColors);
					background = new RippleDrawable(this.rippleColors, selectedBackground, null);
				} else {
					background = selectedBackground;
				}
			}

			// Other rows get null, so a recycled convertView loses any highlight left from an
			// earlier row.
			ViewBackgroundHelper.setBackground(textView, background);
		}

        return view;
	}
}
