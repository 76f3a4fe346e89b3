/*
 * Pure helpers for route switching: a gate on when to switch, a mapping from a saved mode to a
 * starting route, a fixed route rotation, and labels.
 */
package app.dordebex.mobile;

final class RoutePolicy {
    static boolean shouldSwitch(boolean alive, boolean established, int failures, long elapsedMs) {
        // For example, an established route with one failure never switches, however long ago it
        // started.
        return alive && failures >= (established ? 2 : 1) && elapsedMs >= 15_000L;
    }
    static String label(boolean relay) {
        return relay ? "резервный канал" : "прямой канал";
    }
    static int initial(String mode) { return "relay2".equals(mode)?2:"relay".equals(mode)?1:0; }
    /**
     * The rotation is 0 → 2 → 1 → 0, so after the direct route, route 2 is tried next.
     */
    static int next(int route) { return route == 0 ? 2 : route == 2 ? 1 : 0; }
    static String label(int route) {
        return route == 2 ? "Clearway · Вход 2" : route == 1 ? "Clearway · Вход 1" : "прямой канал";
    }
}
