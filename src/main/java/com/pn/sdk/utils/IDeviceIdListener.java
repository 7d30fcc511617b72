/*
 * A callback that receives one device id string.
 */
package com.pn.sdk.utils;

public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
