// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here): the
// identifiers handed to IIdentifierListener.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
