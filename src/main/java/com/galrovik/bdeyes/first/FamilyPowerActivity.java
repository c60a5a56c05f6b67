package com.galrovik.bdeyes.first;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.first.adapter.FamilyPowerAdapter;
import com.galrovik.bdeyes.model.FamilyTime;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.utils.BillUtils;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.utils.touch.OnActivityTouchListener;
import com.galrovik.bdeyes.utils.touch.RecyclerTouchListener;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.jcodecraeer.xrecyclerview.ProgressStyle;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Screen for managing the users linked to this account. It lists them, adds or replaces one by
 * phone number, removes one with a swipe, and sells a membership paid through BeeCloud with
 * Alipay, WeChat or UnionPay.
 */
@ContentView(R.layout.activity_family_power)
public class FamilyPowerActivity extends BaseActivity implements RecyclerTouchListener.RecyclerTouchListenerHelper, FamilyPowerAdapter.CallBack, View.OnClickListener {


    private String uid;
    private String tokenid;
    private String module;

    @ViewInject(R.id.per_cus_recyclerView)
    private XRecyclerView mRecyclerView;
    private FamilyPowerAdapter mAdapter;
    private List<FamilyTime> list = new ArrayList<>();

    private String addOrReplace;

    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    private int pageNo = 1;

    private CustomProgressDialog progressDialog;

