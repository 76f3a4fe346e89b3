package app.dordebex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app on the Robolectric host, its main screen shown, and how a user reads and presses it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {
    MainActivity activity;

    @Before public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void tearDown() { Host.stop(); }

    static AlertDialog dialog(String title) {
        assertTrue(title, Host.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10_000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean message(String text) {
        return Host.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10_000);
    }

    static boolean toast(String text) {
        return Host.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10_000);
    }

    /** Presses a dialog's button; its handler runs on the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.pump(() -> true, 0);
    }

    static String text(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text += text(((ViewGroup) view).getChildAt(i));
        return text;
    }
}
