package app.layout;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewLayoutListener {
    public static final int DEFAULT_MODE;

    protected BaseConstraintLayout() {
        // Passes a null context and attribute set to ConstraintLayout.
        super(null, null);
    }

    static {
        DEFAULT_MODE = 0;
    }
}
