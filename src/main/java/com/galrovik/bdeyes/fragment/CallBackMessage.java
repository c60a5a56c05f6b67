/*
 * Callbacks through which message list rows report a notice tap, an accept or a decline to their
 * host.
 */
package com.galrovik.bdeyes.fragment;

import android.widget.TextView;

/**
 * 消息界面回调
 */
public interface CallBackMessage {
    void goNotice();

    void selectOK(int position, TextView textView);

    void selectClear(int position);
}
