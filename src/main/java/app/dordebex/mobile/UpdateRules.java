/*
 * Stateless checks for updates: the release path pattern, a 64-hex-digit hash, download percentage
 * within an 80,000,000-byte limit, and reminder timing.
 */
package app.dordebex.mobile;

final class UpdateRules {
  static final long MAX_BYTES = 80000000L;

  static boolean validPath(String value) {
    return value != null && value.matches("/releases/Free-Internet-[0-9.]+-arm64\\.apk");
  }
  static boolean validHash(String value) { return value != null && value.matches("[a-fA-F0-9]{64}"); }
  static int progress(long done, long total) {
    if (total <= 0 || total > MAX_BYTES || done < 0 || done > total) throw new IllegalArgumentException();
    // Capped at 99, so 100 of 100 bytes gives 99, while 43 of 100 gives 43.
    return (int) Math.min(99L, done * 100L / total);
  }
  static boolean notifyDue(long version, long lastNotifiedVersion, long now, long lastNotifiedAt) {
    // Due on any version change, or once at least 86,400,000 ms (one day) have passed since the
    // last notice.
    return version != lastNotifiedVersion || now - lastNotifiedAt >= 86_400_000L;
  }
}
