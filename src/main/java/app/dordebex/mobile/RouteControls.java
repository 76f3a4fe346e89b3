/*
 * Builds the dialogs for choosing a VPN route and for getting, editing, storing and opening
 * Telegram proxy links. A route choice either sends a "pin" or "probe" action to TunnelService
 * while the tunnel is up, or saves a mode string in the "routes" preferences while it is down.
 * Every proxy link goes through normalize before it is opened or stored. Stored links are AES-GCM
 * encrypted under ProfileStore.key() in the "mtproxy" preferences, with the IV kept beside the
 * ciphertext; telegram and the Save button write that pair, and editTelegram reads it back.
 */
package app.dordebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

final class RouteControls {
    static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Маршруты VPN")
            .setItems(new String[]{"Авто", "Вручную: основной VPN", "Вручную: Clearway · Вход 1", "Вручную: Clearway · Вход 2", "Зафиксировать текущий до отключения", "Проверить текущий маршрут"}, (d,i)->{
                // Items 4 and 5 act on a running tunnel: pinning also needs state "connected",
                // while probing only needs the tunnel enabled. Each branch returns, so these items
                // never reach the mode-saving code below.
                if (i >= 4) { if (!TunnelService.enabled) notice(activity,"Сначала подключи VPN."); else if (i != 4 || "connected".equals(TunnelService.state)) { activity.startService(new Intent(activity,TunnelService.class).setAction(i == 4 ? "pin" : "probe")); notice(activity, i == 4 ? "Маршрут зафиксирован до отключения." : "Запрошена проверка HTTPS. Результат и задержка появятся на главном экране. Это не проверка Telegram. Для другого маршрута отключись и выбери его вручную."); } else notice(activity,"Дождись успешного соединения."); return; }
                // Items 0–3 are mode choices, and they are refused while the tunnel is enabled or
                // still disconnecting.
                if (TunnelService.enabled || "disconnecting".equals(TunnelService.state)) { notice(activity, "Сначала отключи VPN, затем выбери маршрут."); return; }
                // The item index maps straight into this array, so the item order must match it;
                // for example, item 3 stores "relay2", which RoutePolicy.initial turns into route
                // 2.
                activity.getSharedPreferences("routes", Context.MODE_PRIVATE).edit().putString("mode",new String[]{"auto","main","relay","relay2"}[i]).apply();
                notice(activity,"Режим сохранён. Нажми «Подключиться».");
            }).setNegativeButton("Закрыть", null).show();
    }
    static void notice(Activity activity, String text) {
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("OK", null).show();
    }
    // Accepts only tg://proxy or https://t.me/proxy links with exactly one server, port and secret.
    static String normalize(String input) throws Exception {
        // The classic form needs scheme tg, host proxy and no path.
        Uri u=Uri.parse(input.trim());boolean classic="tg".equals(u.getScheme())&&"proxy".equals(u.getHost())&&(u.getPath()==null||u.getPath().isEmpty());
        // The share form needs https on t.me with the exact path /proxy and no explicit port.
        boolean share="https".equals(u.getScheme())&&"t.me".equals(u.getHost())&&"/proxy".equals(u.getPath())&&u.getPort()==-1;
        // The name count alone lets duplicates through: "?server=a&port=1&secret=x&server=b" has
        // three names. The per-name check below rejects it.
        if (input.length()>2048||!(classic||share)||u.getFragment()!=null||u.getUserInfo()!=null||u.getQueryParameterNames().size()!=3)throw new Exception();
        for(String n:new String[]{"server","port","secret"})if(u.getQueryParameters(n).size()!=1)throw new Exception();
        // A non-numeric port makes parseInt throw, and callers treat that like any other
        // rejection.
        String server=u.getQueryParameter("server"),secret=u.getQueryParameter("secret");int port=Integer.parseInt(u.getQueryParameter("port"));
        // The secret must be 32 hex chars, or dd plus 32 hex, or ee plus 34–510 hex, and its total
        // length must be even. For example, ee followed by 35 hex chars gives length 37 and is
        // rejected.
        if(server==null||!server.matches("[a-zA-Z0-9.-]{1,253}")||port<1||port>65535||secret==null||!secret.matches("(?:[a-fA-F0-9]{32}|dd[a-fA-F0-9]{32}|ee[a-fA-F0-9]{34,510})")||secret.length()%2!=0)throw new Exception();
        return new Uri.Builder().scheme("tg").authority("proxy").appendQueryParameter("server",server).appendQueryParameter("port",String.valueOf(port)).appendQueryParameter("secret",secret).build().toString();
    }

    static void telegram(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Telegram MTProxy").setItems(new String[]{"Получить наш MTProxy","Ввести или открыть сохранённую ссылку"},(d,i)->{
            if(i==1){editTelegram(activity);return;}
            // Network work runs off the UI thread. An empty token counts as a failure, so no
            // request is sent without one.
            new Thread(()->{try{String t=Management.token(activity);if(t.isEmpty())throw new Exception();
                // A server-supplied link must also pass normalize, and any failure lands in the
                // single catch below.
                String link=normalize(Management.request("/v2/mtproxy",t,null).getString("link"));
                // With no IV given, the cipher makes a fresh one, and it must be saved along with
                // the ciphertext for decryption to work.
                javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");c.init(javax.crypto.Cipher.ENCRYPT_MODE,ProfileStore.key());
                // commit writes synchronously, so the new link is stored before editTelegram reads
                // it back on the UI thread.
                activity.getSharedPreferences("mtproxy",Context.MODE_PRIVATE).edit().putString("iv",Base64.encodeToString(c.getIV(),Base64.NO_WRAP)).putString("data",Base64.encodeToString(c.doFinal(link.getBytes("UTF-8")),Base64.NO_WRAP)).commit();
                // The request can outlast the activity, so no dialog is shown on one that is
                // finishing or destroyed.
                activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed())editTelegram(activity);});
                }catch(Exception e){activity.runOnUiThread(()->{if(!activity.isFinishing()&&!activity.isDestroyed())notice(activity,"Не удалось получить профиль. Сначала настрой личный VPN-доступ и проверь соединение с сервером.");});}},"mtproxy-profile").start();
        }).setNegativeButton("Закрыть",null).show();
    }

    static void editTelegram(Activity activity) {
        // A password input type masks the link, since it carries the proxy secret.
        EditText input=new EditText(activity);input.setSingleLine(true);input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);input.setHint("tg://proxy?server=…");
        // Decrypts with a 128-bit GCM tag. Any decryption or decoding failure just leaves the field
        // empty.
        try{SharedPreferences p=activity.getSharedPreferences("mtproxy",Context.MODE_PRIVATE);if(p.contains("data")){javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");c.init(javax.crypto.Cipher.DECRYPT_MODE,ProfileStore.key(),new javax.crypto.spec.GCMParameterSpec(128,Base64.decode(p.getString("iv",""),Base64.NO_WRAP)));input.setText(new String(c.doFinal(Base64.decode(p.getString("data",""),Base64.NO_WRAP)),"UTF-8"));}}catch(Exception ignored){}
        // Both Open and Save normalize the typed text first. If Telegram is not installed,
        // starting the activity throws, and the user gets the same message as for a bad link.
        new AlertDialog.Builder(activity).setTitle("Telegram MTProxy").setMessage("Ссылка своего или доверенного сервера. Отдельно от VPN; включение подтвердит Telegram.").setView(input)
            .setPositiveButton("Открыть Telegram",(d,i)->{try{String link=normalize(input.getText().toString());activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));}catch(Exception e){notice(activity,"Проверь ссылку и установку Telegram.");}})
            .setNeutralButton("Сохранить",(d,i)->{try{String link=normalize(input.getText().toString());javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");c.init(javax.crypto.Cipher.ENCRYPT_MODE,ProfileStore.key());activity.getSharedPreferences("mtproxy",Context.MODE_PRIVATE).edit().putString("iv",Base64.encodeToString(c.getIV(),Base64.NO_WRAP)).putString("data",Base64.encodeToString(c.doFinal(link.getBytes("UTF-8")),Base64.NO_WRAP)).apply();notice(activity,"Сохранено с шифрованием Android Keystore.");}catch(Exception e){notice(activity,"Не удалось сохранить. Проверь ссылку и формат secret.");}}).setNegativeButton("Закрыть",null).show();
    }
}
