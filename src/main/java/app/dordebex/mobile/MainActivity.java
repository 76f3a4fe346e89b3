package app.dordebex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The main screen: connection status, the connect button and every other control. */
public class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private Button connect;
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            String text = TunnelService.message;
            if (TunnelService.ping >= 0) text += "\nПинг: " + TunnelService.ping + " мс";
            if (TunnelService.down >= 0 && TunnelService.up >= 0)
                text += String.format(Locale.US, "\n↓ %.1f / ↑ %.1f Мбит/с", TunnelService.down, TunnelService.up);
            status.setText(text);
            connect.setText(TunnelService.enabled ? "Отключиться" : "Подключиться");
            Management.promptNetwork(MainActivity.this);
            Management.promptError(MainActivity.this);
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        status = new TextView(this);
        status.setTextSize(18);
        layout.addView(status);
        connect = button(layout, "Подключиться", () -> {
            if (TunnelService.enabled) startService(new Intent(this, TunnelService.class).setAction("stop"));
            else {
                Intent permission = VpnService.prepare(this);
                if (permission != null) startActivityForResult(permission, 1);
                else onActivityResult(1, RESULT_OK, null);
            }
        });
        button(layout, "Приложения через VPN", () -> AppSelection.show(this));
        button(layout, "Маршруты VPN", () -> RouteControls.show(this));
        button(layout, "Telegram MTProxy", () -> RouteControls.telegram(this));
        button(layout, "Поделиться приложением", () -> AppSharing.show(this));
        button(layout, "Журнал ошибок", () -> Diagnostics.show(this));
        button(layout, "Отправить журнал сейчас", () -> Diagnostics.flush(this, true));
        button(layout, "Статистика подключения", () -> Management.privacy(this));
        button(layout, "Отчёт в поддержку", () -> Management.support(this));
        button(layout, "Администратор", () -> Management.admin(this));
        button(layout, "Проверить обновления", () -> Updates.refresh(this, true, null));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private Button button(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
        return button;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == 1 && result == RESULT_OK) startService(new Intent(this, TunnelService.class));
    }

    @Override protected void onResume() {
        super.onResume();
        Management.disclosure(this);
        handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override protected void onDestroy() {
        Management.dismissNetwork();
        super.onDestroy();
    }
}
