/*
 * Sells member renewals: it loads a list of members from the server, lets the user pick one and a
 * six-month or one-year plan, takes payment through Alipay, WeChat or UnionPay, and then tells the
 * server to extend that member. Data flows from upData into the list and adapter; the adapter's
 * buyVip callback records the row in index and opens the plan popup. onClick stores the plan in
 * payName, payNum and the "buynum" preference, and showBuyDialog starts the chosen payment.
 * bcCallback handles the payment result, calls buyFamily on success, and hands toasts and the
 * plugin prompt to mHandler on the main thread. buyFamily finally calls upData again to refresh
 * the list.
 */
package com.galrovik.bdeyes.time;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.FamilyTime;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.time.adapter.DateVipAdapter;
import com.galrovik.bdeyes.time.adapter.DateVipAdapter.CallBackDate;
import com.galrovik.bdeyes.utils.BillUtils;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 充值会员
 */
@ContentView(R.layout.activity_date_vip)
public class DateVipActivity extends BaseActivity implements OnClickListener, CallBackDate {

    private static final String TAG = "TAG";

    @ViewInject(R.id.top_back)
    private ImageView top_back;

    @ViewInject(R.id.top_text)
    private TextView top_text;
    private DateVipAdapter mAdapter;

    @ViewInject(R.id.lv_show)
    private ListView lv_show;
    /**
     * Member rows shown by the list view; upData clears and refills this same list and then
     * notifies the adapter that was built with it.
     */
    private List<FamilyTime> list = new ArrayList<>();
    private String uid;
    private String tokenid;
    /**
     * Server module chosen from the stored role in initWidget; it stays null when the role is not
     * "1" to "4".
     */
    private String module;
    private PopupWindow pw;
    private View pv;

    /**
     * Channel picker from showBuyDialog; each channel button and the cancel button dismiss it
     * before acting.
     */
    private Dialog dialogReport;
    private HashMap<String, String> mapOptional;


    /**
     * Price in the smallest currency unit: 6000 and 9000 match the 60 and 90 yuan shown in the
     * plan popup.
     */
    private int payNum;
    private String payName;


    /**
     * Row picked through buyVip; buyFamily renews the member at this position, and it is 0 until
     * the adapter reports a row.
     */
    private int index;


    /**
     * One callback is shared by all three payment channels and may run off the main thread, so UI
     * work is sent through mHandler.
     */
    BCCallback bcCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            //由于支付和查询在回调中都可以获取到BCPayResult，所以相关操作都统一写再if-else之前了。
            final BCPayResult bcPayResult = (BCPayResult) bcResult;
            //此处关闭loading界面
            stopProgressDialog();


            String result = bcPayResult.getResult();

            // what=2 shows toastMsg; the FAIL branch can switch it to 1, which shows the plugin
            // install prompt instead of the toast.
            final Message msg = mHandler.obtainMessage();
            msg.what = 2;

            // Only SUCCESS triggers the server-side renewal through buyFamily; every other result
            // only sets a message.
            if (result.equals("SUCCESS"))
            {
                toastMsg = "支付成功";
                buyFamily();
            } else if (result.equals("CANCEL"))
                toastMsg = "取消支付";
            else if (result.equals("FAIL"))
            {
                // For example, an error code, message and detail of "X", "Y" and "Z" give "支付失败,
                // 原因: X # Y # Z".
                toastMsg = "支付失败, 原因: " + bcPayResult.getErrCode() +
                        " # " + bcPayResult.getErrMsg() +
                        " # " + bcPayResult.getDetailInfo();

                // A missing Alipay payment parameter gets a fixed explanatory message in place of
                // the raw error text.
                if (bcPayResult.getErrMsg().equals("PAY_FACTOR_NOT_SET")
                        && bcPayResult.getDetailInfo().startsWith("支付宝参数")) {
                    toastMsg = "支付失败：由于支付宝政策原因，故不再提供支付宝支付的测试功能，给您带来的不便，敬请谅解";
                }

                Log.i(TAG, toastMsg);

                // A missing UnionPay plugin leads to the install dialog rather than a toast.
                if (bcPayResult.getErrMsg().equals("FAIL_PLUGIN_NOT_INSTALLED")) {
                    msg.what = 1;
                }
            } else if (result.equals("UNKNOWN"))
                toastMsg = "订单状态未知";
            else
                toastMsg = "invalid return";

            //构建Message通过Handler在主线程中执行Toast显示
            mHandler.sendMessage(msg);

