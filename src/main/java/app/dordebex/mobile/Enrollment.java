/*
 * Enrolls the device once: it posts a locally generated secret to the management enroll endpoint
 * and stores the reply through ProfileStore. The method is static synchronized, so concurrent
 * callers run one at a time and a later caller returns early once a profile exists.
 */
package app.dordebex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

final class Enrollment {
    static synchronized void ensure(Context context) throws Exception {
        if (ProfileStore.load(context) != null) return;
        SharedPreferences preferences = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
        String secret = preferences.getString("secret", null);
        // The secret is created and stored before any network call, so a failed enrollment retries
        // with the same secret.
        if (secret == null) {
            // 32 random bytes, hex-encoded
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff"; 32 bytes give 64
            // lowercase hex characters.
            for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
            secret = hex.toString();
            // commit is synchronous; if the write fails, nothing is sent.
            if (!preferences.edit().putString("secret", secret).commit()) throw new IOException();
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(Management.BASE + "/enroll").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // With redirects off, a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        try {
            try (OutputStream body = connection.getOutputStream()) {
                body.write(secret.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IOException("Enrollment unavailable");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Any reply over 8192 bytes aborts before anything is saved.
                    if (out.size() > 8192) throw new IOException();
                }
                ProfileStore.save(context, out.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