    private OnActivityTouchListener touchListener;
    private FamilyTime permissionUserSelect;

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.top_buy)
    private TextView top_buy;
    private String ordkey;
    private HashMap<String, String> mapOptional;

    /**
     * initData must run before initView so that uid, tokenid and module are set before any
     * request. onStart relies on mAdapter, which is only created in initView.
     */
    @Override
    public void initWidget() {
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");
        top_text.setText("权限管理");
        initData();
        initView();
    }

    private void initData() {
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        ordkey = PreferenceUtils.getPrefString(this, "ordkey", "");
        String role = PreferenceUtils.getPrefString(this, "role", "");
        // Maps the stored role to the module name sent with every request. Any role other than "1"
        // to "4" leaves module null.
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }
        upDataUser();
    }

    private void initView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(ProgressStyle.SysProgress);
        mRecyclerView.setLoadingMoreProgressStyle(ProgressStyle.SysProgress);

        mAdapter = new FamilyPowerAdapter(FamilyPowerActivity.this, list, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(FamilyPowerActivity.this));
        onTouchListener = new RecyclerTouchListener(FamilyPowerActivity.this, mRecyclerView);
        onTouchListener
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                    }

                    @Override
                    public void onIndependentViewClicked(int independentViewID, int position) {
                    }
                })
                .setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
                    @Override
                    public void onRowLongClicked(int position) {
                    }
                }).setSwipeOptionViews(R.id.per_c_a_delete)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        switch (viewID) {
                            case R.id.per_c_a_delete:
                                // position counts the refresh header row
                                permissionUserSelect = list.get(position - 1);
                                deleteBind();
                                break;
                        }
                    }
                });
        //表明开始刷新数据
        mRecyclerView.setRefreshing(true);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // After the one-second delay, the page number and list are reset before reloading.
                // refreshComplete runs right after the request is started, not when its answer
                // arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshType = RefreshType.REFRESH;
                        pageNo = 1;
                        list.clear();
                        mAdapter.notifyDataSetChanged();
                        upData();
                        mRecyclerView.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                // While mRefreshType is NOTLOAD, the loader is only closed and no request is made.
                if (mRefreshType != RefreshType.NOTLOAD) {
                    mRefreshType = RefreshType.LOAD_MORE;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageNo++;
                            list.clear();
                            mAdapter.notifyDataSetChanged();
                            upData();
                            mRecyclerView.loadMoreComplete();
                        }
                    }, 1000);
                } else {
                    mRecyclerView.loadMoreComplete();
                }
            }
        });
    }

    @Event({R.id.top_back, R.id.top_buy})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                this.finish();
                break;
            case R.id.top_buy:
                initDialog();
                break;
        }
    }

    private void upDataUser() {
        RequestParams params = new RequestParams(UrlPath.setup_user);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "用户信息:" + result);
                // No dialog is opened before this request. stopProgressDialog does nothing when
                // progressDialog is null, so this call is harmless.
                stopProgressDialog();
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    String data = JsonDealTool.retString(result, "data");
                    String sort = JsonDealTool.retString(data, "sort");
                    // A sort value other than "0" hides the buy button, so only accounts whose
                    // sort is "0" can start a purchase.
                    if (!sort.equals("0")) {
                        top_buy.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(FamilyPowerActivity.this, "网络异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the list every time the activity becomes visible again, for example after coming
        // back from a payment app. The list is cleared first because upData appends.
        list.clear();
        mAdapter.notifyDataSetChanged();
        upData();
    }

    private void upData() {
        RequestParams params = new RequestParams(UrlPath.family_list);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "获取家庭用户列表: " + result);
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    List<FamilyTime> list2 = JsonParse.getFamilyTime(result);
                    // upData only appends the page to list, so every caller has to clear list
                    // first. If it doesn't, the same rows show up twice.
                    list.addAll(list2);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(FamilyPowerActivity.this, "网络异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void deleteBind() {
        startProgressDialog();
        Log.i("TAG", "删除传值----id:" + permissionUserSelect.getId()
                + " uid2:" + permissionUserSelect.getUid() + " uid：" + uid + " module：" + module);
        RequestParams params = new RequestParams(UrlPath.delpower2);
        params.addBodyParameter("id", permissionUserSelect.getUser_id());
        params.addBodyParameter("uid2", permissionUserSelect.getUid());
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                stopProgressDialog();
                Log.i("TAG", "删除: " + result);
                // A status of "1" means the binding was removed. The list is then cleared and
                // fetched again so the deleted row disappears.
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    ToastUtil.TextToast(FamilyPowerActivity.this, "删除成功");
                    list.clear();
                    mAdapter.notifyDataSetChanged();
                    upData();
                } else {
                    ToastUtil.TextToast(FamilyPowerActivity.this, "删除失败");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(FamilyPowerActivity.this, "网络异常");
                stopProgressDialog();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void addCustomer() {
        final Dialog dialog = new Dialog(this, R.style.family_style);
        View contentView = LayoutInflater.from(this).inflate(R.layout.add_customer_dialog_layout, null);
        TextView add_cus_d_title = (TextView) contentView.findViewById(R.id.add_cus_d_title);
        final EditText add_cus_d_edit = (EditText) contentView.findViewById(R.id.add_cus_d_edit);
        TextView add_cus_d_cancel = (TextView) contentView.findViewById(R.id.add_cus_d_cancel);
        final TextView add_cus_d_submit = (TextView) contentView.findViewById(R.id.add_cus_d_submit);
        // addOrReplace must be set before this method runs, because equals is called on it.
        // selectAdd sets it to "add".
        if (addOrReplace.equals("add")) {
            add_cus_d_title.setText("添加管理员");
        } else if (addOrReplace.equals("replace")) {
            add_cus_d_title.setText("替换管理员");
        }
        dialog.setContentView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        add_cus_d_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = add_cus_d_edit.getText().toString().trim();
                // Empty or whitespace-only input keeps the dialog open with a hint. Only a
                // non-empty phone dismisses it and sends the request.
                if (TextUtil.isEmpty(phone)) {
                    ToastUtil.TextToast(FamilyPowerActivity.this, "请填写手机号");
                } else {
                    dialog.dismiss();
                    // Any value other than "add" takes the change_customer endpoint.
                    if (addOrReplace.equals("add")) {
                        addUpData(phone, UrlPath.add_customer);
                    } else {
                        addUpData(phone, UrlPath.change_customer);
                    }

                }
            }
        });
        add_cus_d_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void addUpData(String phone, String url) {

        startProgressDialog();
        Log.i("TAG", "替换请求-----uid：" + uid + "---phone:" + phone + "---module:" + module + "---url:" + url);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("telphone", phone);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        // oid comes from the row picked in selectAdd, so permissionUserSelect must be set before
        // addCustomer opens the dialog.
        params.addBodyParameter("oid", permissionUserSelect.getId());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "添加管理员：" + result);
                stopProgressDialog();
                try {
                    // After a successful add or replace, the list is cleared and paging starts
                    // again at page 1 before the reload.
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        ToastUtil.TextToast(FamilyPowerActivity.this, "操作成功，请等待对方确认");
                        list.clear();
                        pageNo = 1;
                        upData();
                    } else {
                        ToastUtil.TextToast(FamilyPowerActivity.this, "该用户已被绑定");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(FamilyPowerActivity.this, "网络异常");
                stopProgressDialog();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private Dialog dialogReport;
    private String number;

    private void initDialog() {
        pv = View.inflate(this, R.layout.dialog_buy, null);
        pw = new PopupWindow(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pw.showAsDropDown(pv);
        // 获取组件
        TextView tv_six = (TextView) pv.findViewById(R.id.tv_six);
        tv_six.setText("六个月" + "\n" + "售价60元");
        tv_six.setOnClickListener(this);
        TextView tv_year = (TextView) pv.findViewById(R.id.tv_year);
        tv_year.setText("一年" + "\n" + "售价90元");
        tv_year.setOnClickListener(this);
        TextView tv_clear = (TextView) pv.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_six:
                //购买六个月
                payName = "购买六个月会员";
                // payNum is the bill total in fen, the hundredth unit: the 60 shown on the
                // six-month button becomes 6000, and the 90 for a year becomes 9000.
                payNum = 6000;
                // The month count is stored before the payment starts, because buyFamily reads it
                // back only after the payment callback reports success. Without this step, the
                // server would get a stale count or the default "-1".
                PreferenceUtils.setPrefString(this, "buynum", "6");
                showBuyDialog();
                pw.dismiss();
                break;
            case R.id.tv_year:
                //购买一年
                payName = "购买一年会员";
                payNum = 9000;
                PreferenceUtils.setPrefString(this, "buynum", "12");
                showBuyDialog();
                pw.dismiss();
                break;
            case R.id.tv_clear:
                pw.dismiss();
                break;
        }
    }

    private void showBuyDialog() {

        View view = getLayoutInflater().inflate(R.layout.buys_dialog, null);
        Button zhifubao = (Button) view.findViewById(R.id.btn_zhifubao);
        Button weixin = (Button) view.findViewById(R.id.btn_weixin);
        Button yinlian = (Button) view.findViewById(R.id.btn_yinlian);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        dialogReport = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialogReport.setContentView(view, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialogReport.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the full display height, together with the window animation, places the
        // dialog along the bottom edge.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        // 设置显示位置
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applies the changed width and height to the dialog window. Without this, the dialog
        // keeps the size from its style.
        dialogReport.onWindowAttributesChanged(wl);
        dialogReport.setCanceledOnTouchOutside(true);
        dialogReport.show();

        zhifubao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialogReport.dismiss();
                // 支付宝
                mapOptional = new HashMap<String, String>();
                mapOptional.put("客户端", "安卓");
                mapOptional.put("consumptioncode", "consumptionCode");
                mapOptional.put("money", "2");
                BCPay.getInstance(FamilyPowerActivity.this).reqAliPaymentAsync(
                        payName,
                        payNum,
                        BillUtils.genBillNum(),
                        mapOptional,
                        bcCallback);
            }
        });

        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
                Map<String, String> mapOptional = new HashMap<String, String>();

                mapOptional.put("testkey1", "测试value值1");

                // 发起微信支付之前判断用户手机是否支持微信app支付和微信版本
                if (!BCPay.isWXAppInstalledAndSupported() ||
                        !BCPay.isWXPaySupported()) {
                    Toast.makeText(FamilyPowerActivity.this, "您尚未安装微信或者安装的微信版本不支持", Toast.LENGTH_LONG).show();
                    stopProgressDialog();

                } else {
                    BCPay.getInstance(FamilyPowerActivity.this).reqWXPaymentAsync(
                            payName,
                            payNum,
                            BillUtils.genBillNum(),
                            mapOptional,
                            bcCallback
                    );
                }
            }
        });
        yinlian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
                // The UnionPay path builds PayParams with the UN_APP channel instead of calling a
                // channel-specific method. The result still goes to bcCallback.
                BCPay.PayParams payParam = new BCPay.PayParams();
                payParam.channelType = BCReqParams.BCChannelTypes.UN_APP;
                payParam.billTitle = payName;
                payParam.billTotalFee = payNum;
                payParam.billNum = BillUtils.genBillNum();
                BCPay.getInstance(FamilyPowerActivity.this).reqPaymentAsync(
                        payParam,
                        bcCallback
                );
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogReport.dismiss();
                // Cancelling the payment choice brings back the plan popup, which must have been
                // created by initDialog.
                pw.showAsDropDown(pv);
            }
        });
    }

    //接口回调，查看是否购买成功
    BCCallback bcCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            // When the payment result is FAIL because the plugin is missing, what becomes 1 so the
            // handler shows an install prompt. Every other result keeps what 2 and shows toastMsg
            // as a toast.
            final BCPayResult bcPayResult = (BCPayResult) bcResult;
            stopProgressDialog();
            String result = bcPayResult.getResult();
            // UI work goes through mHandler, which is tied to the looper of the thread that built
            // the activity. toastMsg is a shared field, so a later result overwrites it before an
            // earlier message is handled.
            Message msg = mHandler.obtainMessage();
            msg.what = 2;
            if (result.equals("SUCCESS")) {
                //支付成功，显示支付成功的状态
                toastMsg = "支付成功";
                // Only a SUCCESS result reports the purchase to the server. CANCEL, FAIL and
                // UNKNOWN only set the toast text.
                buyFamily();
            } else if (result.equals("CANCEL")) {
                toastMsg = "取消支付";
            } else if (result.equals("FAIL")) {
                toastMsg = "支付失败, 原因: " + bcPayResult.getErrCode() + " # " + bcPayResult.getErrMsg()
                        + " # " + bcPayResult.getDetailInfo();
                // A FAIL caused by unset Alipay parameters gets a fixed explanation in place of
                // the raw error text.
                if (bcPayResult.getErrMsg().equals("PAY_FACTOR_NOT_SET") &&
                        bcPayResult.getDetailInfo().startsWith("支付宝参数")) {
                    //注意, 由于支付宝政策原因, 故不再提供支付宝支付的测试功能, 给您带来的不便, 敬请谅解
                    toastMsg = "支付失败：由于支付宝政策原因，故不再提供支付宝支付的测试功能，给您带来的不便，敬请谅解";
                }
                Log.i("TAG", toastMsg);
                if (bcPayResult.getErrMsg().equals("FAIL_PLUGIN_NOT_INSTALLED")) {
                    msg.what = 1;
                }
            } else if (result.equals("UNKNOWN")) {
                toastMsg = "订单状态未知";
            } else {
                toastMsg = "invalid return";
            }
            mHandler.sendMessage(msg);
            if (bcPayResult.getId() != null) {
                Log.w("TAG", "bill id retrieved : " + bcPayResult.getId());
            }
        }
    };
    private PopupWindow pw;
    private View pv;
    private int payNum;
    private String payName;
    private String toastMsg;


    /**
     * Runs the UI side of a payment result. 1 opens the prompt to install the UnionPay plugin, and
     * 2 shows toastMsg. Returning true marks the message as handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FamilyPowerActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("完成支付需要安装或者升级银联支付控件，是否安装？");
                    builder.setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UPPayAssistEx.installUPPayPlugin(FamilyPowerActivity.this);
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton("取消",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                case 2:
                    Toast.makeText(FamilyPowerActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    });


    private void buyFamily() {
        // 支付成功后向服务器提交购买的月数
        String number = PreferenceUtils.getPrefString(this, "buynum", "-1");
        RequestParams params = new RequestParams(UrlPath.buy_glyadd);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("end", number);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "购买成功：" + result);
                // After the purchase is recorded, "pay" is set to "0" and the list is reloaded.
                PreferenceUtils.setPrefString(FamilyPowerActivity.this, "pay", "0");
                list.clear();
                mAdapter.notifyDataSetChanged();
                upData();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(FamilyPowerActivity.this, "网络异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }


    @Override
    public void selectAdd(int position) {
        addOrReplace = "add";
        // Unlike the swipe handler, this position is used as a list index without subtracting the
        // header row.
        permissionUserSelect = list.get(position);
        addCustomer();
    }

    public enum RefreshType {
        REFRESH, LOAD_MORE, NOTLOAD
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The row touch listener is added on resume and removed on pause so it is attached exactly
        // once. Adding it again on every resume would stack duplicate listeners.
        mRecyclerView.addOnItemTouchListener(onTouchListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRecyclerView.removeOnItemTouchListener(onTouchListener);
    }

    private RecyclerTouchListener onTouchListener;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Passes every touch position to the listener registered through
        // setOnActivityTouchListener before normal dispatch. RecyclerTouchListener can then tell
        // whether a touch falls outside an open swipe row.
        if (touchListener != null) {
            touchListener.getTouchCoordinates(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnActivityTouchListener(OnActivityTouchListener listener) {
        this.touchListener = listener;
    }

    private void startProgressDialog() {
        // The dialog is built once and reused until stopProgressDialog drops it. It cannot be
        // cancelled, so only a request callback closes it.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在加载");
        }

        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Setting the field to null after dismissing makes the next startProgressDialog build
            // a new dialog instead of showing the dismissed one again.
            progressDialog = null;
        }
    }
}
