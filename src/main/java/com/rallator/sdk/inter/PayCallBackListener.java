/*
 * A callback for pay, taking a code and a message.
 */
package com.rallator.sdk.inter;

public interface PayCallBackListener {
    void callback(int code, String msg);
}
