// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here): answers as
// on a phone without the MSA identifier service. InitSdk returns the "device not supported" code
// and never calls the listener, so the caller falls back to another source.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /** The SDK's return code for "device not supported". */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
