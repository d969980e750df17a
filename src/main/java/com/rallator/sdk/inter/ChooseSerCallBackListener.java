/*
 * A callback that takes one result code and no message.
 */
package com.rallator.sdk.inter;

public interface ChooseSerCallBackListener {
    void callback(int code);
}
