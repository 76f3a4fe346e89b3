/*
 * Checks shouldSwitch against six fixed cases without a test framework. It throws AssertionError
 * at the first mismatch and prints a line only if every case passes.
 */
package app.dordebex.mobile;

public class RoutePolicyTest {
    public static void main(String[] args) {
        if (RoutePolicy.shouldSwitch(false, false, 10, 90_000)) throw new AssertionError("No network must not churn");
        if (RoutePolicy.shouldSwitch(true, true, 1, 90_000)) throw new AssertionError("One hiccup must not switch");
        if (!RoutePolicy.shouldSwitch(true, true, 2, 90_000)) throw new AssertionError("Broken active route must switch");
        if (!RoutePolicy.shouldSwitch(true, false, 1, 90_000)) throw new AssertionError("Initial failure must fallback");
        // 14,999 ms is one below the 15 s threshold, so even three failures on a fresh route must
        // not trigger a switch.
        if (RoutePolicy.shouldSwitch(true, false, 3, 14_999)) throw new AssertionError("Cooldown");
        if (RoutePolicy.shouldSwitch(true, true, 0, 90_000)) throw new AssertionError("Successful slow link must stay");
        System.out.println("RoutePolicy tests passed");
    }
}
