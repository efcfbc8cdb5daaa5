/*
 * Builds the full URL of each server endpoint from ApiConfig.BASE_URL and keeps the set of
 * business URLs that EncryptedApiClient is allowed to send. The two RSA endpoints are
 * package-private and not in that set; ApiCryptoSessionManager calls them directly with plain JSON
 * to set up the session. isEncryptedBusinessApi matches whole strings, so only these exact
 * constants pass; a URL with a query string or another host is rejected.
 */
package com.eldenia.water.network;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ApiEndpoints {
    /**
     * Used by ApiCryptoSessionManager for the key exchange and kept out of
     * ENCRYPTED_BUSINESS_ENDPOINTS.
     */
    static final String RSA_GET = api("/api/rsa/get");
    static final String RSA_EXCHANGE = api("/api/rsa/exchange");

    public static final String CHECK_INDEX = api("/api/check/index");
    public static final String CHECK_FAIL_COUNT = api("/api/check/fail_count");
    public static final String AD_CHECK_FAIL_COUNT = api("/api/ad/checkFailCount");
    public static final String AD_DATA_ADD = api("/api/ad_data/add");
    public static final String AD_DATA_CLICK = api("/api/ad_data/is_click");

    public static final String COLLECT_LOGIN_CHECK_NUM = api("/api/collect_login/check_num");
    public static final String COLLECT_LOGIN_REGISTER = api("/api/collect_login/register");
    public static final String COLLECT_LOGIN_SHOW_COLLECT_CODE =
            api("/api/collect_login/show_collect_code");
    public static final String COLLECT_LOGIN_TODAY_MONEY = api("/api/collect_login/todayMoney");
    public static final String COLLECT_LOGIN_ERROR_LOG = api("/api/collect_login/error_log");
    public static final String COLLECT_LOGIN_MY_TEAM = api("/api/collect_login/my_team");
    public static final String COLLECT_LOGIN_MY_TEAM_USER = api("/api/collect_login/my_team_user");
    public static final String COLLECT_LOGIN_MONEY_LOG = api("/api/collect_login/money_log");

    public static final String PAYMENT_WECHAT_APPLY = api("/api/payment/wechat_apply");
    public static final String PAYMENT_WECHAT_QUERY = api("/api/payment/wechat_query");
    public static final String PAYMENT_WECHAT_TRANSFER_SUCCESS =
            api("/api/payment/wechat_transfer_success");
    public static final String PAYMENT_NOTIFY = api("/api/payment/notify");

    public static final String WECHAT_LOGIN_INDEX = api("/api/wechat_login/index");
    public static final String WECHAT_LOGIN_OAUTH = api("/api/wechat_login/oauth");
    public static final String QRCODE_CREATE = api("/api/qrcode/create");

    public static final String PERK_INVITE = api("/api/perk/invite");
    public static final String PERK_REGISTER = api("/api/perk/register");
    public static final String PERK_LOGIN_CONTINUE = api("/api/perk/login_continue");

    public static final String WARDROBE_ARTICLE_LIST = api("/api/wardrobe/article/getList");
    public static final String WARDROBE_ARTICLE_DETAIL = api("/api/wardrobe/article/getDetail");

    /**
     * Built with resource rather than api and absent from the encrypted set, so
     * EncryptedApiClient.post rejects it.
     */
    public static final String HOME_POSTER = resource("/uploads/poster.jpg");

    /**
     * Any new business endpoint constant must also be listed here, or EncryptedApiClient.post
     * fails it with a SecurityException. The set cannot be modified at runtime.
     */
    private static final Set<String> ENCRYPTED_BUSINESS_ENDPOINTS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    CHECK_INDEX,
                    CHECK_FAIL_COUNT,
                    AD_CHECK_FAIL_COUNT,
                    AD_DATA_ADD,
                    AD_DATA_CLICK,
                    COLLECT_LOGIN_CHECK_NUM,
                    COLLECT_LOGIN_REGISTER,
                    COLLECT_LOGIN_SHOW_COLLECT_CODE,
                    COLLECT_LOGIN_TODAY_MONEY,
                    COLLECT_LOGIN_ERROR_LOG,
                    COLLECT_LOGIN_MY_TEAM,
                    COLLECT_LOGIN_MY_TEAM_USER,
                    COLLECT_LOGIN_MONEY_LOG,
                    PAYMENT_WECHAT_APPLY,
                    PAYMENT_WECHAT_QUERY,
                    PAYMENT_WECHAT_TRANSFER_SUCCESS,
                    PAYMENT_NOTIFY,
                    WECHAT_LOGIN_INDEX,
                    WECHAT_LOGIN_OAUTH,
                    QRCODE_CREATE,
                    PERK_INVITE,
                    PERK_REGISTER,
                    PERK_LOGIN_CONTINUE,
                    WARDROBE_ARTICLE_LIST,
                    WARDROBE_ARTICLE_DETAIL
            )));

    private ApiEndpoints() {
    }

    /**
     * A null or empty path gives the base URL, and absolute http or https URLs pass unchanged. A
     * missing leading slash is added: "uploads/a.jpg" becomes BASE_URL + "/uploads/a.jpg".
     */
    public static String resource(String path) {
        if (path == null || path.isEmpty()) {
            return ApiConfig.BASE_URL;
        }
        if (path.startsWith("https://") || path.startsWith("http://")) {
            return path;
        }
        return ApiConfig.BASE_URL + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * An exact, case-sensitive string match against the constants above; null is rejected.
     */
    static boolean isEncryptedBusinessApi(String url) {
        return url != null && ENCRYPTED_BUSINESS_ENDPOINTS.contains(url);
    }

    /**
     * Plain concatenation, so every path passed here must start with a slash.
     */
    private static String api(String path) {
        return ApiConfig.BASE_URL + path;
    }
}
