// Stand-in for AndroidX appcompat (androidx.appcompat:appcompat, not available here): the support
// action bar is the platform action bar that the activity's theme provides, so home clicks reach
// onOptionsItemSelected as android.R.id.home as usual.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /** Null when the theme gives the activity no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.platform != platform) {
            supportActionBar = new ActionBar(platform);
        }
        return supportActionBar;
    }
}
