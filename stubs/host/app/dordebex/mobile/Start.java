// The start command (see README): launches FreeApplication and MainActivity under Robolectric as
// the host, with the stub management server, and prints what the main screen shows. The labels in
// -Dpress (separated by ";") are pressed in order: a button of the open dialog, one of its items,
// or a button of the main screen ("=text" types text into the open dialog's field); after each,
// it prints the screen and any dialog or notice shown.
package app.dordebex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Dialog seenDialog;
    private CharSequence seenToast;

    @Test
    public void run() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump(() -> false, 300);
        show(activity);
        for (String label : System.getProperty("press", "").split(";")) {
            if (label.isBlank()) continue;
            System.out.println("\n> " + label.trim());
            if (!press(activity, label.trim())) System.out.println("(нет такой кнопки)");
            Host.pump(() -> false, 1500);
            Host.pump(() -> !TunnelService.state.matches("connecting|disconnecting|reconnecting"), 30_000);
            show(activity);
        }
        Host.stop();
    }

    private boolean press(MainActivity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                if (label.startsWith("=") && shadowOf(alert).getView() instanceof EditText) {
                    ((EditText) shadowOf(alert).getView()).setText(label.substring(1));
                    return true;
                }
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                        return button.performClick();
                    }
                }
                CharSequence[] items = alert.getListView() == null ? null : shadowOf(alert).getItems();
                for (int i = 0; items != null && i < items.length; i++) {
                    if (label.contentEquals(items[i])) {
                        return alert.getListView().performItemClick(null, i, i);
                    }
                }
            }
        }
        View button = Host.find(activity.getWindow().getDecorView(), label);
        return button != null && button.performClick();
    }

    private void show(MainActivity activity) {
        System.out.println("== Главный экран ==");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != seenDialog && dialog instanceof AlertDialog) {
            seenDialog = dialog;
            AlertDialog alert = (AlertDialog) dialog;
            ShadowAlertDialog shadow = shadowOf(alert);
            System.out.println("== Диалог: " + shadow.getTitle() + " ==");
            if (shadow.getMessage() != null) System.out.println(shadow.getMessage());
            if (shadow.getView() != null) print(shadow.getView());
            ListView list = alert.getListView();
            CharSequence[] items = list == null ? null : shadow.getItems();
            for (int i = 0; items != null && i < items.length; i++)
                System.out.println("  - " + items[i] + (list != null && list.isItemChecked(i) ? " [x]" : ""));
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("[" + button.getText() + "]");
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(seenToast)) System.out.println("== Уведомление: " + toast);
        seenToast = toast;
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
