/*
 * Decides whether the device environment is acceptable before an ad is requested, by running a
 * fixed series of independent probes: build properties, files on disk, installed packages, system
 * settings, hardware features and sensors, network state and enabled accessibility services.
 * canRequestAd and checkBeforeAdRequest both funnel into performSecurityCheck, which folds each
 * probe's boolean into a SecurityCheckResult carrying a pass flag, a short reason and a multi-line
 * report. Two integer flags read from CheckNumConfigManager decide whether the developer,
 * USB-debug, accessibility and VPN probes run at all. Probes log their first hit through
 * rate-limited reporters, which share three pairs of static last-message and last-time fields.
 */
package com.eldenia.water.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members and state, so callers use it without creating an instance; the report
 * throttling state is shared by every caller in the process.
 */
public class SecurityCheckUtil {
    private static final String TAG = "SecurityCheckUtil";
    /**
     * 5 × 60 × 1000 = 300,000 ms; an identical VPN report within this window is dropped, and
     * reportEnvironmentCheckResult reuses the same window for environment reports.
     */
    private static final long VPN_REPORT_INTERVAL_MS = 5 * 60 * 1000L; // 5分钟
    /**
     * Same 300,000 ms window, applied only to accessibility reports.
     */
    private static final long ACCESSIBILITY_REPORT_INTERVAL_MS = 5 * 60 * 1000L; // 5分钟
    /**
     * Each pair of fields below remembers the text and time of the last report actually logged for
     * one reporter; a suppressed report changes neither, so repeated suppressed calls do not
     * extend the window.
     */
    private static String lastVpnReportDetail = "";
    private static long lastVpnReportTime = 0L;
    private static String lastAccessibilityReportDetail = "";
    private static long lastAccessibilityReportTime = 0L;
    private static String lastEnvironmentReportDetail = "";
    private static long lastEnvironmentReportTime = 0L;

    // 常见VPN/代理软件包名
    private static final String[] COMMON_VPN_PACKAGES = {
            "com.expressvpn.vpn",
            "com.nordvpn.android",
            "com.surfshark.vpnclient.android",
            "com.privateinternetaccess.android",
            "com.tunnelbear.android",
            "com.hotspotshield.android.vpn",
            "free.vpn.unblock.proxy.turbovpn",
            "com.v2ray.ang",
            "com.v2ray.v2ray",
            "com.github.shadowsocks",
            "com.github.shadowsocks.tv",
            "com.github.kr328.clash",
            "com.github.kr328.clash.foss",
            "com.github.metacubex.clash.meta",
            "com.wireguard.android",
            "org.torproject.android",
            "com.getsurfboard",
            "com.qihoo.vpnmaster",
            "com.fast.free.unblock.secure.vpn",
            "com.free.vpn.proxy.vpnify",
            "com.securevpn.securevpn",
            "com.freevpnplanet",
            "vpn.proxy.master",
            "com.laogui.vpn",
            "com.laogui.proxy",
            "com.laogui.android",
            "com.oldghost.vpn",
            "com.oldghost.proxy",
            "com.lgvpn.android",
            "com.laoyu.vpn",
            "com.laoyu.proxy",
            "com.laoyu.speed",
            "com.laoyu.accelerator",
            "com.laoyu.android",
            "com.oldfish.vpn",
            "com.oldfish.proxy",
            "com.oldfish.speed",
            "com.lao.yu.vpn",
            "com.lao.yu.speed",
            "com.daimatu.lyproxy"
    };

    // 包名/应用名关键词兜底，覆盖未列入上表的VPN软件
    private static final String[] COMMON_VPN_PACKAGE_KEYWORDS = {
            "vpn", "v2ray", "clash", "shadowsocks", "wireguard", "trojan", "singbox",
            "surfboard", "openvpn", "laogui", "oldghost", "老鬼", "laoyu", "oldfish", "老鱼", "鱼加速器", "加速神器"
    };

    // 允许的无障碍服务包名
    private static final String[] ACCESSIBILITY_ALLOW_PACKAGES = {
            "com.google.android.marvin.talkback",
            "com.google.android.accessibility.talkback",
            "com.android.talkback",
            "com.android.accessibilitymenu",
            "com.google.android.apps.accessibility.voiceaccess",
            "com.google.android.apps.accessibility.accessibilitymenu"
    };

    // 输入法包名白名单：仅在该包同时是当前已启用的系统/更新系统输入法时放行其无障碍服务
    private static final String[] ACCESSIBILITY_ALLOW_IME_PACKAGES = {
            "com.baidu.input", // 百度输入法
            "com.baidu.input_huawei", // 百度输入法华为版
            "com.baidu.input_mi", // 百度输入法小米版
            "com.sohu.inputmethod.sogou", // 搜狗输入法
            "com.sohu.inputmethod.sogouoem", // 搜狗输入法OEM
            "com.iflytek.inputmethod", // 讯飞输入法
            "com.iflytek.inputmethod.huawei", // 讯飞输入法华为版
            "com.android.inputmethod.latin", // AOSP 输入法
            "com.google.android.inputmethod.latin", // Google 输入法
            "com.miui.inputmethod", // 小米输入法
            "com.huawei.inputmethod", // 华为输入法
            "com.huawei.ohos.inputmethod", // 华为 OHOS 输入法
            "com.vivo.inputmethod", // vivo 输入法
            "com.oppo.inputmethod", // OPPO 输入法
            "com.kugou.inputmethod" // 酷狗输入法
    };

    /**
     * Fallback for the IME rule, matched as substrings of the lowercased "package\nlabel" text,
     * and only consulted after the package is already an enabled input method and a system or
     * updated system app.
     */
    private static final String[] ACCESSIBILITY_ALLOW_IME_LABEL_KEYWORDS = {
            "输入法", "百度输入法", "搜狗输入法", "讯飞输入法", "酷狗输入法", "keyboard", "inputmethod"
    };

    // 无障碍黑名单包名（精确或前缀匹配）
    private static final String[] ACCESSIBILITY_BLOCK_PACKAGES = {
            "org.autojs.autojs",
            "org.autojs.autojspro",
            "com.stardust.autojs",
            "com.stardust.autojspro",
            "com.hamibot.hamibot",
            "com.script.autojs",
            "com.rise.autoclicker",
            "com.truedevelopersstudio.automation",
            "com.google.android.apps.accessibility.auditor",
            "com.ksxkq.autoclick",
            "com.quick.touch.autoclicker",
            "com.speed.gc.autoclicker",
            "com.autoclicker.clicker",
            "com.autoclicker.autoclicker",
            "com.opautoclicker.autoclicker",
            "com.phonephreak.automatictapping",
            "com.record.autoclicker",
            "com.simplehat.clicker",
            "com.github.uiautomator",
            "com.cyberlink.actiondirector",
            "com.touchsprite.android",
            "com.touchspriteent.android",
            "com.mobileanjian",
            "com.mq",
            "com.zdanjian.zdanjian"
    };

