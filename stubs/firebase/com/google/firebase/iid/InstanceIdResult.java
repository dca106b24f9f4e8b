/*
 * Stand-in for Firebase Instance ID's result, which needs Google's service on the device.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
