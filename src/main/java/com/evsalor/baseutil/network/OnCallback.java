/*
 * Declares a success-or-error callback that carries no result data.
 */
package com.evsalor.baseutil.network;

public interface OnCallback {
    void onSuccess();
    void onError();
}