    // 无障碍黑名单关键词（匹配包名、服务名、应用名）
    private static final String[] ACCESSIBILITY_BLOCK_KEYWORDS = {
            "autojs", "auto.js", "hamibot", "autoclick", "auto.click", "clicker",
            "clickassistant", "automatic.tapping", "automatictapping", "tapassistant",
            "uiautomator", "touchsprite", "anjian", "按键", "按键精灵", "自动点击",
            "自动连点", "连点器", "脚本", "云控", "群控", "任务平台", "automation"
    };

    // 模拟器特征
    private static final String[] EMULATOR_BUILD_KEYWORDS = {
            "generic", "unknown", "emulator", "sdk", "google_sdk", "genymotion",
            "vbox", "ttvm", "nox", "andy", "bluestacks", "memu", "ldplayer",
            "droid4x", "microvirt", "mumu", "leidian", "virtualbox", "qemu",
            "goldfish", "ranchu", "windroy"
    };

    /**
     * Substring-matched against the lowercased text of buildDeviceInfo(), so a keyword hits in any
     * field, fingerprint and host included; for example a host value containing "cloud" is enough.
     */
    private static final String[] CLOUD_PHONE_BUILD_KEYWORDS = {
            "redroid", "waydroid", "anbox", "phoenix", "x86", "cloud", "cloudphone",
            "vphone", "virtual", "arm64-v8a-userdebug", "aosp", "lineage"
    };

    /**
     * Exact package names; each is looked up with getPackageInfo and any one that is installed
     * marks the device as a cloud phone.
     */
    private static final String[] CLOUD_PHONE_PACKAGES = {
            "com.redfinger.app",
            "com.redfinger.global",
            "com.vmos.pro",
            "com.vmos.app",
            "com.clone.android.dual.space",
            "com.excelliance.multiaccount",
            "com.cloudphone",
            "com.duodian.cloudphone",
            "com.yunji.cloudphone",
            "com.netease.cloudphone"
    };

    /**
     * Passed to findInstalledAppByKeywords, so these are matched against the package names and
     * labels of non-system apps, not against build properties.
     */
    private static final String[] CLOUD_PHONE_KEYWORDS = {
            "redfinger", "vmos", "cloudphone", "cloud.phone", "云手机", "云机",
            "多多云", "红手指", "双子星云", "雷电云", "爱云兔"
    };