            // Payment and query results both carry a bill id, so it is logged whenever present.
            if (bcPayResult.getId() != null)
                Log.i(TAG, "bill id retrieved : " + bcPayResult.getId());
        }
    };
    /**
     * Written by bcCallback before it sends message 2 and read by mHandler when the toast is
     * shown.
     */
    private String toastMsg;
    private CustomProgressDialog progressDialog;

    /**
     * Sets up the screen, reads the user id, token and role from preferences, binds the adapter
     * and starts the first load.
     */
    @Override
    public void initWidget() {
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");
        top_text.setText("会员中心");
        top_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");

        // Maps role "1" to "family", "2" to "compang", "3" to "official" and "4" to "police"; no
        // other role sets module.
        String role = PreferenceUtils.getPrefString(this, "role", "");
        if (role.equals("1"))
            module = "family";
        else if (role.equals("2"))
            module = "compang";
        else if (role.equals("3"))
            module = "official";
        else if (role.equals("4"))
            module = "police";

        // Passing this activity as the callback is how row taps reach buyVip.
        mAdapter = new DateVipAdapter(DateVipActivity.this, list, this);
        lv_show.setAdapter(mAdapter);

        upData();
    }

    /**
     * 拉取最新数据
     */
    private void upData() {
        // Posts uid, tokenid and module to the member list endpoint behind a non-cancelable
        // loading dialog.
        startProgressDialog();
        RequestParams params = new RequestParams(UrlPath.family_list);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "获取时间: " + result);
                stopProgressDialog();
                String status = JsonDealTool.retString(result, "status");
                // The list is replaced only when status is "1"; any other status keeps the rows
                // already shown.
                if (status.equals("1")) {
                    list.clear();
                    list.addAll(JsonParse.getFamilyTime(result));
                    mAdapter.notifyDataSetChanged();

                    // A stored "pay" flag of "1" makes a load run the renewal at once; buyFamily
                    // sets the flag back to "0" after a successful renewal.
                    String pay = PreferenceUtils.getPrefString(DateVipActivity.this, "pay", "0");
                    Log.i(TAG, "银联共参: " + pay);
                    if (pay.equals("1")) {
                        buyFamily();
                    }

                }


                // The title is set from the list size after every successful response, including
                // one whose status is not "1".
                if (list.size() == 0) {
                    top_text.setText("我的成员");
                } else {
                    top_text.setText("成员中心");
                }
            }

            @Override
            public void onFinished() {
            }

            // A network failure keeps the old list and closes the loading dialog.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(DateVipActivity.this, "网络异常");
                stopProgressDialog();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }
        });

    }


    /**
     * Inflates the plan popup full screen and binds both plan labels and the clear button to
     * onClick.
     */
    private void initDialog() {
        pv = View.inflate(this, R.layout.dialog_buy, null);
        pw = new PopupWindow(pv, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        pw.showAsDropDown(pv);

        TextView tv_six = (TextView) pv.findViewById(R.id.tv_six);
        tv_six.setText("六个月\n售价60元");
        tv_six.setOnClickListener(this);

        TextView tv_year = (TextView) pv.findViewById(R.id.tv_year);
        tv_year.setText("一年\n售价90元");
        tv_year.setOnClickListener(this);


        TextView tv_clear = (TextView) pv.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(this);
    }

    /**
     * Each plan sets the bill name, amount and month count before the channel dialog opens; the
     * popup is then dismissed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_six:
                payName = "续费六个月会员";
                payNum = 6000;
                // Month count read by buyFamily and sent as "end": "6" here and "12" for the year
                // plan.
                PreferenceUtils.setPrefString(this, "buynum", "6");
                showBuyDialog();
                pw.dismiss();
                break;
            case R.id.tv_year:
                payName = "续费一年会员";
                payNum = 9000;
                PreferenceUtils.setPrefString(this, "buynum", "12");
                showBuyDialog();
                pw.dismiss();
                break;

            // Clear only closes the popup and nothing is bought.
            case R.id.tv_clear:
                pw.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Builds a full-width bottom dialog offering three payment channels plus cancel; every channel
     * pays payName and payNum as set by onClick.
     */
    private void showBuyDialog() {
        View view = getLayoutInflater().inflate(R.layout.buys_dialog, null);
        // 设置控件
        Button zhifubao = (Button) view.findViewById(R.id.btn_zhifubao);
        Button weixin = (Button) view.findViewById(R.id.btn_weixin);
        Button yinlian = (Button) view.findViewById(R.id.btn_yinlian);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);

        dialogReport = new Dialog(DateVipActivity.this, R.style.transparentFrameWindowStyle);
        dialogReport.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        Window window = dialogReport.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset equal to the display height pushes the dialog down to the bottom edge of the
        // screen.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 设置显示位置
        dialogReport.onWindowAttributesChanged(wl);
        // 设置点击外围解散
        dialogReport.setCanceledOnTouchOutside(true);
        dialogReport.show();
        zhifubao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();

                startProgressDialog();

                // Extra key/value pairs sent with the Alipay request; a new bill number is
                // generated on each tap.
                mapOptional = new HashMap<String, String>();
                mapOptional.put("客户端", "安卓");
                mapOptional.put("consumptioncode", "consumptionCode");
                mapOptional.put("money", "2");


                BCPay.getInstance(DateVipActivity.this).reqAliPaymentAsync
                        (
                                payName,
                                payNum,
                                (BillUtils.genBillNum()),
                                mapOptional,
                                bcCallback
                        );


            }
        });

        weixin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 调用微信支付，判断是否安装微信app；若安装则判断版本是否支持微信支付
                 */
                dialogReport.dismiss();

                startProgressDialog();
                final Map<String, String> mapOptional = new HashMap<String, String>();
                mapOptional.put("bdeyes", "value");
                // WeChat is called only when the app is installed and supports payment; otherwise
                // no callback will come, so the loading dialog is closed here.
                if (BCPay.isWXAppInstalledAndSupported() &&
                        BCPay.isWXPaySupported())
                    BCPay.getInstance(DateVipActivity.this).reqWXPaymentAsync(

                            payName,
                            payNum,
                            (BillUtils.genBillNum()),
                            mapOptional,
                            bcCallback);
                else {

                    Toast.makeText(DateVipActivity.this, "您尚未安装微信或者安装的微信版本不支持", Toast
                            .LENGTH_LONG).show();
                    stopProgressDialog();

                }

            }
        });

        yinlian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
                startProgressDialog();
                // UnionPay uses the generic request with the UN_APP channel; a missing plugin
                // comes back as FAIL_PLUGIN_NOT_INSTALLED in bcCallback.
                final BCPay.PayParams payParam = new BCPay.PayParams();
                payParam.channelType = BCReqParams.BCChannelTypes.UN_APP;
                payParam.billTitle = payName;
                payParam.billTotalFee = payNum;
                payParam.billNum = BillUtils.genBillNum();

                BCPay.getInstance(DateVipActivity.this).reqPaymentAsync
                        (
                                payParam,
                                bcCallback
                        );
            }
        });

        // Cancel shows the plan popup again so another plan can be picked.
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
                pw.showAsDropDown(pv);
            }
        });
    }

    /**
     * Created on the thread that builds the activity, so messages sent from bcCallback are handled
     * on that thread's looper.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (DateVipActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("完成支付需要安装或者升级银联支付控件，是否安装？");
                    // The negative button is labelled confirm and installs the plugin, while the
                    // positive button is labelled cancel and only closes the dialog.
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installYinLian();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    break;
                case 2:

                    Toast.makeText(DateVipActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

                    break;
            }

            return true;
        }
    });

    /**
     * Tells the server to extend the member at index by the stored month count, defaulting to "-1"
     * when no plan has been chosen.
     */
    private void buyFamily() {
        String end = PreferenceUtils.getPrefString(this, "buynum", "-1");
        Log.i(TAG, "end:" + end + " oid:" + list.get(index).getId());
        RequestParams params = new RequestParams(UrlPath.renew_glyadd);

        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("end", end);
        params.addBodyParameter("oid", list.get(index).getId());

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "续费成功：" + result);
                String status = JsonDealTool.retString(result, "status");
                if (status.equals("1")) {
                    ToastUtil.TextToast(DateVipActivity.this, "续费成功");
                    PreferenceUtils.setPrefString(DateVipActivity.this, "pay", "0");
                }
                // The list is reloaded after every successful response, so expiry dates refresh
                // whether or not the renewal was accepted.
                upData();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(DateVipActivity.this, "网络异常");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }
        });
    }


    /**
     * Copies the bundled UnionPay plugin APK from the assets to the root of external storage and,
     * only if the copy succeeds, opens it with the package installer.
     */
    private void installYinLian() {
        boolean copySucess = copyApkFromAssets(DateVipActivity.this, "UPPayPluginEx.apk", Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/UPPayPluginEx.apk");

        if (copySucess) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A file URI with the Android package archive MIME type lets the system installer
            // handle the APK; NEW_TASK is added to the launch flags.
            intent.setDataAndType(Uri.parse("file://" + Environment
                    .getExternalStorageDirectory().getAbsolutePath() + "/UPPayPluginEx.apk"), "application/vnd.android" +
                    ".package-archive");
            startActivity(intent);
        } else {
            ToastUtil.TextToast(DateVipActivity.this, "安装失败");
        }
    }


    /**
     * Streams an asset into a file at path and returns true only if every step finishes without an
     * IOException.
     */
    public boolean copyApkFromAssets(Context context, String fileName, String path) {
        boolean copyIsFinish = false;
        try {
            InputStream is = context.getAssets().open(fileName);
            File file = new File(path);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            copyIsFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copyIsFinish;
    }

    /**
     * 加载dialog
     */
    private void startProgressDialog() {
        // A single dialog is created only when none exists, so repeated starts reuse the one
        // already showing.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在加载");
        }

        progressDialog.show();
    }

    /**
     * 关闭dialog
     */
    private void stopProgressDialog() {
        // Clearing the field after dismissing means the next start builds a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Adapter callback with the tapped row's position; it records the member to renew and opens
     * the plan popup.
     */
    @Override
    public void buyVip(int position) {
        index = position;
        initDialog();
    }

}
