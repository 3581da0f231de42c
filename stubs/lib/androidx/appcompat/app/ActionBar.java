// Stand-in for AndroidX appcompat (androidx.appcompat:appcompat, not available here): hands each
// call to the platform android.app.ActionBar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;

    final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(int resId) {
        platform.setHomeAsUpIndicator(resId);
    }

    /** Null restores the theme's indicator. */
    public void setHomeAsUpIndicator(Drawable indicator) {
        platform.setHomeAsUpIndicator(indicator);
    }

    public int getDisplayOptions() {
        return platform.getDisplayOptions();
    }
}
