/*
 * A callback for login, taking a code and a message.
 */
package com.rallator.sdk.inter;

public interface LoginCallBackListener {
    void callback(int code, String msg);
}
