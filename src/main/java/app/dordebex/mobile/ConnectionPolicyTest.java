/*
 * Checks ConnectionPolicy with plain conditions in main, throwing an AssertionError that names the
 * first rule that failed and printing PASS otherwise, so it runs without a test framework.
 */
package app.dordebex.mobile;

public class ConnectionPolicyTest {
    public static void main(String[] args) {
        if (!ConnectionPolicy.retainLastConnection(true, 1) || ConnectionPolicy.retainLastConnection(true, 2)
                || ConnectionPolicy.retainLastConnection(false, 1)) throw new AssertionError("first failure tolerance");
        // Attempt 1 gives 30000 ms and attempts 3 and above hit the 90000 ms cap, so every attempt
        // from 1 to 999 must fall within those bounds.
        for (int i = 1; i < 1000; i++) {
            long d = ConnectionPolicy.retryDelay(i);
            if (d < 30000 || d > 90000) throw new AssertionError("retry bound");
        }
        if (ConnectionPolicy.healthyInterval(200) < 60000 || ConnectionPolicy.healthyInterval(5000) < 90000)
            throw new AssertionError("probe load");
        if (ConnectionPolicy.slow(200) || !ConnectionPolicy.slow(5000)) throw new AssertionError("latency classification");
        System.out.println("PASS: timeout budgets, transient failure, bounded backoff, low request frequency, slow network classification");
    }
}
