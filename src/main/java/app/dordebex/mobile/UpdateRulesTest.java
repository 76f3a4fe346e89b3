/*
 * Standalone checks of UpdateRules run from main. The first mismatch throws AssertionError, and a
 * pass line is printed if all hold.
 */
package app.dordebex.mobile;

public class UpdateRulesTest {
  public static void main(String[] a) {
    if (!UpdateRules.validPath("/releases/Free-Internet-0.2.4-arm64.apk")) throw new AssertionError();
    // Rejects an absolute URL, a path with dot segments, and a name where a letter replaces the
    // escaped dot before "apk".
    for (String bad : new String[]{"https://evil/a.apk", "/releases/../../a.apk", "/releases/Free-Internet-0.2.4-arm64Xapk"})
      if (UpdateRules.validPath(bad)) throw new AssertionError();
    if (UpdateRules.validHash("bad") || !UpdateRules.validHash("a".repeat(64))) throw new AssertionError();
    if (UpdateRules.progress(0, 100) != 0 || UpdateRules.progress(43, 100) != 43 || UpdateRules.progress(100, 100) != 99)
      throw new AssertionError();
    try { UpdateRules.progress(101, 100); throw new AssertionError(); } catch (IllegalArgumentException expected) {}
    // Same version 100 ms after a notice is not due; a new version, or exactly 86,400,000 ms
    // elapsed, is.
    if (UpdateRules.notifyDue(17, 17, 100, 0) || !UpdateRules.notifyDue(18, 17, 100, 0)
        || !UpdateRules.notifyDue(17, 17, 86_400_000, 0)) throw new AssertionError();
    System.out.println("PASS: release path/hash validation, download bounds, progress cap, new-version and 24h reminders");
  }
}
