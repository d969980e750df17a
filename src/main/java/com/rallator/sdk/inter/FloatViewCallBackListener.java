/*
 * A callback for the floating window, taking a code and a message.
 */
package com.rallator.sdk.inter;

public interface FloatViewCallBackListener {
    void callback(int code, String msg);
}
