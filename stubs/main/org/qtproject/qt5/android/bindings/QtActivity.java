package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android activity (the Qt host program is not rebuilt here): a plain Activity
 * with the members MainActivity uses.
 */
public class QtActivity extends Activity {
    public String ENVIRONMENT_VARIABLES = "QT_USE_ANDROID_NATIVE_STYLE=1\t";
}
