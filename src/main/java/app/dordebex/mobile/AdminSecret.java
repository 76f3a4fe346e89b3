/*
 * Keeps one secret string in preferences, encrypted with AES-GCM under the key from
 * ProfileStore.key(). It is stored under "adminEncrypted" as the Base64 IV, a colon, then the
 * Base64 ciphertext. save writes that value and removes the plain "admin" entry. get reverses the
 * format and returns an empty string when nothing is stored or any step fails. clear drops both
 * entries.
 */
package app.dordebex.mobile;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypted management-key storage. */
final class AdminSecret {
    static String get(Context c) {
        try {
            String packed = Management.prefs(c).getString("adminEncrypted", "");
            if (packed.isEmpty()) return "";
            // Base64 output never contains a colon, so parts[0] is the IV and parts[1] the
            // ciphertext; a value without a colon throws here and get returns "".
            String[] parts = packed.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ProfileStore.key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception ignored) { return ""; }
    }

    static void save(Context c, String secret) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without an IV lets the cipher choose a fresh one for each save, read
            // back through getIV so it can be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, ProfileStore.key());
            String packed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(secret.getBytes("UTF-8")), Base64.NO_WRAP);
            Management.prefs(c).edit().putString("adminEncrypted", packed).remove("admin").apply();
        } catch (Exception e) {
            Diagnostics.notice(c, "Ключ не сохранён. При следующем входе потребуется ввести его снова.");
        }
    }

    static void clear(Context c) {
        Management.prefs(c).edit().remove("adminEncrypted").remove("admin").apply();
    }
}
