/*
 * Decides which launcher apps have their traffic sent through the VPN, keeping their package names
 * as the string set "apps" in the "routing" preferences. selected returns the stored set; on first
 * use it seeds the set with those packages from a fixed default list that are installed, and saves
 * them. show refuses while TunnelService.enabled is set. Otherwise it builds a labelled, sorted
 * checklist on a background thread, then opens it on the UI thread, and Save replaces the stored
 * set with the ticked packages.
 */
package app.dordebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-application VPN routing selection. */
final class AppSelection {
    static Set<String> selected(Context c) {
        SharedPreferences p = c.getSharedPreferences("routing", Context.MODE_PRIVATE);
        // contains separates "never saved" from a saved empty set, so a user who unticks
        // everything keeps an empty selection instead of getting the defaults back; the copy is
        // needed because the set from getStringSet must not be modified.
        if (p.contains("apps")) return new HashSet<>(p.getStringSet("apps", Collections.emptySet()));
        Set<String> defaults = new HashSet<>(Arrays.asList(
                "com.google.android.youtube", "org.telegram.messenger", "org.telegram.messenger.web",
                "com.instagram.android", "com.openai.chatgpt", "com.anthropic.claude", "com.whatsapp"));
        Set<String> result = new HashSet<>();
        // Only defaults with a launcher activity are kept, e.g. with just org.telegram.messenger
        // and com.whatsapp installed the seeded set holds those two.
        for (ResolveInfo info : apps(c)) {
            if (defaults.contains(info.activityInfo.packageName)) result.add(info.activityInfo.packageName);
        }
        p.edit().putStringSet("apps", result).apply();
        return result;
    }

    static List<ResolveInfo> apps(Context c) {
        return c.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
    }

    static void show(Activity activity) {
        if (TunnelService.enabled) {
            new AlertDialog.Builder(activity)
                    .setMessage("Сначала отключи VPN, затем измени список приложений.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        // Package queries and label loading run off the UI thread; only the dialog is posted back
        // through runOnUiThread.
        new Thread(() -> {
            Map<String, String> labels = new HashMap<>();
            for (ResolveInfo ri : apps(activity)) {
                String pkg = ri.activityInfo.packageName;
                // This app's own package is left out. Keying by package merges several launcher
                // activities of one app into one entry, and the last label read wins.
                if (!pkg.equals(activity.getPackageName())) {
                    labels.put(pkg, ri.loadLabel(activity.getPackageManager()).toString());
                }
            }
            List<String> preferred = Arrays.asList(
                    "org.telegram.messenger", "org.telegram.messenger.web", "com.google.android.youtube",
                    "com.instagram.android", "com.yandex.browser", "com.android.chrome",
                    "com.google.android.apps.bard", "com.openai.chatgpt");
            List<String> packages = new ArrayList<>(labels.keySet());
            // Preferred packages rank by their list index and all others by 999, so Telegram (0)
            // comes before Chrome (5), which comes before any unlisted app; equal ranks fall back
            // to a case-insensitive label order.
            packages.sort((a, b) -> {
                int left = preferred.indexOf(a); int right = preferred.indexOf(b);
                left = left < 0 ? 999 : left; right = right < 0 ? 999 : right;
                int byPriority = Integer.compare(left, right);
                return byPriority == 0 ? labels.get(a).compareToIgnoreCase(labels.get(b)) : byPriority;
            });
            String[] names = new String[packages.size()]; boolean[] checked = new boolean[packages.size()];
            Set<String> current = selected(activity);
            for (int i = 0; i < packages.size(); i++) {
                names[i] = labels.get(packages.get(i));
                checked[i] = current.contains(packages.get(i));
            }
            activity.runOnUiThread(() -> {
                // The background work can outlast the activity, so no dialog is shown once it is
                // finishing.
                if (activity.isFinishing()) return;
                new AlertDialog.Builder(activity)
                        .setTitle("Только выбранные — через VPN")
                        .setMultiChoiceItems(names, checked, (d, which, v) -> checked[which] = v)
                        .setPositiveButton("Сохранить", (d, w) -> {
                            Set<String> chosen = new HashSet<>();
                            // The checked array is updated in place by the item listener and
                            // shares its order with packages, so each index maps straight back to
                            // a package name.
                            for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.add(packages.get(i));
                            activity.getSharedPreferences("routing", Context.MODE_PRIVATE)
                                    .edit().putStringSet("apps", chosen).apply();
                            Toast.makeText(activity, "Выбрано приложений: " + chosen.size() + ". Остальные — напрямую.",
                                    Toast.LENGTH_LONG).show();
                        })
                        .setNegativeButton("Отмена", null)
                        .show();
            });
        }).start();
    }
}
