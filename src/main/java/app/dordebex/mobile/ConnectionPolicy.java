package app.dordebex.mobile;

/** Pure, conservative connection timing rules. They keep retry traffic low and
 *  prevent a single transient error from tearing down a working VPN tunnel. */
final class ConnectionPolicy {
    static final int CONNECT_TIMEOUT = 25000;
    static final int READ_TIMEOUT = 30000;

    /**
     * The tunnel is kept only after the first failed probe on a running VPN. A second failure
     * drops it.
     */
    static boolean retainLastConnection(boolean hadRunningVpn, int failedProbeCount) {
        return hadRunningVpn && failedProbeCount == 1;
    }

    static long retryDelay(int attempt) {
        // An attempt below 1 counts as 1, giving 30 s. Attempt 2 gives 60 s, and 3 or more is
        // capped at 90 s.
        return Math.min(90000L, Math.max(1, attempt) * 30000L);
    }

    static boolean slow(long elapsedMs) { return elapsedMs >= 1500L; }

    static long healthyInterval(long elapsedMs) {
        return slow(elapsedMs) ? 90000L : 60000L;
    }
}
