// Stand-in for the QQ SDK's UiError (served by no registry here).
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;

    /**
     * This stub drops errorDetail; the QQ SDK's UiError keeps it.
     */
    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
