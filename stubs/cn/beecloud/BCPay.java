// Stand-in for the BeeCloud payment SDK (a billing service, none here): every payment answers unpaid, unless a test asked for one success.
package cn.beecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

public class BCPay {
    private static final BCPay sInstance = new BCPay();
    private static volatile boolean sSucceedNext;

    public static class PayParams {
        public BCReqParams.BCChannelTypes channelType;
        public String billTitle;
        public Integer billTotalFee;
        public String billNum;
    }

    public static BCPay getInstance(Context context) {
        return sInstance;
    }

    /** No WeChat app on this device: nothing to register with. */
    public static void initWechatPay(Context context, String wechatAppId) {
    }

    public static boolean isWXAppInstalledAndSupported() {
        return false;
    }

    public static boolean isWXPaySupported() {
        return false;
    }

    /** For tests only: the next payment (and only that one) answers "SUCCESS". */
    public static void succeedNextPayment() {
        sSucceedNext = true;
    }

    public void reqAliPaymentAsync(String billTitle, Integer billTotalFee, String billNum,
                                   Map<String, String> optional, BCCallback callback) {
        pay(BCReqParams.BCChannelTypes.ALI_APP, callback);
    }

    public void reqWXPaymentAsync(String billTitle, Integer billTotalFee, String billNum,
                                  Map<String, String> optional, BCCallback callback) {
        pay(BCReqParams.BCChannelTypes.WX_APP, callback);
    }

    public void reqPaymentAsync(PayParams params, BCCallback callback) {
        pay(params.channelType, callback);
    }

    private void pay(BCReqParams.BCChannelTypes channel, final BCCallback callback) {
        final BCPayResult result;
        if (sSucceedNext) {
            sSucceedNext = false;
            result = new BCPayResult(BCPayResult.RESULT_SUCCESS, 0, "SUCCESS", "支付成功", UUID.randomUUID().toString());
        } else if (channel == BCReqParams.BCChannelTypes.UN_APP) {
            result = new BCPayResult(BCPayResult.RESULT_FAIL, -12, "FAIL_PLUGIN_NOT_INSTALLED", "银联支付控件未安装", null);
        } else {
            result = new BCPayResult(BCPayResult.RESULT_FAIL, -12, "PAY_FACTOR_NOT_SET", "此设备没有可用的支付服务", null);
        }
        // the callers dismiss dialogs in done(): answer on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }
}
