/*
 * Checks the app's first screen. With the EULA agreed it shows the put and get buttons, the
 * startup dialog and an options menu whose pair-off and help items hide once DPApplication holds a
 * connection. On a first run it starts the tutorial, whose EULA link opens the EULA page and whose
 * next button records agreement, so TopActivity stops redirecting. The tap helper turns a
 * character offset into touch coordinates so a link inside the text can be pressed.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.draratro.DigitalPaperAppForMobile.DPApplication;
import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.EulaActivity;
import jp.co.draratro.DigitalPaperAppForMobile.function.tutorial.TutorialActivity;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    private final DPApplication app = (DPApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startShowsButtonsStartupMessageAndMenuThatHidesWhileConnected() throws Exception {
        // Set before setup; without it the screen goes to the tutorial, as the second test shows.
        AppPreferences.setAgreeEula(app, true);
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        assertNotNull(top.findViewById(R.id.put_document));
        assertNotNull(top.findViewById(R.id.get_document));
        // Unlike the other test classes, no startup-message timestamp is set here, and the latest
        // dialog is expected to be the startup message.
        AlertDialog startup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_startup_message_title), shadowOf(startup).getMessage().toString());

        // RoboMenu gives onCreateOptionsMenu something to inflate into without an action bar; the
        // same menu is prepared again after the connection changes.
        Menu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_pair_off).isVisible());
        assertTrue(menu.findItem(R.id.menu_online_help).isVisible());
        assertTrue(menu.findItem(R.id.menu_about_app).isVisible());

        shadowOf(top).clickMenuItem(R.id.menu_online_help);
        Intent help = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(app.getString(R.string.online_help_url), help.getDataString());

        // After a connection object is placed on the application, preparing the same menu again
        // must hide pair-off and help but keep about.
        app.setConnection(new jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService(app, "127.0.0.1", 1, 2));
        top.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_pair_off).isVisible());
        assertFalse(menu.findItem(R.id.menu_online_help).isVisible());
        assertTrue(menu.findItem(R.id.menu_about_app).isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstRunOpensTutorialWhoseEulaLinkAndAgreeButtonWork() {
        // No agreement is stored, so setup starts the tutorial.
        ActivityController<TopActivity> topController = Robolectric.buildActivity(TopActivity.class).setup();
        Intent tutorialIntent = shadowOf(topController.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        TextView text = tutorial.findViewById(R.id.open_eula);
        // One character into the EULA word, so the touch falls inside the link rather than on its
        // edge.
        tap(text, text.getText().toString().indexOf(app.getString(R.string.eula)) + 1);
        Intent eulaIntent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
        assertEquals("file:///android_asset/eula/eula.html", shadowOf((android.webkit.WebView) eula.findViewById(R.id.eula)).getLastLoadedUrl());

        // Next records agreement and finishes the tutorial; pausing and resuming TopActivity then
        // starts nothing new.
        tutorial.findViewById(R.id.next).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(AppPreferences.isAgreeEula(app));
        topController.pause().resume();
        assertNull(shadowOf(topController.get()).getNextStartedActivity());
    }

    /** Touches the text view on a character, as a finger does. */
    private static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        int x = 0;
        // Moves right one pixel at a time until the character at x reaches the offset; for offset
        // 5 this stops at the first x whose character index is 5 or more.
        while (layout.getOffsetForHorizontal(line, x) < offset) {
            x++;
        }
        // Middle of the line in layout coordinates; both y and x get the view's padding added,
        // because layout positions exclude it.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, which the text view treats as a tap on
        // whatever span lies there.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + view.getTotalPaddingLeft(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + view.getTotalPaddingLeft(), y, 0));
        // Runs the click the up event posted.
        ShadowLooper.idleMainLooper();
    }
}