    /**
     * Only existence is tested, in array order, and the first path that exists ends the root
     * probe.
     */
    private static final String[] ROOT_FILE_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
            "/magisk/.core/bin/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup"
    };

    /**
     * Looked up one by one in checkXposed; some names also appear in MODIFICATION_PACKAGES, so one
     * such installed package makes both probe 3 and probe 9 report a hit.
     */
    private static final String[] XPOSED_PACKAGES = {
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "org.meowcat.edxposed.manager",
            "com.solohsu.android.edxp.manager",
            "io.github.vvb2060.magisk",
            "me.weishu.exp",
            "me.weishu.kernelsu",
            "com.saurik.substrate",
            "com.zachspong.temprootremovejb",
            "com.amphoras.hidemyroot",
            "com.formyhm.hideroot"
    };

    /**
     * Some entries are directories; File.exists is true for directories as well as files, so a
     * present module folder counts as a hit.
     */
    private static final String[] XPOSED_FILE_PATHS = {
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so",
            "/data/adb/lspd",
            "/data/adb/modules/zygisk_lsposed",
            "/data/adb/modules/riru_lsposed",
            "/data/adb/modules/edxposed"
    };

    /**
     * Exact package names for the clone probe, checked before the slower keyword scan over all
     * installed apps.
     */
    private static final String[] CLONE_PACKAGES = {
            "com.lbe.parallel",
            "com.excelliance.dualaid",
            "com.excelliance.multiaccount",
            "com.lody.virtual",
            "com.dual.dualspace",
            "com.dualspace.multispace",
            "com.jiubang.commerce.gomultiple",
            "com.qihoo.magic",
            "com.bly.dkplat",
            "com.by.chaos.pluralclone",
            "com.ludashi.dualspace",
            "com.parallel.space",
            "com.parallelspace.multipleaccounts",
            "com.cloneapp.parallelspace.dualspace",
            "com.multi.parallel"
    };

    /**
     * Fallback keywords for the clone probe, matched case-insensitively against non-system app
     * package names and labels.
     */
    private static final String[] CLONE_KEYWORDS = {
            "dualspace", "dual.space", "multiaccount", "multi.account", "parallelspace",
            "parallel.space", "virtualapp", "多开", "分身", "双开", "平行空间",
            "应用分身", "多开分身"
    };

    /**
     * Exact package names for the modification probe; a hit here returns before the keyword scan
     * runs.
     */
    private static final String[] MODIFICATION_PACKAGES = {
            "com.topjohnwu.magisk",
            "io.github.huskydg.magisk",
            "me.weishu.kernelsu",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.saurik.substrate",
            "com.ramdroid.appquarantine",
            "com.cih.game_cih",
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "com.android.vending.billing.InAppBillingService.COIN"
    };

    /**
     * Fallback keywords for the modification probe; short words such as "lucky" or "kingo" match
     * any non-system app whose package or label contains them.
     */
    private static final String[] MODIFICATION_KEYWORDS = {
            "magisk", "kernelsu", "supersu", "superuser", "kingroot", "kingo",
            "rootcloak", "xposed", "lsposed", "edxposed", "riru", "zygisk",
            "lucky", "patcher", "改机", "设备伪装", "fake device", "device faker"
    };

    /**
     * Returned by performSecurityCheck: isSecure is the negation of its risk flag, failedReason
     * stays empty when every probe passes, and detailReport holds the numbered per-probe lines
     * plus a summary.
     */
    public static class SecurityCheckResult {
        public boolean isSecure;
        public String failedReason;
        public String detailReport;

        public SecurityCheckResult(boolean isSecure, String failedReason, String detailReport) {
            this.isSecure = isSecure;
            this.failedReason = failedReason;
            this.detailReport = detailReport;
        }
    }

    /**
     * Returns false without running any probe when the context is null or privacy consent is
     * missing, so neither case produces a probe log; otherwise runs the full check and returns
     * only its pass flag.
     */
    public static boolean canRequestAd(Context context, String source) {
        if (context == null) {
            Log.e(TAG, "[AD_ENV_GATE] blocked: context is null, source=" + source);
            return false;
        }

        // Consent is checked before the probes so that no package, file or network inspection
        // happens for a user who has not accepted.
        if (!PrivacyConsentManager.hasConsent(context)) {
            Log.e(TAG, "[AD_ENV_GATE] blocked: privacy not accepted, source=" + source);
            return false;
        }

        SecurityCheckResult result = performSecurityCheck(context);
        // The two flags are read again here for the log line, separately from the reads inside
        // performSecurityCheck.
        Log.e(TAG, "[AD_ENV_GATE] source=" + source
                + ", allowed=" + result.isSecure
                + ", is_check=" + CheckNumConfigManager.getIsCheck(context)
                + ", is_vpn=" + CheckNumConfigManager.getIsVpn(context)
                + ", reason=" + result.failedReason);
        return result.isSecure;
    }

    /**
     * Same gate as canRequestAd without the null-context and consent guards, returning the whole
     * result so the caller can show the reason or report.
     */
    public static SecurityCheckResult checkBeforeAdRequest(Context context, String source) {
        SecurityCheckResult result = performSecurityCheck(context);
        Log.e(TAG, "[AD_ENV_GATE] source=" + source
                + ", allowed=" + result.isSecure
                + ", is_check=" + CheckNumConfigManager.getIsCheck(context)
                + ", is_vpn=" + CheckNumConfigManager.getIsVpn(context)
                + ", reason=" + result.failedReason);
        return result;
    }

    /**
     * Runs all eleven probes in a fixed order with no early exit, so the report always lists every
     * item and each probe's own diagnostic log can fire even when an earlier probe already failed.
     */
    public static SecurityCheckResult performSecurityCheck(Context context) {
        // Only the value 1 enables the developer-mode, USB-debug and accessibility probes; any
        // other value makes them report normal without being called.
        int isCheck = CheckNumConfigManager.getIsCheck(context);
        // Only the value 1 enables the VPN probe; otherwise the default VpnCheckResult with hasVpn
        // false is used.
        int isVpn = CheckNumConfigManager.getIsVpn(context);
        StringBuilder report = new StringBuilder();
        report.append("=== 设备安全检测详细报告 ===\n\n");

        boolean hasRisk = false;
        String failedReason = "";

        boolean emulator = checkEmulator(context);
        report.append("1. 模拟器环境检测: ").append(emulator ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1005)\n");
        if (emulator) hasRisk = true;

        boolean root = checkRoot();
        report.append("2. Root环境检测: ").append(root ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1006)\n");
        if (root) hasRisk = true;

        boolean xposed = checkXposed(context);
        report.append("3. Xposed框架检测: ").append(xposed ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1008)\n");
        if (xposed) hasRisk = true;

        // The && short-circuits, so checkDeveloperMode is never called while isCheck is not 1.
        boolean developer = isCheck == 1 && checkDeveloperMode(context);
        report.append("4. 开发者模式检测: ").append(developer ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1002)\n");
        if (developer) hasRisk = true;

        boolean usbDebug = isCheck == 1 && checkUsbDebugging(context);
        report.append("5. USB调试检测: ").append(usbDebug ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1003)\n");
        if (usbDebug) hasRisk = true;

        boolean clone = checkAppClone(context);
        report.append("6. 应用分身检测: ").append(clone ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1010)\n");
        if (clone) hasRisk = true;

        boolean cloudPhone = checkCloudPhone(context);
        report.append("7. 云手机环境检测: ").append(cloudPhone ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1012)\n");
        if (cloudPhone) hasRisk = true;

        boolean nonStandardHardware = checkNonStandardHardware(context);
        report.append("8. 非标准硬件检测: ").append(nonStandardHardware ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1011)\n");
        if (nonStandardHardware) hasRisk = true;

        boolean modification = checkModificationSoftware(context);
        report.append("9. 设备修改软件检测: ").append(modification ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1013)\n");
        if (modification) hasRisk = true;

        boolean vpn = false;
        // A fresh default result keeps vpnCheckResult non-null for the summary below even when the
        // VPN probe is switched off.
        VpnCheckResult vpnCheckResult = new VpnCheckResult();
        if (isVpn == 1) {
            vpnCheckResult = checkVpnConnectionDetail(context);
            vpn = vpnCheckResult.hasVpn;
        }
        report.append("10. VPN连接检测: ").append(vpn ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1017)\n");
        // Only a VPN hit triggers the VPN diagnostic report; the reason set here is replaced in
        // the summary step.
        if (vpn) {
            failedReason = "检测到VPN已打开";
            hasRisk = true;
            reportVpnCheckResult(context, vpnCheckResult);
        }

        // Runs last, so its accessibility report is logged after any VPN report from the same
        // call.
        boolean accessibility = isCheck == 1 && checkAccessibilityService(context);
        report.append("11. 无障碍服务检测: ").append(accessibility ? "❌ 已启用" : "✅ 正常").append("\n(JCKJ_1001)\n");
        if (accessibility) hasRisk = true;

        report.append("\n=== 检测总结 ===\n");
        // The summary reason is chosen by priority: VPN first, then developer mode, else a generic
        // text; for example with root and developer mode both hit, the reason names only developer
        // mode.
        if (hasRisk) {
            if (vpn) {
                // Appends the first VPN reason when there is one, e.g. a hit from the system
                // network flag yields the base text followed by ": " and that flag's reason.
                failedReason = TextUtils.isEmpty(vpnCheckResult.reason) ? "检测到VPN已打开" : "检测到VPN已打开: " + vpnCheckResult.reason;
                report.append("❌ 检测到以下风控项目: VPN连接\n");
            } else if (developer) {
                failedReason = "检测到以下风控项目: 开发者模式";
                report.append("❌ 检测到以下风控项目: 开发者模式\n");
            } else {
                failedReason = "检测到多个安全风险项目";
                report.append("❌ 检测到多个安全风险项目\n");
            }
        } else {
            report.append("✅ 所有检测项目均正常\n");
        }

        // isSecure is true only when no probe set hasRisk.
        return new SecurityCheckResult(!hasRisk, failedReason, report.toString());
    }

    /**
     * Joins ten lowercased Build fields with newlines and looks for any emulator keyword as a
     * substring, then checks four emulator device files; returns at the first hit.
     */
    private static boolean checkEmulator(Context context) {
        try {
            StringBuilder buildInfo = new StringBuilder();
            // Only TAGS is null-guarded; a null in any other field throws into the outer catch,
            // which makes the probe return false.
            buildInfo.append(Build.BRAND.toLowerCase()).append("\n");
            buildInfo.append(Build.DEVICE.toLowerCase()).append("\n");
            buildInfo.append(Build.MODEL.toLowerCase()).append("\n");
            buildInfo.append(Build.PRODUCT.toLowerCase()).append("\n");
            buildInfo.append(Build.HARDWARE.toLowerCase()).append("\n");
            buildInfo.append(Build.MANUFACTURER.toLowerCase()).append("\n");
            buildInfo.append(Build.FINGERPRINT.toLowerCase()).append("\n");
            buildInfo.append(Build.BOARD.toLowerCase()).append("\n");
            buildInfo.append(Build.HOST.toLowerCase()).append("\n");
            buildInfo.append(Build.TAGS != null ? Build.TAGS.toLowerCase() : "");

            String info = buildInfo.toString();
            // Keywords are tried in array order and the first one found is the one named in the
            // report, even if later keywords also match.
            for (String keyword : EMULATOR_BUILD_KEYWORDS) {
                if (info.contains(keyword)) {
                    reportEnvironmentCheckResult(context, "emulator", "模拟器Build特征: " + keyword, buildDeviceInfo());
                    return true;
                }
            }

            // Reached only when no build keyword matched; any one of these four paths existing
            // counts.
            if (new File("/dev/qemu_pipe").exists()
                    || new File("/dev/qemu_trace").exists()
                    || new File("/system/lib/libc_malloc_debug_qemu.so").exists()
                    || new File("/sys/qemu_trace").exists()) {
                reportEnvironmentCheckResult(context, "emulator", "模拟器系统文件命中", buildDeviceInfo());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Three stages in order, each returning at its first hit: known su paths on disk, the first
     * output line of `which su`, and "test-keys" in Build.TAGS.
     */
    private static boolean checkRoot() {
        try {
            for (String path : ROOT_FILE_PATHS) {
                if (new File(path).exists()) {
                    // The environment reporter never reads its context argument, so null is
                    // accepted here.
                    reportEnvironmentCheckResult(null, "root", "Root文件命中: " + path, buildDeviceInfo());
                    return true;
                }
            }

            BufferedReader in = null;
            Process process = null;
            try {
                // The array form runs `which` directly without a shell; if the command cannot run,
                // the inner catch swallows it and the tags check still runs.
                process = Runtime.getRuntime().exec(new String[]{"which", "su"});
                in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Only the first output line is read; null or empty means `which` printed nothing
                // and the stage passes.
                String path = in.readLine();
                if (!TextUtils.isEmpty(path)) {
                    reportEnvironmentCheckResult(null, "root", "which su命中: " + path, buildDeviceInfo());
                    return true;
                }
            } catch (Exception e) {
            } finally {
                // The finally block runs on the early return as well, closing the reader and
                // destroying the process on every path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }

            // Substring test, so any tags value containing "test-keys" counts as rooted.
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                reportEnvironmentCheckResult(null, "root", "Build tags包含test-keys", buildDeviceInfo());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Xposed / LSPosed / EdXposed / Riru 等 Hook 框架检测：包名、文件、调用栈三种方式。
     */
    private static boolean checkXposed(Context context) {
        // Three stages in order: installed hook-framework packages, hook-framework files, and hook
        // classes on the current call stack; the first hit reports and returns true, and any
        // unexpected exception makes the probe return false.
        try {
            // 1) 经典包名检测（老版 Xposed / EdXposed / LSPosed 等）
            PackageManager pm = context.getPackageManager();
            for (String packageName : XPOSED_PACKAGES) {
                try {
                    // getPackageInfo throws NameNotFoundException for an absent package, so the
                    // report and return are reached only when the package is installed; the
                    // per-package catch keeps the loop going.
                    pm.getPackageInfo(packageName, 0);
                    reportEnvironmentCheckResult(context, "xposed", "Xposed/Hook包名命中: " + packageName, buildDeviceInfo());
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            // 2) 经典文件检测
            for (String path : XPOSED_FILE_PATHS) {
                if (new File(path).exists()) {
                    reportEnvironmentCheckResult(context, "xposed", "Xposed/Hook文件命中: " + path, buildDeviceInfo());
                    return true;
                }
            }

            // 3) 堆栈检测：Hook 框架的类出现在当前调用栈里
            try {
                // Throwing and catching a local exception captures the current thread's call
                // stack, so frames from hook classes that sit between the caller and this method
                // become visible.
                throw new Exception("stack probe");
            } catch (Exception e) {
                StackTraceElement[] stack = e.getStackTrace();
                // Any frame whose class name contains "xposed" in any letter case matches, besides
                // the two explicit package prefixes.
                for (StackTraceElement frame : stack) {
                    String cls = frame.getClassName();
                    if (TextUtils.isEmpty(cls)) continue;
                    if (cls.contains("de.robv.android.xposed")
                            || cls.contains("com.saurik.substrate")
                            || cls.toLowerCase().contains("xposed")) {
                        reportEnvironmentCheckResult(context, "xposed", "调用栈命中Hook框架: " + cls, buildDeviceInfo());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Setting absent reads as 0; only an exact 1 counts as enabled, and a failing lookup also
     * returns false.
     */
    private static boolean checkDeveloperMode(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same rule as developer mode: only an exact 1 means ADB is on, and failures read as off.
     */
    private static boolean checkUsbDebugging(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exact clone package lookups first, then a keyword scan over non-system apps; the first hit
     * in either stage reports and returns true.
     */
    private static boolean checkAppClone(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (String packageName : CLONE_PACKAGES) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    reportEnvironmentCheckResult(context, "clone", "分身/虚拟空间包名命中: " + packageName, buildDeviceInfo());
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            // An empty string means no non-system app matched any clone keyword.
            String cloneKeywordApp = findInstalledAppByKeywords(context, CLONE_KEYWORDS);
            if (!TextUtils.isEmpty(cloneKeywordApp)) {
                reportEnvironmentCheckResult(context, "clone", "分身/虚拟空间关键词命中: " + cloneKeywordApp, buildDeviceInfo());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Three stages, each returning at its first hit: keywords in the lowercased device info, exact
     * cloud-phone packages, and cloud-phone keywords in non-system app names and labels.
     */
    private static boolean checkCloudPhone(Context context) {
        try {
            // buildDeviceInfo writes a null Build field as the text "null", which contains none of
            // the cloud keywords.
            String buildInfo = buildDeviceInfo().toLowerCase();
            for (String keyword : CLOUD_PHONE_BUILD_KEYWORDS) {
                if (buildInfo.contains(keyword)) {
                    reportEnvironmentCheckResult(context, "cloud", "云机Build特征: " + keyword, buildDeviceInfo());
                    return true;
                }
            }

            PackageManager pm = context.getPackageManager();
            for (String packageName : CLOUD_PHONE_PACKAGES) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    reportEnvironmentCheckResult(context, "cloud", "云机包名命中: " + packageName, buildDeviceInfo());
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            String cloudKeywordApp = findInstalledAppByKeywords(context, CLOUD_PHONE_KEYWORDS);
            if (!TextUtils.isEmpty(cloudKeywordApp)) {
                reportEnvironmentCheckResult(context, "cloud", "云机关键词命中: " + cloudKeywordApp, buildDeviceInfo());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean checkNonStandardHardware(Context context) {
        try {
            // safeLower turns a null field into an empty string, so null fields simply never
            // match.
            String hardware = safeLower(Build.HARDWARE);
            String board = safeLower(Build.BOARD);
            String product = safeLower(Build.PRODUCT);
            String device = safeLower(Build.DEVICE);

            // Matched as substrings of four fields, e.g. a product of "sdk_gphone_x86" hits "x86"
            // before the capability scoring ever runs.
            String[] hardwareKeywords = {
                    "goldfish", "ranchu", "vbox", "ttvm", "qemu", "x86",
                    "android_x86", "virtual", "redroid", "waydroid",
                    "boardfarm", "mainboard", "motherboard", "rack", "farm"
            };
            for (String keyword : hardwareKeywords) {
                if (hardware.contains(keyword) || board.contains(keyword)
                        || product.contains(keyword) || device.contains(keyword)) {
                    reportEnvironmentCheckResult(context, "hardware", "non-standard hardware build sign: " + keyword, buildDeviceInfo());
                    return true;
                }
            }

            // Runs only when no hardware keyword matched; the scoring result decides the second
            // stage.
            PhysicalPhoneCheckResult physicalPhoneCheckResult = checkPhysicalPhoneIntegrity(context);
            if (physicalPhoneCheckResult.abnormal) {
                // The report puts the per-capability lines in front of the device info so both
                // appear in one message.
                reportEnvironmentCheckResult(
                        context,
                        "hardware",
                        "physical phone capability abnormal, score=" + physicalPhoneCheckResult.score,
                        physicalPhoneCheckResult.detail + buildDeviceInfo()
                );
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Scores missing phone capabilities: touchscreen 3, telephony 2, battery 2, camera, bluetooth
     * and location 1 each, plus 1 per missing sensor, for a maximum of 14. A null context or any
     * exception leaves abnormal false, so those cases read as normal.
     */
    private static PhysicalPhoneCheckResult checkPhysicalPhoneIntegrity(Context context) {
        PhysicalPhoneCheckResult result = new PhysicalPhoneCheckResult();
        StringBuilder detail = new StringBuilder();
        int score = 0;

        if (context == null) {
            result.detail = "context=null";
            return result;
        }

        try {
            PackageManager pm = context.getPackageManager();
            boolean hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)
                    || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            boolean hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            boolean hasLocation = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)
                    || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                    || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
            boolean batteryPresent = hasBatteryPresent(context);

            // A null SensorManager makes hasSensor return false for every type, which by itself
            // adds 4 to the score.
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            boolean hasAccelerometer = hasSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);
            boolean hasGyroscope = hasSensor(sensorManager, Sensor.TYPE_GYROSCOPE);
            boolean hasLight = hasSensor(sensorManager, Sensor.TYPE_LIGHT);
            boolean hasProximity = hasSensor(sensorManager, Sensor.TYPE_PROXIMITY);

            // 缺失的传感器数量
            int missingSensors = 0;
            if (!hasAccelerometer) missingSensors += 1;
            if (!hasGyroscope) missingSensors += 1;
            if (!hasLight) missingSensors += 1;
            if (!hasProximity) missingSensors += 1;

            if (!hasTouchscreen) score += 3;
            if (!hasTelephony) score += 2;
            if (!hasCamera) score += 1;
            if (!hasBluetooth) score += 1;
            if (!hasLocation) score += 1;
            score += missingSensors;
            if (!batteryPresent) score += 2;

            detail.append("physical_phone_score=").append(score).append('\n')
                    .append("touchscreen=").append(hasTouchscreen).append('\n')
                    .append("telephony=").append(hasTelephony).append('\n')
                    .append("camera=").append(hasCamera).append('\n')
                    .append("bluetooth=").append(hasBluetooth).append('\n')
                    .append("location=").append(hasLocation).append('\n')
                    .append("battery_present=").append(batteryPresent).append('\n')
                    .append("accelerometer=").append(hasAccelerometer).append('\n')
                    .append("gyroscope=").append(hasGyroscope).append('\n')
                    .append("light=").append(hasLight).append('\n')
                    .append("proximity=").append(hasProximity).append('\n');

            result.score = score;
            result.detail = detail.toString();
            // Four independent triggers. Example: a device with no telephony (2) and no gyroscope,
            // light or proximity sensor (3) scores 5 and is abnormal; missing only the touchscreen
            // scores 3 yet is abnormal by its own rule; missing only telephony scores 2 and
            // passes.
            result.abnormal = score >= 5 || !hasTouchscreen || (!hasTelephony && missingSensors >= 3)
                    || (!batteryPresent && !hasCamera);
            return result;
        } catch (Exception e) {
            result.detail = "physical phone check error: " + e.getMessage();
            return result;
        }
    }

    /**
     * Returns false for a null manager or a failing lookup, so either case counts the sensor as
     * missing.
     */
    private static boolean hasSensor(SensorManager sensorManager, int type) {
        try {
            return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * registerReceiver with a null receiver returns the last sticky battery broadcast without
     * registering anything. A null intent counts as no battery, a missing "present" extra counts
     * as present, and an exception also counts as present.
     */
    private static boolean hasBatteryPresent(Context context) {
        try {
            Intent batteryIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return false;
            }
            return batteryIntent.getBooleanExtra("present", true);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Exact root and patching-tool packages first, then a keyword scan over non-system apps; the
     * first hit reports and returns true.
     */
    private static boolean checkModificationSoftware(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (String packageName : MODIFICATION_PACKAGES) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    reportEnvironmentCheckResult(context, "modify", "改机/Root工具包名命中: " + packageName, buildDeviceInfo());
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            String modifyKeywordApp = findInstalledAppByKeywords(context, MODIFICATION_KEYWORDS);
            if (!TextUtils.isEmpty(modifyKeywordApp)) {
                reportEnvironmentCheckResult(context, "modify", "改机/Root工具关键词命中: " + modifyKeywordApp, buildDeviceInfo());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns "package, label=..., keyword=..." for the first non-system app, in the order the
     * package manager lists them, whose lowercased package name or label contains any keyword;
     * returns an empty string on null or empty input, no match, or any failure.
     */
    private static String findInstalledAppByKeywords(Context context, String[] keywords) {
        if (context == null || keywords == null || keywords.length == 0) {
            return "";
        }

        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            if (apps == null) return "";

            for (ApplicationInfo app : apps) {
                if (app == null || TextUtils.isEmpty(app.packageName)) continue;
                // Apps flagged FLAG_SYSTEM are skipped, so only apps outside the system image are
                // scanned.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;

                String label = "";
                try {
                    CharSequence cs = pm.getApplicationLabel(app);
                    label = cs != null ? cs.toString() : "";
                } catch (Exception ignored) {
                }

                // Joining with a newline keeps a keyword from matching across the boundary between
                // package name and label.
                String nameText = safeLower(app.packageName) + "\n" + safeLower(label);
                for (String keyword : keywords) {
                    if (TextUtils.isEmpty(keyword)) continue;
                    // Keywords are lowercased at comparison time, so mixed-case entries in the
                    // lists still match.
                    if (nameText.contains(safeLower(keyword))) {
                        return app.packageName + ", label=" + label + ", keyword=" + keyword;
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Raw, non-lowercased Build values as key=value lines, used both as report detail and as the
     * text for the cloud-phone keyword scan; a null field is written as "null".
     */
    private static String buildDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("brand=").append(Build.BRAND)
                .append("\nmanufacturer=").append(Build.MANUFACTURER)
                .append("\nmodel=").append(Build.MODEL)
                .append("\ndevice=").append(Build.DEVICE)
                .append("\nproduct=").append(Build.PRODUCT)
                .append("\nhardware=").append(Build.HARDWARE)
                .append("\nboard=").append(Build.BOARD)
                .append("\nfingerprint=").append(Build.FINGERPRINT)
                .append("\nhost=").append(Build.HOST)
                .append("\ntags=").append(Build.TAGS)
                .append("\nsdk=").append(Build.VERSION.SDK_INT);
        return builder.toString();
    }

    /**
     * Drops null or empty messages; every other message becomes one error-level log entry.
     */
    private static void reportDiagnostic(String message) {
        // 仅输出到本机 logcat，不发送网络请求。
        if (!TextUtils.isEmpty(message)) {
            Log.e(TAG, message);
        }
    }

    /**
     * Suppresses a report whose category, reason and detail equal the last logged one and which
     * arrives within 300,000 ms of it. Only one slot is kept: reports at 0 and 2 minutes with the
     * same key log once; a third at 6 minutes logs again; alternating two different reports logs
     * every one.
     */
    private static void reportEnvironmentCheckResult(Context context, String category, String reason, String detail) {
        long now = System.currentTimeMillis();
        // 去重键不含时间戳，否则间隔限制永远不会生效
        String dedupeKey = safeLower(category) + "\n" + reason + "\n" + detail;
        String content = "environment_debug=1\ncategory=" + safeLower(category) + "\ntime=" + now + "\nreason=" + reason + "\n" + detail;
        if (dedupeKey.equals(lastEnvironmentReportDetail) && now - lastEnvironmentReportTime < VPN_REPORT_INTERVAL_MS) {
            return;
        }
        lastEnvironmentReportDetail = dedupeKey;
        lastEnvironmentReportTime = now;
        reportDiagnostic(content);
    }

    /**
     * hasVpn turns true on any hit, reason keeps only the first hit's text, and detail collects
     * lines from all four VPN checks.
     */
    private static class VpnCheckResult {
        boolean hasVpn = false;
        String reason = "";
        String detail = "";
    }

    /**
     * Defaults mean "not abnormal", which is what the scoring method returns on null context or
     * error.
     */
    private static class PhysicalPhoneCheckResult {
        boolean abnormal = false;
        int score = 0;
        String detail = "";
    }

    /**
     * Boolean-only wrapper around the detailed VPN check.
     */
    private static boolean checkVpnConnection(Context context) {
        return checkVpnConnectionDetail(context).hasVpn;
    }

    /**
     * Runs four checks in a fixed order: system network transport, installed VPN apps, network
     * interfaces, and /proc/net/dev. Each catches its own exceptions, so all four normally run,
     * and the reason comes from the first to mark; an installed VPN app alone sets hasVpn even
     * with no tunnel active.
     */
    private static VpnCheckResult checkVpnConnectionDetail(Context context) {
        VpnCheckResult result = new VpnCheckResult();
        StringBuilder detail = new StringBuilder();

        try {
            appendConnectivityVpnDetail(context, result, detail);
            appendInstalledVpnAppDetail(context, result, detail);
            appendNetworkInterfaceVpnDetail(result, detail);
            appendProcNetDevVpnDetail(result, detail);
        } catch (Exception e) {
            detail.append("VPN检测异常: ").append(e.getMessage()).append('\n');
            Log.e(TAG, "VPN检测异常: " + e.getMessage());
        }

        result.detail = detail.toString();
        return result;
    }

    /**
     * Exact VPN package names first, then a keyword scan over non-system apps; it returns after
     * its first hit, so at most one installed app is recorded.
     */
    private static void appendInstalledVpnAppDetail(Context context, VpnCheckResult result, StringBuilder detail) {
        try {
            PackageManager pm = context.getPackageManager();
            for (String packageName : COMMON_VPN_PACKAGES) {
                try {
                    pm.getPackageInfo(packageName, 0);
                    detail.append("installed_vpn_package=").append(packageName).append('\n');
                    markVpn(result, "发现常见VPN软件: " + packageName);
                    return;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            if (apps == null) return;
            for (ApplicationInfo app : apps) {
                if (app == null || TextUtils.isEmpty(app.packageName)) continue;
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                String packageName = safeLower(app.packageName);
                String label = "";
                try {
                    CharSequence cs = pm.getApplicationLabel(app);
                    label = cs != null ? cs.toString() : "";
                } catch (Exception ignored) {
                }
                // Both parts are lowercased, so a label such as "Fast VPN" becomes "fast vpn" and
                // matches the keyword "vpn".
                String nameText = packageName + "\n" + safeLower(label);
                if (containsVpnPackageKeyword(nameText)) {
                    detail.append("installed_vpn_package_keyword=").append(app.packageName)
                            .append(", label=").append(label).append('\n');
                    markVpn(result, "发现疑似VPN软件: " + app.packageName);
                    return;
                }
            }
        } catch (Exception e) {
            detail.append("InstalledVpnApp检测异常: ").append(e.getMessage()).append('\n');
        }
    }

    /**
     * The legacy NetworkInfo is written to the detail text only; the decision rests solely on
     * whether the active network's capabilities carry TRANSPORT_VPN.
     */
    private static void appendConnectivityVpnDetail(Context context, VpnCheckResult result, StringBuilder detail) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                detail.append("ConnectivityManager=null\n");
                return;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                detail.append("activeNetworkInfo=").append(networkInfo.getTypeName()).append('/')
                        .append(networkInfo.getSubtypeName()).append(", connected=").append(networkInfo.isConnected()).append('\n');
            } else {
                detail.append("activeNetworkInfo=null\n");
            }

            Network network = connectivityManager.getActiveNetwork();
            // No active network, or no capabilities for it, leaves hasTransportVpn false.
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            boolean hasTransportVpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            detail.append("activeNetworkHasTransportVpn=").append(hasTransportVpn).append('\n');
            if (hasTransportVpn) {
                markVpn(result, "系统当前网络标记为VPN");
            }
        } catch (Exception e) {
            detail.append("Connectivity检测异常: ").append(e.getMessage()).append('\n');
        }
    }

    /**
     * Writes a detail line for every interface whose name looks like a VPN, starts with rmnet_tun,
     * or reports itself virtual, but marks a VPN only for an interface that is up, not loopback
     * and has a VPN-style name or display name.
     */
    private static void appendNetworkInterfaceVpnDetail(VpnCheckResult result, StringBuilder detail) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                detail.append("networkInterfaces=null\n");
                return;
            }

            List<NetworkInterface> interfaceList = Collections.list(interfaces);
            for (NetworkInterface networkInterface : interfaceList) {
                if (networkInterface == null) continue;
                String name = safeLower(networkInterface.getName());
                String displayName = safeLower(networkInterface.getDisplayName());
                boolean reportHit = isVpnInterfaceName(name) || isVpnInterfaceName(displayName);
                boolean reportOnlyCandidate = isReportOnlyTunnelInterface(name) || isReportOnlyTunnelInterface(displayName);
                boolean up = false;
                boolean loopback = false;
                boolean virtual = false;
                // The nested try keeps up and loopback when only isVirtual fails; if isUp throws,
                // all three stay false, so that interface cannot mark a VPN.
                try {
                    up = networkInterface.isUp();
                    loopback = networkInterface.isLoopback();
                    try {
                        virtual = networkInterface.isVirtual();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }

                if (reportHit || reportOnlyCandidate || virtual) {
                    detail.append("networkInterface=").append(networkInterface.getName())
                            .append(", display=").append(networkInterface.getDisplayName())
                            .append(", up=").append(up)
                            .append(", loopback=").append(loopback)
                            .append(", virtual=").append(virtual)
                            .append(", addresses=").append(getInterfaceAddresses(networkInterface))
                            .append('\n');
                }

                if (up && !loopback && reportHit) {
                    markVpn(result, "发现VPN网卡: " + networkInterface.getName());
                }
            }
        } catch (Exception e) {
            detail.append("NetworkInterface检测异常: ").append(e.getMessage()).append('\n');
        }
    }

    /**
     * Reads /proc/net/dev, where each interface line starts with "name:" followed by counters.
     * Candidate lines go to the detail text; only a line whose name passes isVpnInterfaceName
     * marks a VPN, and an interface listed there counts whether or not it is up.
     */
    private static void appendProcNetDevVpnDetail(VpnCheckResult result, StringBuilder detail) {
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // The single-string command is split on whitespace and run directly, without a shell.
            process = Runtime.getRuntime().exec("cat /proc/net/dev");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String lowerLine = line.toLowerCase();
                if (isVpnInterfaceLine(lowerLine) || isReportOnlyTunnelInterfaceLine(lowerLine)) {
                    detail.append("proc_net_dev_hit=").append(line.trim()).append('\n');
                    // The name is the text before the first colon, or the whole line when there is
                    // none, then trimmed; "  tun0: 100 2" gives "tun0".
                    String interfaceName = line.contains(":") ? line.substring(0, line.indexOf(':')) : line;
                    interfaceName = interfaceName.trim();
                    if (isVpnInterfaceName(safeLower(interfaceName))) {
                        markVpn(result, "网络流量表发现VPN网卡: " + interfaceName);
                    } else {
                        detail.append("proc_net_dev_report_only=").append(interfaceName).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            detail.append("proc/net/dev检测异常: ").append(e.getMessage()).append('\n');
        } finally {
            // The finally block releases the reader and the process whether reading ends normally
            // or with an exception.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * True when the extracted name passes the name rule, or when the whole lowercased line
     * contains one of several tunnel tokens anywhere. A line can therefore be a candidate while
     * its name is not, and such a line is only recorded as report-only.
     */
    private static boolean isVpnInterfaceLine(String lowerLine) {
        String name = extractInterfaceName(lowerLine);
        return isVpnInterfaceName(name)
                || lowerLine.contains("tap")
                || lowerLine.contains("ppp")
                || lowerLine.contains("ipsec")
                || lowerLine.contains("wg")
                || lowerLine.contains("wireguard")
                || lowerLine.contains("vpn")
                || lowerLine.contains("utun");
    }

    /**
     * Prefix rule for tun, tap, ppp, ipsec, wg and utun, plus "wireguard" or "vpn" anywhere in the
     * name. For example "tun0" and "wg0" match, while "wlan0" and "rmnet_tun0" do not, since the
     * latter starts with rmnet.
     */
    private static boolean isVpnInterfaceName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        return name.startsWith("tun")
                || name.startsWith("tap")
                || name.startsWith("ppp")
                || name.startsWith("ipsec")
                || name.startsWith("wg")
                || name.contains("wireguard")
                || name.contains("vpn")
                || name.startsWith("utun");
    }

    /**
     * Applies the rmnet_tun prefix test to the name extracted from a raw /proc/net/dev line.
     */
    private static boolean isReportOnlyTunnelInterfaceLine(String lowerLine) {
        return isReportOnlyTunnelInterface(extractInterfaceName(lowerLine));
    }

    /**
     * Names starting with "rmnet_tun" are written to the detail text but never mark a VPN.
     */
    private static boolean isReportOnlyTunnelInterface(String name) {
        if (TextUtils.isEmpty(name)) return false;
        return name.startsWith("rmnet_tun");
    }

    /**
     * Trims and lowercases, then returns the text before the first colon when that colon is not
     * the first character; with no colon, or a leading one, the whole trimmed text is returned.
     */
    private static String extractInterfaceName(String line) {
        if (TextUtils.isEmpty(line)) return "";
        String text = line.trim().toLowerCase();
        int colonIndex = text.indexOf(':');
        if (colonIndex > 0) return text.substring(0, colonIndex).trim();
        return text;
    }

    /**
     * The keywords are already lowercase and callers pass lowercased text, so matching is
     * effectively case-insensitive; "vpn" matches any package name or label containing it.
     */
    private static boolean containsVpnPackageKeyword(String nameText) {
        if (TextUtils.isEmpty(nameText)) return false;
        for (String keyword : COMMON_VPN_PACKAGE_KEYWORDS) {
            if (nameText.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Comma-joined non-loopback addresses, used only in detail text; on an exception, whatever was
     * collected so far is returned.
     */
    private static String getInterfaceAddresses(NetworkInterface networkInterface) {
        StringBuilder addresses = new StringBuilder();
        try {
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses != null && inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress == null || inetAddress.isLoopbackAddress()) continue;
                if (addresses.length() > 0) addresses.append(',');
                addresses.append(inetAddress.getHostAddress());
            }
        } catch (Exception ignored) {
        }
        return addresses.toString();
    }

    /**
     * Null result or empty reason changes nothing; otherwise hasVpn is set and reason is filled
     * only if still empty, so the first caller's reason is kept.
     */
    private static void markVpn(VpnCheckResult result, String reason) {
        if (result == null || TextUtils.isEmpty(reason)) {
            return;
        }
        result.hasVpn = true;
        if (TextUtils.isEmpty(result.reason)) {
            result.reason = reason;
        }
    }

    private static String safeLower(String text) {
        return text == null ? "" : text.toLowerCase();
    }

    /**
     * Skips null context, null result or no VPN. The dedupe text is reason plus detail with no
     * timestamp, so an unchanged VPN state within 300,000 ms of the last logged report is dropped.
     */
    private static void reportVpnCheckResult(Context context, VpnCheckResult result) {
        if (context == null || result == null || !result.hasVpn) {
            return;
        }
        long now = System.currentTimeMillis();
        String detailReport = result.reason + "\n" + result.detail;
        if (detailReport.equals(lastVpnReportDetail) && now - lastVpnReportTime < VPN_REPORT_INTERVAL_MS) {
            return;
        }
        lastVpnReportDetail = detailReport;
        lastVpnReportTime = now;
        reportDiagnostic("vpn_check_debug=1\ntime=" + now + "\nreason=" + result.reason + "\n" + detailReport);
    }

    /**
     * Returns false when ACCESSIBILITY_ENABLED is missing or not 1, or when no services are
     * listed. Otherwise walks the enabled services, skipping allowed system assistants and trusted
     * input methods; at the first entry that is neither, it reports and returns true, so later
     * entries are not examined.
     */
    private static boolean checkAccessibilityService(Context context) {
        try {
            int accessibilityEnabled = 0;
            try {
                // A missing setting throws SettingNotFoundException; it is swallowed and the value
                // stays 0, meaning disabled.
                accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
            }

            if (accessibilityEnabled == 1) {
                String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (TextUtils.isEmpty(enabledServices)) {
                    return false;
                }

                PackageManager pm = context.getPackageManager();
                Set<String> enabledInputMethodPackages = getEnabledInputMethodPackages(context);
                // The setting holds colon-separated "package/class" entries, e.g.
                // "com.a/.Svc:com.b/com.b.Svc" yields entries for packages com.a and com.b.
                String[] serviceArray = enabledServices.split(":");
                for (String serviceName : serviceArray) {
                    if (TextUtils.isEmpty(serviceName)) {
                        continue;
                    }

                    int slashIndex = serviceName.indexOf('/');
                    // Only a slash after the first character splits off the package; without one
                    // the whole entry is treated as the package name.
                    String packageName = slashIndex > 0 ? serviceName.substring(0, slashIndex) : serviceName;
                    if (TextUtils.isEmpty(packageName)) {
                        continue;
                    }

                    // 获取应用信息用于标签判断
                    String appLabel = "";
                    // Stays null when the lookup fails, and a null appInfo makes the input-method
                    // rule reject the entry.
                    ApplicationInfo appInfo = null;
                    try {
                        appInfo = pm.getApplicationInfo(packageName, 0);
                        CharSequence label = pm.getApplicationLabel(appInfo);
                        appLabel = label != null ? label.toString() : "";
                    } catch (Exception e) {
                    }

                    // 1) 系统辅助功能助手整包（TalkBack 等）：放行
                    if (isTrustedSystemAccessibilityService(pm, packageName)) {
                        continue;
                    }

                    // 2) 已启用的系统输入法自身注册的无障碍服务：放行
                    if (isTrustedOfficialInputMethodAccessibilityService(packageName, appInfo, appLabel, enabledInputMethodPackages)) {
                        continue;
                    }

                    // 3) 命中黑名单（包名或关键词），直接拦截
                    boolean hitBlock = isBlockedAccessibilityService(packageName, serviceName, appLabel);
                    if (hitBlock) {
                        reportAccessibilityCheckResult(context, enabledServices, "命中无障碍黑名单: " + packageName,
                                "service=" + serviceName + "\napp_label=" + appLabel);
                    } else {
                        // 4) 不在放行名单的第三方服务：上报并拦截
                        reportAccessibilityCheckResult(context, enabledServices, "发现第三方无障碍服务: " + packageName,
                                "service=" + serviceName + "\napp_label=" + appLabel);
                        return true;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 获取当前已启用的输入法对应的包名集合（用于白名单判定）。
     */
    private static Set<String> getEnabledInputMethodPackages(Context context) {
        // Lowercased package names of the enabled input methods; a null context, a missing manager
        // or any failure yields an empty set, so the input-method rule then never passes.
        Set<String> packages = new HashSet<>();
        if (context == null) return packages;
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
                if (enabled != null) {
                    for (InputMethodInfo imi : enabled) {
                        if (imi != null && !TextUtils.isEmpty(imi.getPackageName())) {
                            packages.add(safeLower(imi.getPackageName()));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return packages;
    }

    /**
     * Passes only when the package equals an allowlisted name, ignoring case, and is installed as
     * a system or updated system app; an app installed outside the system image under an
     * allowlisted name fails the flag test.
     */
    private static boolean isTrustedSystemAccessibilityService(PackageManager pm, String packageName) {
        if (pm == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (!matchesExactPackage(packageName, ACCESSIBILITY_ALLOW_PACKAGES)) {
            return false;
        }

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return isSystemOrUpdatedSystemApp(appInfo);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 服务所属包是当前已启用的输入法、且为系统/更新系统应用，并命中输入法包名白名单或标签关键词时，
     * 视为受信任的输入法无障碍服务。
     */
    private static boolean isTrustedOfficialInputMethodAccessibilityService(
            String packageName,
            ApplicationInfo appInfo,
            String appLabel,
            Set<String> enabledInputMethodPackages
    ) {
        // Checks in order: non-empty owner, owner among the enabled input methods, system or
        // updated system app, then the exact input-method allowlist, then the label keywords. Any
        // failed step returns false.
        String serviceOwner = safeLower(packageName);
        if (TextUtils.isEmpty(serviceOwner) || enabledInputMethodPackages == null) {
            return false;
        }
        if (!enabledInputMethodPackages.contains(serviceOwner)) {
            // 不是当前已启用的输入法服务，不适用本规则
            return false;
        }

        if (!isSystemOrUpdatedSystemApp(appInfo)) {
            return false;
        }

        // 优先走精确包名白名单
        if (matchesExactPackage(serviceOwner, ACCESSIBILITY_ALLOW_IME_PACKAGES)) {
            return true;
        }

        // 兜底走包名/标签关键词，覆盖 OEM 版输入法
        String combined = serviceOwner + "\n" + safeLower(appLabel);
        for (String keyword : ACCESSIBILITY_ALLOW_IME_LABEL_KEYWORDS) {
            if (!TextUtils.isEmpty(keyword) && combined.contains(safeLower(keyword))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive exact equality against each candidate; an empty name or a null array
     * returns false.
     */
    private static boolean matchesExactPackage(String packageName, String[] candidates) {
        if (TextUtils.isEmpty(packageName) || candidates == null) {
            return false;
        }
        String target = safeLower(packageName);
        for (String c : candidates) {
            if (target.equals(safeLower(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null info returns false; either the system flag or the updated-system flag is enough.
     */
    private static boolean isSystemOrUpdatedSystemApp(ApplicationInfo appInfo) {
        if (appInfo == null) {
            return false;
        }
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * A package equal to or starting with a block entry is blocked, e.g. "org.autojs.autojs" also
     * covers "org.autojs.autojspro"; otherwise any block keyword found in the joined package,
     * service and label text blocks it.
     */
    private static boolean isBlockedAccessibilityService(String packageName, String serviceName, String appLabel) {
        String targetPkg = safeLower(packageName);
        for (String pkg : ACCESSIBILITY_BLOCK_PACKAGES) {
            String block = safeLower(pkg);
            if (targetPkg.equals(block) || targetPkg.startsWith(block)) {
                return true;
            }
        }

        // Joined with newlines so a keyword cannot span two fields; both sides are lowercased.
        String source = safeLower(packageName) + "\n" + safeLower(serviceName) + "\n" + safeLower(appLabel);
        for (String key : ACCESSIBILITY_BLOCK_KEYWORDS) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (source.contains(safeLower(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs nothing when context is null. The dedupe key is reason, enabled service list and detail
     * without the timestamp, so the same finding is logged at most once per 300,000 ms unless
     * another accessibility report is logged in between.
     */
    private static void reportAccessibilityCheckResult(Context context, String enabledServices, String reason, String detail) {
        if (context == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // 去重键不含时间戳，否则间隔限制永远不会生效
        String dedupeKey = reason + "\n" + enabledServices + "\n" + detail;
        String report = "accessibility_debug=1\n"
                + "time=" + now + "\n"
                + "reason=" + reason + "\n"
                + "enabled_services=" + enabledServices + "\n"
                + detail;

        if (dedupeKey.equals(lastAccessibilityReportDetail) && now - lastAccessibilityReportTime < ACCESSIBILITY_REPORT_INTERVAL_MS) {
            return;
        }
        lastAccessibilityReportDetail = dedupeKey;
        lastAccessibilityReportTime = now;
        reportDiagnostic(report);
    }
}
