/*
 * Holds fixed settings for the network code: the server base address, a session lifetime, and the
 * transformations and sizes used by the AES and RSA helpers.
 */
package com.eldenia.water.network;

/**
 * 服务端 API 基础配置
 *
 * 请将 BASE_URL 中的示例域名替换为你们真实的 Server 地址
 */
public final class ApiConfig {

    /** 服务端基础地址 */
    public static final String BASE_URL = trimTrailingSlash("https://server.example");

    /** 会话过期秒数（24h） */
    public static final long SESSION_EXPIRE_SECONDS = 86400L;

    /** AES / RSA 加密参数 */
    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static final int AES_KEY_LENGTH_BYTES = 16; // AES-128
    public static final int AES_IV_LENGTH_BYTES = 16;

    private ApiConfig() {
    }

    /**
     * Removes all trailing slashes, so "x//" becomes "x", and returns an empty string for null.
     */
    private static String trimTrailingSlash(String url) {
        if (url == null) {
            return "";
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
