// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here): the
// listener InitSdk would call with the device's identifiers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
