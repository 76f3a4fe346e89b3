/*
 * Rewrites a JSON proxy configuration in place so that traffic for a fixed set of wallet domains
 * coming in on the inbound tagged tun is sent to a dedicated freedom outbound. The one-argument
 * apply adds that outbound, turns on sniffing for tun and replaces the routing object with a
 * single domain rule. The two-argument form runs it first and, when localDns is set, puts per-host
 * redirect rules ahead of that rule.
 */
package app.dordebex.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WalletRouting {

    /**
     * Throws JSONException when outbounds or inbounds is missing or is not an array. Any existing
     * routing object is discarded rather than merged.
     */
    static JSONObject apply(JSONObject config) throws JSONException {
        JSONArray outbounds = config.getJSONArray("outbounds");
        outbounds.put(new JSONObject().put("tag", "wallet-direct").put("protocol", "freedom").put("settings", new JSONObject()));

        for (int index = 0; index < config.getJSONArray("inbounds").length(); index++) {
            JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(index);
            if ("tun".equals(inbound.optString("tag"))) {
                // Sniffing supplies the domain names that the rule below matches on. Inbounds with
                // any other tag are left unchanged.
                inbound.put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                        .put("routeOnly", true));
            }
        }

        JSONArray rules = new JSONArray();
        rules.put(new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put("tun"))
                .put("domain", new JSONArray()
                        .put("domain:walletbot.me")
                        .put("domain:wallet.tg")
                        .put("domain:wallettg.com")
                        .put("domain:wallettg.net"))
                .put("outboundTag", "wallet-direct"));

        return config.put("routing", new JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", rules));
    }

    static JSONObject apply(JSONObject config, boolean localDns) throws JSONException {
        apply(config);
        if (!localDns) {
            return config;
        }

        // Each host gets its own outbound because the redirect target is set per outbound: index 0
        // gives tag wallet-local-dns-0 redirecting to walletbot.me:0, and so on up to
        // wallet-local-dns-5 for the sixth host.
        JSONArray rules = new JSONArray();
        int target = 0;
        for (String domain : new String[]{
                "walletbot.me",
                "wallet.tg",
                "wallettg.com",
                "wallettg.net",
                "alectryon.walletbot.me",
                "events-gateway.walletbot.me"
        }) {
            String outboundTag = "wallet-local-dns-" + target++;
            config.getJSONArray("outbounds").put(new JSONObject()
                    .put("tag", outboundTag)
                    .put("protocol", "freedom")
                    .put("settings", new JSONObject().put("redirect", domain + ":0")));
            rules.put(new JSONObject()
                    .put("type", "field")
                    .put("inboundTag", new JSONArray().put("tun"))
                    .put("domain", new JSONArray().put("full:" + domain))
                    .put("outboundTag", outboundTag));
        }
        // The suffix rule built by apply is appended last, so the six exact-host rules come before
        // it in the list that replaces the old one.
        rules.put(config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0));
        config.getJSONObject("routing").put("rules", rules);
        return config;
    }
}
