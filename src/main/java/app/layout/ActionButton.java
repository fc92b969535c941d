package app.layout;

import android.content.Context;
import android.widget.Button;

/** The launcher's large call-to-action button (LauncherUtils.createPlayButton / createGhostButton). */
public class ActionButton extends Button {
    public ActionButton(Context context) {
        super(context);
    }
}
