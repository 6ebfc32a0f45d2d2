/*
 * Stand-in for the operator's servers: the state and the operations behind OperatorServer,
 * written from what this app sends and reads (not from any published API). State comes from
 * data.json and changes only in memory while the server runs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Operator {

    /** One answer: HTTP status, JSON body and, for a redirect, the Location. */
    static class Reply {
        final int code;
        final JsonObject body;
        final String location;

        Reply(int code, JsonObject body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }

        static Reply ok(JsonObject body) {
            return new Reply(200, body, null);
        }

        /** Errors are HTTP 400 (the zone chain tells them apart by errorDescription). */
        static Reply error(String status, String description) {
            return new Reply(400, obj("status", status, "errorDescription", description), null);
        }

        static Reply redirect(String location) {
            return new Reply(302, new JsonObject(), location);
        }
    }

    /** A cookie, authorisation code, access or refresh token: whose, for which client. */
    static class Grant {
        final String msisdn;
        final String client;
        String ip;
        long expires;

        Grant(String msisdn, String client, String ip, long expires) {
            this.msisdn = msisdn;
            this.client = client;
            this.ip = ip;
            this.expires = expires;
        }
    }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Pattern SIZE = Pattern.compile("([0-9.]+)\\s*([A-Za-z]*)");
    static final Set<String> ACCOUNT_CALLS = Set.of("getMSISDN", "getBalance", "getBalanceSummary",
            "getUsageHistory", "getZoneDiscount", "activateBundle", "deactivateBundle", "doLoadBundle",
            "doVoucherRecharge");

    final JsonObject data;
    final Map<String, JsonObject> subscribers = new HashMap<>();
    final Map<String, Grant> cookies = new HashMap<>();
    final Map<String, Grant> codes = new HashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    final Map<String, Grant> refreshTokens = new HashMap<>();
    final JsonArray feedback = new JsonArray();
    final JsonArray errorLogs = new JsonArray();

    Operator(JsonObject data) {
        this.data = data;
        for (JsonElement s : data.getAsJsonArray("subscribers"))
            subscribers.put(local(str(s.getAsJsonObject(), "msisdn")), s.getAsJsonObject());
    }

    /** fn is the last segment of the path; msisdnHeader the Y-MSISDN header or null. */
    Reply call(String fn, Map<String, String> p, String msisdnHeader, String ip) {
        switch (fn) {
            case "authenticateSub": return authenticateSub(msisdnHeader, ip);
            case "authoriseApp": return authoriseApp(p);
            case "getToken": return getToken(p, ip);
            case "refreshToken": return refreshToken(p, ip);
            case "getContent": return getContent(p);
            case "getBundles": return getBundles(p);
            case "logfeedback": return logFeedback(p);
            case "logapperror": return logAppError(p);
            case "appVersion": return appVersion(p);
        }
        if (!ACCOUNT_CALLS.contains(fn))
            return new Reply(404, obj("status", "404", "errorDescription", "Unknown function " + fn), null);
        Grant token = accessTokens.get(p.get("token"));
        if (token == null) return Reply.error("11331", "Access Token not found");
        if (System.currentTimeMillis() >= token.expires) return Reply.error("11336", "Access Token Expired");
        if (!token.ip.equals(ip)) return Reply.error("11316", "Invalid IP");
        JsonObject sub = subscribers.get(token.msisdn);
        switch (fn) {
            case "getMSISDN": return Reply.ok(obj("address", "tel:+27" + token.msisdn.substring(1)));
            case "getBalance": return Reply.ok(copy(sub, "subType", "priceplan", "walletInformationList",
                    "oobRate", "serviceOptions", "serviceProvider"));
            case "getBalanceSummary": return balanceSummary(sub);
            case "getUsageHistory": return usageHistory(sub, p);
            case "getZoneDiscount": return zoneDiscount(p);
            case "activateBundle":
            case "deactivateBundle": return toggleBundle(sub, p, fn.equals("activateBundle"));
            case "doLoadBundle": return loadBundle(sub, p);
            default: return voucherRecharge(sub, p);
        }
    }

    // ---- sign-in ----

    Reply authenticateSub(String msisdnHeader, String ip) {
        String msisdn = msisdnHeader == null ? local(str(data, "mobileNetworkSubscriber")) : decrypt(msisdnHeader.trim());
        JsonObject sub = msisdn == null ? null : subscribers.get(msisdn);
        if (sub == null) return Reply.error("11302", "Subscriber not found");
        if (sub.has("barred") && sub.get("barred").getAsBoolean())
            return Reply.error("11309", "Subscriber is not allowed to use this service");
        // The subscriber's tokens now belong to the address it signed in from.
        for (Grant g : accessTokens.values()) if (g.msisdn.equals(msisdn)) g.ip = ip;
        String cookie = newId();
        cookies.put(cookie, new Grant(msisdn, null, ip, 0));
        return Reply.ok(obj("cookie", cookie));
    }

    /** Y-MSISDN is Base64(RC4(raw MD5 of the encryption key, msisdn)). */
    String decrypt(String header) {
        byte[] cipher;
        try {
            cipher = Base64.getMimeDecoder().decode(header);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonElement key : data.getAsJsonArray("encryptionKeys")) {
            String plain = new String(rc4(md5(key.getAsString()), cipher), StandardCharsets.ISO_8859_1);
            if (plain.matches("\\+?[0-9]{9,15}")) return local(plain);
        }
        return null;
    }

    Reply authoriseApp(Map<String, String> p) {
        JsonObject client = client(p.get("clientId"));
        String redirect = p.getOrDefault("redirectUri", client == null ? null : str(client, "redirectUri"));
        if (redirect == null) return Reply.error("11301", "redirectUri missing");
        if (client == null) return Reply.redirect(redirect + "?error=unauthorized_client");
        Grant cookie = cookies.get(p.get("cookie"));
        if (cookie == null) return Reply.redirect(redirect + "?error=access_denied");
        String code = newId();
        codes.put(code, new Grant(cookie.msisdn, p.get("clientId"), null, 0));
        return Reply.redirect(redirect + "?code=" + code);
    }

    Reply getToken(Map<String, String> p, String ip) {
        Grant code = codes.remove(p.getOrDefault("code", ""));
        if (code == null || !code.client.equals(p.get("clientId")) || !secretMatches(p))
            return Reply.error("11322", "Invalid authorization code or client");
        JsonObject reply = issue(code.msisdn, code.client, ip);
        String refresh = newId();
        refreshTokens.put(refresh, new Grant(code.msisdn, code.client, null, 0));
        reply.addProperty("refreshToken", refresh);
        return Reply.ok(reply);
    }

    /** Without clientId the refresh token alone decides (the widget sends none when untrusted). */
    Reply refreshToken(Map<String, String> p, String ip) {
        Grant refresh = refreshTokens.get(p.get("refreshToken"));
        if (refresh == null || (p.containsKey("clientId") && !(refresh.client.equals(p.get("clientId")) && secretMatches(p))))
            return Reply.error("11327", "Refresh Token not found");
        JsonObject reply = issue(refresh.msisdn, refresh.client, ip);
        reply.addProperty("status", "successful");
        return Reply.ok(reply);
    }

    JsonObject issue(String msisdn, String client, String ip) {
        long lifetime = data.get("tokenLifetimeSeconds").getAsLong();
        String token = newId();
        accessTokens.put(token, new Grant(msisdn, client, ip, System.currentTimeMillis() + lifetime * 1000));
        return obj("accessToken", token, "expiresIn", String.valueOf(lifetime));
    }

    boolean secretMatches(Map<String, String> p) {
        JsonObject client = client(p.get("clientId"));
        return client != null && str(client, "secret").equals(p.get("clientSecret"));
    }

    JsonObject client(String id) {
        JsonObject clients = data.getAsJsonObject("clients");
        return id != null && clients.has(id) ? clients.getAsJsonObject(id) : null;
    }

    // ---- account ----

    Reply balanceSummary(JsonObject sub) {
        double airtime = 0, megabytes = 0, sms = 0;
        for (JsonElement e : sub.getAsJsonArray("walletInformationList")) {
            JsonObject w = e.getAsJsonObject();
            String name = str(w, "name").toLowerCase(Locale.ROOT);
            String unit = str(w, "unit").toLowerCase(Locale.ROOT);
            if (name.contains("minute")) continue;
            // A wallet with an empty or "-" activation date is not active yet.
            if (w.has("activationDate") && (str(w, "activationDate").isEmpty() || str(w, "activationDate").equals("-"))) continue;
            if ((name.contains("airtime") || name.contains("expiry wallet")) && unit.equals("rand")) airtime += num(w, "value");
            else if (name.contains("internet")) megabytes += num(w, "value") * (unit.equals("gb") ? 1024 : unit.equals("kb") ? 1.0 / 1024 : 1);
            else if (name.contains("sms")) sms += num(w, "value");
        }
        JsonArray list = new JsonArray();
        list.add(obj("name", "unbilled usage", "value", sub.has("unbilledUsage") ? str(sub, "unbilledUsage") : "0.00", "unit", "Rand"));
        list.add(obj("name", "airtime", "value", money(airtime), "unit", "Rand"));
        list.add(obj("name", "internet", "value", money(megabytes), "unit", "MB"));
        list.add(obj("name", "sms", "value", String.valueOf(Math.round(sms)), "unit", "SMS"));
        JsonObject reply = copy(sub, "subType", "priceplan", "oobRate", "postpaidInfoList", "serviceProvider");
        reply.add("walletInformationList", list);
        return Reply.ok(reply);
    }

    Reply usageHistory(JsonObject sub, Map<String, String> p) {
        int monthsBack = Integer.parseInt(p.getOrDefault("monthsBack", "6"));
        JsonArray months = new JsonArray();
        for (JsonElement e : sub.getAsJsonArray("usageHistory")) {
            JsonObject month = e.getAsJsonObject().deepCopy();
            int ago = month.remove("monthsAgo").getAsInt();
            if (ago > monthsBack) continue;
            month.addProperty("month", YearMonth.now().minusMonths(ago).toString());
            months.add(month);
        }
        JsonObject reply = new JsonObject();
        reply.add("usageHistory", months);
        return Reply.ok(reply);
    }

    Reply zoneDiscount(Map<String, String> p) {
        JsonObject zones = data.getAsJsonObject("zoneDiscounts");
        String cell = p.getOrDefault("cellId", p.get("cellid"));
        return Reply.ok(zones.getAsJsonObject(cell != null && zones.has(cell) ? cell : "default").deepCopy());
    }

    /** The 1-day bundle is a service option with the type and value the app sends. */
    Reply toggleBundle(JsonObject sub, Map<String, String> p, boolean activate) {
        JsonObject option = find(sub.getAsJsonArray("serviceOptions"),
                o -> str(o, "type").equals(p.get("type")) && str(o, "value").equals(p.get("value")));
        if (option == null) return Reply.error("11308", "Bundle not found");
        option.addProperty("status", activate ? "active" : "expired");
        option.addProperty("expirationDate", DATE.format(activate ? LocalDateTime.now().plusHours(24) : LocalDateTime.now()));
        return Reply.ok(obj("status", "successful"));
    }

    /** type BO_ (once off) or BR_ (recurring) + DATA or SMS; value names a catalogue item. */
    Reply loadBundle(JsonObject sub, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        String kind = type.matches("B[OR]_DATA") ? "data" : type.matches("B[OR]_SMS") ? "sms" : "";
        JsonObject item = find(data.getAsJsonArray("bundles"),
                b -> str(b, "bundle_type").equals(kind) && str(b, "value").equals(p.get("value")));
        if (item == null) return Reply.error("11308", "Bundle not found");
        JsonObject airtime = wallet(sub, "Airtime");
        double cost = num(item, "cost");
        if (airtime == null || num(airtime, "value") < cost) return Reply.error("11385", "Insufficient funds");
        airtime.addProperty("value", money(num(airtime, "value") - cost));

        LocalDateTime now = LocalDateTime.now();
        String expiry = DATE.format(now.plusDays(item.get("days").getAsLong()));
        Matcher size = SIZE.matcher(str(item, "size"));
        size.find();
        JsonObject info = obj("name", str(item, "name"), "reprovisioningDate", type.startsWith("BR_") ? expiry : "-");
        JsonObject bundle = obj("name", kind.equals("sms") ? "SMS Bundle" : "Internet Bundle", "value", size.group(1),
                "unit", size.group(2).isEmpty() ? "SMS" : size.group(2), "expirationDate", expiry,
                "accountType", "Bundle", "activationDate", DATE.format(now));
        bundle.add("bundleInfo", new JsonArray());
        bundle.getAsJsonArray("bundleInfo").add(info);
        sub.getAsJsonArray("walletInformationList").add(bundle);
        JsonObject reply = new JsonObject();
        reply.add("loadBundleResponse", obj("rechargeValue", str(item, "size")));
        return Reply.ok(reply);
    }

    Reply voucherRecharge(JsonObject sub, Map<String, String> p) {
        JsonObject voucher = find(data.getAsJsonArray("vouchers"), v -> str(v, "pin").equals(p.get("pin")));
        if (voucher == null) return Reply.error("11388", "Invalid voucher PIN");
        if (voucher.get("used").getAsBoolean()) return Reply.error("11391", "Voucher already redeemed");
        voucher.addProperty("used", true);
        JsonObject airtime = wallet(sub, "Airtime");
        if (airtime == null) {
            airtime = obj("name", "Airtime", "value", "0.00", "unit", "Rand", "accountCap", "0.00",
                    "expirationDate", "-", "accountType", "Main");
            sub.getAsJsonArray("walletInformationList").add(airtime);
        }
        double value = num(voucher, "value");
        double balance = num(airtime, "value") + value;
        airtime.addProperty("value", money(balance));
        if (num(airtime, "accountCap") < balance) airtime.addProperty("accountCap", money(balance));
        JsonObject reply = obj("rechargeType", "airtime");
        reply.add("voucherRechargeResponse", obj("rechargeValue", String.valueOf(Math.round(value * 100))));
        return Reply.ok(reply);
    }

    // ---- content, portal, app version ----

    Reply getContent(Map<String, String> p) {
        JsonObject content = data.getAsJsonObject("content");
        String name = p.get("name");
        if (name == null || !content.has(name)) return Reply.error("404", "Content not found");
        return Reply.ok(obj("content", str(content, name)));
    }

    Reply getBundles(Map<String, String> p) {
        String type = p.getOrDefault("bundle_type", "all");
        JsonArray bundles = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("bundles"))
            if (type.equals("all") || str(b.getAsJsonObject(), "bundle_type").equals(type)) bundles.add(b.deepCopy());
        JsonObject reply = new JsonObject();
        reply.add("bundles", bundles);
        return Reply.ok(reply);
    }

    Reply logFeedback(Map<String, String> p) {
        if (!p.containsKey("optionID")) return Reply.error("error", "optionID missing");
        feedback.add(obj("optionID", p.get("optionID")));
        return Reply.ok(obj("status", "success"));
    }

    /** The app reads "message" (not errorDescription) when this call fails. */
    Reply logAppError(Map<String, String> p) {
        JsonObject entry = new JsonObject();
        for (String field : new String[] {"Platform", "MSISDN", "Reason", "TimeDate"}) {
            if (!p.containsKey(field)) return new Reply(400, obj("status", "error", "message", field + " missing"), null);
            entry.addProperty(field, p.get(field));
        }
        errorLogs.add(entry);
        return Reply.ok(obj("status", "success"));
    }

    Reply appVersion(Map<String, String> p) {
        JsonObject version = data.getAsJsonObject("appVersion").deepCopy();
        if (compareVersions(p.getOrDefault("currentversion", "0"), str(version, "latest_version")) >= 0)
            version.addProperty("type", "no update");
        return Reply.ok(version);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---- admin (paths under /standin/, see OperatorServer) ----

    Reply admin(String what, Map<String, String> p) {
        switch (what) {
            case "expire":
            case "set-ip": {
                int n = 0;
                String msisdn = p.containsKey("msisdn") ? local(p.get("msisdn")) : null;
                for (Map.Entry<String, Grant> t : accessTokens.entrySet()) {
                    if (!t.getKey().equals(p.get("token")) && !t.getValue().msisdn.equals(msisdn)) continue;
                    if (what.equals("expire")) t.getValue().expires = 0;
                    else t.getValue().ip = p.getOrDefault("ip", "0.0.0.0");
                    n++;
                }
                return Reply.ok(obj("tokens", String.valueOf(n)));
            }
            case "set-balance": {
                JsonObject sub = subscribers.get(local(p.getOrDefault("msisdn", "")));
                JsonObject w = sub == null ? null : wallet(sub, p.getOrDefault("wallet", ""));
                if (w == null || !p.containsKey("value")) return Reply.error("404", "No such subscriber or wallet");
                w.addProperty("value", p.get("value"));
                return Reply.ok(w);
            }
            case "set-network":
                data.addProperty("mobileNetworkSubscriber", local(p.getOrDefault("msisdn", "")));
                return Reply.ok(obj("mobileNetworkSubscriber", data.get("mobileNetworkSubscriber").getAsString()));
            case "set-version":
                for (String key : new String[] {"latest_version", "details", "type"})
                    if (p.containsKey(key)) data.getAsJsonObject("appVersion").addProperty(key, p.get(key));
                return Reply.ok(data.getAsJsonObject("appVersion"));
            case "state": {
                JsonObject state = copy(data, "subscribers", "vouchers", "appVersion");
                state.add("feedback", feedback);
                state.add("errorLogs", errorLogs);
                return Reply.ok(state);
            }
            default:
                return new Reply(404, obj("status", "404", "errorDescription", "Unknown admin path " + what), null);
        }
    }

    // ---- helpers ----

    /** Numbers in 27... or 0... form become the 0... form the data file uses. */
    static String local(String msisdn) {
        String digits = msisdn.replaceAll("[^0-9]", "");
        return digits.startsWith("27") && digits.length() == 11 ? "0" + digits.substring(2) : digits;
    }

    static JsonObject wallet(JsonObject sub, String name) {
        return find(sub.getAsJsonArray("walletInformationList"), w -> str(w, "name").equalsIgnoreCase(name));
    }

    static JsonObject find(JsonArray array, Predicate<JsonObject> test) {
        if (array != null)
            for (JsonElement e : array) if (test.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) if (from.has(key)) to.add(key, from.get(key).deepCopy());
        return to;
    }

    static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] rc4(byte[] key, byte[] in) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[in.length];
        for (int n = 0, i = 0, j = 0; n < in.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (in[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
