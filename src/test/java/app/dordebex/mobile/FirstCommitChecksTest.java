package app.dordebex.mobile;

import org.junit.Test;

/** Runs the first commit's own checks (plain main methods); a failing check throws AssertionError. */
public class FirstCommitChecksTest {
    @Test public void connectionPolicy() { ConnectionPolicyTest.main(new String[0]); }

    @Test public void routePolicy() { RoutePolicyTest.main(new String[0]); }

    @Test public void updateRules() { UpdateRulesTest.main(new String[0]); }
}
