// Stand-in for the BeeCloud payment SDK: answer to a payment request (called on the main thread).
package cn.beecloud.async;

public interface BCCallback {
    void done(BCResult result);
}
