package app.layout;

import android.app.Activity;

/** The base of every launcher screen; the screens use only the Activity API. */
public class BaseActivity extends Activity {
}
