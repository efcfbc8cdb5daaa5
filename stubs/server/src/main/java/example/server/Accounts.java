// A stand-in replacement for the app's server (https://server.example) and policy host
// (https://www.company.example), used by tests and the README's start command.
// This file holds the business state (users, ad tickets, money log, error reports) and answers the
// decrypted business calls with {"code", "msg", "data"} exactly as the app's callers parse them.
package example.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    /** Public base the app uses for this host; avatar URLs point back here. */
    static final String PUBLIC_BASE = "https://server.example";
    /** Withdraw tiers (yuan) and their daily counts, sent as comma lists, as WithdrawActivity parses them. */
    static final String[] TIERS = {"0.3", "0.5", "1", "2", "5", "10"};
    static final int[] TIER_COUNTS = {3, 2, 1, 1, 1, 1};
    static final int REWARD_MAX = 20, INTERSTITIAL_MAX = 10, OTHER_MAX = 500;
    static final int COUNTDOWN_SECONDS = 30, COUNTDOWN_HF_SECONDS = 60, PAGE_SIZE = 20;
    static final String SHARING_RATIO = "0.5";

    static final class User {
        final long id;
        final String openid, token, channel;
        String nickname = "";
        BigDecimal money = money("0"), totalWithdraw = money("0");
        final List<Row> log = new ArrayList<>();
        User(long id, String openid, String token, String channel) {
            this.id = id; this.openid = openid; this.token = token; this.channel = channel;
        }
    }

    /** One money-log row; money is the positive amount, the memo tells a withdrawal ("提现") apart. */
    record Row(long id, BigDecimal money, BigDecimal before, BigDecimal after, String memo,
               long createtime, LocalDate day, int withdrawCents) {}

    static final class Ticket {
        final String eventId, token, type; final long userId;
        LocalDate usedOn; boolean clicked;
        Ticket(String eventId, String token, String type, long userId) {
            this.eventId = eventId; this.token = token; this.type = type; this.userId = userId;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byOpenid = new HashMap<>();
    private final Map<String, String[]> profiles = new HashMap<>(); // openid -> {nickname, avatar}
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final List<JSONObject> errorLogs = new ArrayList<>();
    private long nextUserId = 10001, nextRowId = 1, nextEvent = 1, nextBill = 1;

    synchronized boolean knowsOpenid(String openid) {
        return profiles.containsKey(openid) || byOpenid.containsKey(openid);
    }

    /** Answers one business call, or null when the path is not served. */
    synchronized JSONObject handle(String path, JSONObject r) throws Exception {
        switch (path) {
            case "/api/collect_login/check_num": return checkNum(r);
            case "/api/wechat_login/oauth": return oauth(r);
            case "/api/wechat_login/index": return login(r);
            case "/api/check/index": return checkAd(r);
            case "/api/ad_data/add": return addAd(r);
            case "/api/ad_data/is_click": return click(r);
            case "/api/payment/wechat_apply": return withdraw(r);
            case "/api/collect_login/money_log": return moneyLog(r);
            case "/api/collect_login/error_log": return errorLog(r);
            default: return null;
        }
    }

    private JSONObject checkNum(JSONObject r) throws Exception {
        User u = user(r);
        JSONObject d = u == null ? new JSONObject() : account(u);
        return ok("ok", d.put("is_check", 1).put("is_vpn", 1)
                .put("countdown_time", COUNTDOWN_SECONDS).put("countdown_hf_time", COUNTDOWN_HF_SECONDS));
    }

    private JSONObject oauth(JSONObject r) throws Exception {
        String code = r.optString("code", "").trim();
        if (code.isEmpty()) return fail("缺少授权code");
        String hash = sha256Hex(code);
        String openid = "openid_" + hash.substring(0, 28);
        String[] profile = profiles.computeIfAbsent(openid, k -> new String[]{
                "微信用户" + hash.substring(28, 32).toUpperCase(), PUBLIC_BASE + "/uploads/avatar/" + k + ".png"});
        return ok("授权成功", new JSONObject().put("openid", openid)
                .put("nickname", profile[0]).put("headimgurl", profile[1]));
    }

    private JSONObject login(JSONObject r) throws Exception {
        String openid = r.optString("openid", "").trim();
        if (openid.isEmpty()) return fail("缺少openid");
        User u = byOpenid.get(openid);
        if (u == null) {
            u = new User(nextUserId++, openid, randomHex(16), "official");
            String[] profile = profiles.get(openid);
            u.nickname = profile != null ? profile[0] : "用户" + u.id;
            users.put(u.id, u);
            byOpenid.put(openid, u);
        }
        return ok("登录成功", account(u));
    }

    private JSONObject checkAd(JSONObject r) throws Exception {
        User u = user(r);
        if (u == null) return fail("用户不存在");
        String type = r.optString("type", "");
        if (type.isEmpty()) return fail("缺少广告类型");
        int max = cap(type);
        long used = usedToday(u, type);
        if (used >= max) return resp(1, "今日该广告次数已用完", new JSONObject().put("is_done", 1));
        Ticket t = new Ticket("ev" + u.id + "_" + (nextEvent++) + "_" + randomHex(4), randomHex(16), type, u.id);
        tickets.put(t.eventId, t);
        return ok("ok", new JSONObject().put("is_done", 0).put("event_id", t.eventId).put("ad_token", t.token));
    }

    private JSONObject addAd(JSONObject r) throws Exception {
        User u = user(r);
        if (u == null) return fail("用户不存在");
        Ticket t = tickets.get(r.optString("event_id", ""));
        if (t == null || t.userId != u.id || !t.token.equals(r.optString("ad_token", ""))
                || !t.type.equals(r.optString("type", ""))) {
            return fail("广告校验失败");
        }
        if (t.usedOn != null) return fail("该广告奖励已领取");
        if (usedToday(u, t.type) >= cap(t.type)) return fail("今日该广告次数已用完");
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.optString("money", "0").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return fail("金额格式错误");
        }
        if (amount.signum() < 0) return fail("金额格式错误");
        t.usedOn = LocalDate.now();
        if (amount.signum() > 0) {
            String memo = r.optString("memo", "").isEmpty() ? "广告奖励" : r.optString("memo", "");
            book(u, amount, memo, 0);
        }
        return ok("奖励已发放", new JSONObject());
    }

    private JSONObject click(JSONObject r) throws Exception {
        User u = user(r);
        Ticket t = tickets.get(r.optString("event_id", ""));
        if (u == null || t == null || t.userId != u.id) return fail("广告事件不存在");
        if (t.clicked) return fail("点击已记录");
        t.clicked = true;
        return ok("ok", new JSONObject());
    }

    private JSONObject withdraw(JSONObject r) throws Exception {
        User u = user(r);
        if (u == null) return fail("用户不存在");
        int cents;
        try {
            cents = Integer.parseInt(r.optString("money", "").trim());
        } catch (NumberFormatException e) {
            return fail("提现金额错误");
        }
        int tier = -1;
        for (int i = 0; i < TIERS.length; i++) {
            if (new BigDecimal(TIERS[i]).movePointRight(2).intValueExact() == cents) tier = i;
        }
        if (tier < 0) return fail("提现金额错误");
        long doneToday = u.log.stream().filter(x -> x.withdrawCents() == cents && x.day().equals(LocalDate.now())).count();
        if (doneToday >= TIER_COUNTS[tier]) return fail("今日该金额提现次数已用完");
        BigDecimal amount = BigDecimal.valueOf(cents, 2);
        if (u.money.compareTo(amount) < 0) return fail("余额不足，无法提现");
        book(u, amount.negate(), "提现", cents);
        u.totalWithdraw = u.totalWithdraw.add(amount);
        String outBill = "W" + LocalDate.now().toString().replace("-", "") + String.format("%08d", nextBill++);
        return ok("提现申请已提交", new JSONObject()
                .put("state", "WAIT_USER_CONFIRM")
                .put("transfer_bill_no", "1330" + sha256Hex(outBill + u.openid).substring(0, 28))
                .put("package_info", "ABBQO" + java.util.Base64.getEncoder().encodeToString(
                        (outBill + ":" + randomHex(12)).getBytes(StandardCharsets.UTF_8))));
    }

    /** Newest first. next_item is the id of the first row of the next page; page is the fallback. */
    private JSONObject moneyLog(JSONObject r) throws Exception {
        User u = user(r);
        if (u == null) return fail("用户不存在");
        List<Row> rows = new ArrayList<>(u.log);
        java.util.Collections.reverse(rows);
        int start;
        long cursor = parseLong(r.optString("next_item", ""), -1);
        if (cursor > 0) {
            start = 0;
            while (start < rows.size() && rows.get(start).id() > cursor) start++;
        } else {
            start = (int) Math.min(rows.size(), Math.max(0, parseLong(r.optString("page", ""), 1) - 1) * PAGE_SIZE);
        }
        int end = Math.min(rows.size(), start + PAGE_SIZE);
        JSONArray list = new JSONArray();
        for (Row x : rows.subList(start, end)) {
            list.put(new JSONObject().put("money", x.money().toPlainString())
                    .put("before", x.before().toPlainString()).put("after", x.after().toPlainString())
                    .put("memo", x.memo()).put("createtime", x.createtime()));
        }
        boolean more = end < rows.size();
        return ok("ok", new JSONObject().put("list", new JSONObject().put("data", list)
                .put("has_more", more).put("next_item", more ? (Object) rows.get(end).id() : JSONObject.NULL)));
    }

    private JSONObject errorLog(JSONObject r) throws Exception {
        String msg = r.optString("msg", "");
        if (msg.isEmpty()) return fail("缺少错误信息");
        errorLogs.add(new JSONObject().put("msg", msg).put("file_name", r.optString("file_name", ""))
                .put("createtime", System.currentTimeMillis() / 1000L));
        return ok("已记录", new JSONObject());
    }

    // ---- helpers ----

    private User user(JSONObject r) {
        return users.get(parseLong(r.optString("user_id", ""), -1));
    }

    private JSONObject account(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("token", u.token).put("channel", u.channel)
                .put("money", u.money.toPlainString())
                .put("withdraw_money", String.join(",", TIERS))
                .put("withdraw_num", String.join(",", java.util.Arrays.stream(TIER_COUNTS)
                        .mapToObj(String::valueOf).toArray(String[]::new)))
                .put("total_withdraw", u.totalWithdraw.toPlainString())
                .put("sharing_ratio", SHARING_RATIO)
                .put("jl_max", REWARD_MAX).put("cp_max", INTERSTITIAL_MAX)
                .put("user_name", u.nickname);
    }

    /** type "1" reward video, "3" interstitial; splash, banner and native get a generous cap. */
    private static int cap(String type) {
        return "1".equals(type) ? REWARD_MAX : "3".equals(type) ? INTERSTITIAL_MAX : OTHER_MAX;
    }

    private long usedToday(User u, String type) {
        LocalDate today = LocalDate.now();
        return tickets.values().stream()
                .filter(t -> t.userId == u.id && t.type.equals(type) && today.equals(t.usedOn)).count();
    }

    private void book(User u, BigDecimal delta, String memo, int withdrawCents) {
        BigDecimal before = u.money;
        u.money = before.add(delta);
        u.log.add(new Row(nextRowId++, delta.abs(), before, u.money, memo,
                System.currentTimeMillis() / 1000L, LocalDate.now(), withdrawCents));
    }

    private static JSONObject ok(String msg, JSONObject data) throws Exception {
        return resp(1, msg, data);
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    private static JSONObject resp(int code, String msg, JSONObject data) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s).setScale(2, RoundingMode.HALF_UP);
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha256Hex(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
