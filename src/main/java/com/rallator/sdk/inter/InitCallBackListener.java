/*
 * A callback for init, taking a code and a message.
 */
package com.rallator.sdk.inter;

public interface InitCallBackListener {
    void callback(int code, String msg);
}
