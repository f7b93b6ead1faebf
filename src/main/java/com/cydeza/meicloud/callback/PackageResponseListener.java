/*
 * Receives a PackageHeader together with either a string result or raw file bytes.
 */
package com.cydeza.meicloud.callback;

import com.cydeza.communication.entity.PackageHeader;

public interface PackageResponseListener {

    void responseBaseAgreement(PackageHeader packageHeader, String result);

    void receiveFileData(PackageHeader packageHeader, byte[] jsonData);
}
