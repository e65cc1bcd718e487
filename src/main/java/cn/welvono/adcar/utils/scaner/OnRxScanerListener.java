/*
 * Gets the decoded barcode format and result, or a type and failure message.
 */
package cn.welvono.adcar.utils.scaner;

import com.google.zxing.Result;

public interface OnRxScanerListener {
    void onSuccess(String type, Result result);

    void onFail(String type, String message);
}
