/*
 * A callback for the exit flow, taking a code and a message.
 */
package com.rallator.sdk.inter;

public interface ExitCallBackListener {
    void callback(int code, String msg);
}
