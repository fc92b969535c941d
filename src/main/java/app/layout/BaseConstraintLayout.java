package app.layout;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewLayoutListener {
    public static final int DEFAULT_MODE;

    protected BaseConstraintLayout(Context context) {
        // Passes the subclass's context and no attribute set to ConstraintLayout.
        super(context, null);
    }

    static {
        DEFAULT_MODE = 0;
    }
}
