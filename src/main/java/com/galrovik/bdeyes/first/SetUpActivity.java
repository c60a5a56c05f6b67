/*
 * Shows the signed-in user's personal-center screen. initWidget reads the saved role, id, name,
 * phone and token, maps the role to a module string and calls upData, which posts these to the
 * server and fills the name, remark, phone, level and avatar views from the reply. Taps on the
 * screen's controls go through widgetClick, which opens other screens, starts a version check
 * (upDataApk) or asks to log out. Logging out posts the token, and on status "1" stops the
 * background service, clears all saved preferences and restarts at the identity selection screen.
 * The profile request and the logout request share one progress dialog field.
 */
package com.galrovik.bdeyes.first;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beecloud.BCPay;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.login.SelectCustomerActivity;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.time.DateVipActivity;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.DownloadApkUtils;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.io.File;
import java.io.IOException;

@ContentView(R.layout.activity_set_up)
public class SetUpActivity extends BaseActivity {

    @ViewInject(R.id.top_text)
    private TextView top_text;

    @ViewInject(R.id.set_up_head)    //set_up头像
    private CircleImageView set_up_head;

    @ViewInject(R.id.set_up_name)   //set_up姓名
    private TextView set_up_name;

    @ViewInject(R.id.set_up_remark)   //set_up备注
    private TextView set_up_remark;

    @ViewInject(R.id.set_up_customer)   //set_up客户
    private TextView set_up_customer;

    @ViewInject(R.id.set_up_phone)    //set_up手机
    private TextView set_up_phone;

    @ViewInject(R.id.rl_vip)        //time充值成为VIP
    private RelativeLayout rl_vip;

    /**
     * Filled from preferences in initWidget. name, phone and remark are then replaced by the
     * server's values in upData and passed on to UserCenterActivity.
     */
    private String uid, role, module,name,remark,phone,tokenid;

    /**
     * Created lazily by startProgressDialog and set back to null by stopProgressDialog, so each
     * show after a dismiss builds a new dialog.
     */
    private CustomProgressDialog progressDialog = null; // 等待进度框

    private static final String TAG = "TAG";




    @Override
    public void initWidget() {
        top_text.setText("个人中心");    //设置标题

        //获取用户信息，必填：uid,角色,token
        role = PreferenceUtils.getPrefString(SetUpActivity.this, "role", "");
        // Each read defaults to "", so the equals checks below cannot hit a null when nothing is
        // saved yet.
        uid = PreferenceUtils.getPrefString(SetUpActivity.this, "id", "");
        name = PreferenceUtils.getPrefString(SetUpActivity.this, "name", "");
        phone = PreferenceUtils.getPrefString(SetUpActivity.this, "phone", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");

        // A role outside "1" to "4" leaves module unset and rl_vip in its layout state. Only role
        // "1" makes the VIP row visible.
        if (role.equals("1")) {    //判断登陆身份
            module = "family";
            rl_vip.setVisibility(View.VISIBLE);     //如果是家庭用户可充值成为vip，否则不显示此项
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }

        // Registers WeChat Pay with BCPay before the user can reach DateVipActivity through
        // rl_vip.
        BCPay.initWechatPay(SetUpActivity.this, "YOUR_WECHAT_APP_ID");

        // Must run after role, uid and tokenid are read, because upData posts them.
        upData();    //更新用户数据

    }

    private void upData() {
        // Dismissed in both onSuccess and onError. onCancelled does not dismiss it.
        startProgressDialog();

        // The server checks uid, module and tokenid together. module comes from the role mapping
        // above.
        RequestParams rp = new RequestParams(UrlPath.setup_user);    //获取用户账号级别
        rp.addBodyParameter("uid", uid);
        rp.addBodyParameter("module", module);
        rp.addBodyParameter("tokenid", tokenid);

        x.http().post(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "用户信息:" + result);
                stopProgressDialog();

                // Any status other than "1" leaves every view as it was, with no message shown.
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    String data = JsonDealTool.retString(result, "data");
                    String user_image = JsonDealTool.retString(data, "user_image");    //头像地址
                    // The sort field is the account level. A value not listed below ("6", say)
                    // leaves set_up_customer's earlier text.
                    String level = JsonDealTool.retString(data, "sort");    //level:账户级别

                    if (level.equals("0")) {
                        set_up_customer.setText("最高级管理员");
                    } else if (level.equals("1")) {
                        set_up_customer.setText("一级管理员");
                    } else if (level.equals("2")) {
                        set_up_customer.setText("二级管理员");

                    } else if (level.equals("3")) {
                        set_up_customer.setText("三级管理员");
                    } else if (level.equals("4")) {
                        set_up_customer.setText("四级管理员");
                    } else if (level.equals("5")) {
                        set_up_customer.setText("五级管理员");
                    } else if (level.equals("999")) {
                        set_up_customer.setText("未绑定");
                    }

                    // For family users this overrides the text set above. For example, role "1"
                    // with sort "3" first sets the third-level text and then replaces it with the
                    // member text. Only sort "0" gives the first-level admin label.
                    if (role.equals("1")) {    //根据角色得到用户级别
                        if (level.equals("0")) {
                            set_up_customer.setText("一级管理员");
                        } else {
                            set_up_customer.setText("成员");
                        }
                    }

                    // These overwrite the values read from preferences, so later taps on head or
                    // remark pass the server's name and remark on.
                    phone = JsonDealTool.retString(data, "telphone");    //更新用户电话
                    remark = JsonDealTool.retString(data, "remark");    //更新用户备注
                    name = JsonDealTool.retString(data, "username");    //更新用户名

                    set_up_name.setText(name);

                    // An empty remark shows a prompt to add one. This row opens UserCenterActivity
                    // for editing.
                    if (!TextUtil.isEmpty(remark)) {
                        set_up_remark.setText(remark);
                    } else {
                        set_up_remark.setText("点击添加备注");
                    }

                    // An empty phone leaves the view's previous text in place, not a placeholder.
                    if (!TextUtil.isEmpty(phone)) {
                        set_up_phone.setText(phone);
                    }

                    // Saves the relative image name so other screens can read it. The full URL is
                    // built by prefixing UrlPath.headImg on the next line.
                    PreferenceUtils.setPrefString(SetUpActivity.this, "profile_image_url", user_image);
                    loadImageHead(UrlPath.headImg + user_image, set_up_head);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(SetUpActivity.this,"网络异常");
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

    //widget控件点击事件
    @Event({R.id.top_back, R.id.set_up_head, R.id.set_up_phone, R.id.set_up_remark, R.id.rl_vip, R.id.set_up_feedback, R.id.set_up_update, R.id.rl_explain, R.id.set_up_goout})
    private void widgetClick(View v) {
        Intent intent;
        // Cases whose ids are not in the @Event list above are never reached through this method.
        switch (v.getId()) {
            case R.id.top_back:    //返回
                finish();
                break;

            // Head and remark both open UserCenterActivity with request code 0. onActivityResult
            // then reloads the profile.
            case R.id.set_up_head:    //头像
                intent = new Intent(SetUpActivity.this, UserCenterActivity.class);
                intent.putExtra("remark", remark);
                intent.putExtra("name",name);
                startActivityForResult(intent, 0);
                break;

            case R.id.set_up_remark:    //备注
                intent = new Intent(SetUpActivity.this, UserCenterActivity.class);
                intent.putExtra("remark", remark);
                intent.putExtra("name",name);
                startActivityForResult(intent, 0);
                break;

            case R.id.rl_vip:        //充值VIP
                intent = new Intent(SetUpActivity.this, DateVipActivity.class);
                startActivity(intent);
                break;

            // Feedback reuses NickNameActivity, and type "2" selects that mode.
            case R.id.set_up_feedback:     //意见反馈
                intent = new Intent(SetUpActivity.this, NickNameActivity.class);
                intent.putExtra("type", "2");
                startActivity(intent);
                break;

            case R.id.set_up_update:    //版本更新
                upDataApk();
                break;

            // Both ids open PhoneActivity. upData shows the phone number but does not save it back
            // to preferences.
            case R.id.set_up_phone:
            case R.id.rl_phone:        //修改手机号

                intent = new Intent(SetUpActivity.this, PhoneActivity.class);
                startActivity(intent);

                break;

            case R.id.rl_explain:    //软件说明
                intent = new Intent(SetUpActivity.this, ExplainActivity.class);
                startActivity(intent);

                break;

            // Logout happens only after the user confirms in the dialog.
            case R.id.set_up_goout:    //退出登陆
                showConfirmDialog();
                break;

            default:
                break;
        }

    }

    /**
     * Reads this package's versionName and posts it to the update server. A reply with status "1"
     * offers a download, and any other status shows a toast saying the app is current.
     */
    private void upDataApk() {
        PackageManager pm = null;
        try {
            pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // versionCode is read but is not sent. Only versionName goes in the request.
            int versionCode = pi.versionCode;            //版本号
            final String versionName = pi.versionName;            //版本名

            RequestParams params = new RequestParams("http://app.updates.example/index.php/Applogin/getandnum/");
            params.addBodyParameter("andvnumber", versionName);

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "获取版本信息: " + result);
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        final String data = JsonDealTool.retString(result, "data");

                        // The new version number and the APK name both come from the server.
                        // Together they form the saved file name and the download URL.
                        final String andvnumberNew = JsonDealTool.retString(data, "andvnumber");

                        final String andname = JsonDealTool.retString(data, "andname");


                        Log.i(TAG, "1: " + data + "---2：" + versionName);

                            // The dialog cannot be dismissed by back or by tapping outside. The
                            // user must choose "是" or "否", and "否" does nothing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SetUpActivity.this);
                            builder.setTitle("版本更新");
                            builder.setMessage("当前有新版本，是否更新？");
                            builder.setCancelable(false);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setPositiveButton("是",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            // For example, andname "app" and andvnumber "2.1" give
                                            // <external storage>/apk/app2.1.apk.
                                            String saveFilePath = Environment.getExternalStorageDirectory() + "/apk/" + andname + andvnumberNew + ".apk";

                                            File apkDir = new File(Environment.getExternalStorageDirectory() + "/apk/");
                                            // andname comes from the server, so a value like
                                            // "../x" could resolve outside the apk folder. In that
                                            // case the tap does nothing and no download starts.
                                            if (!isInsideFolder(apkDir, new File(saveFilePath))) {
                                                return;
                                            }

                                            // DownloadApkUtils gets the activity as its context.
                                            DownloadApkUtils.DownLoad("http://app.updates.example/download/" + andname, saveFilePath, SetUpActivity.this);
                                        }
                                    });
                            builder.setNegativeButton(
                                    "否",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    });
                            AlertDialog dialog2 = builder.create();
                            dialog2.show();
                    } else {
                        ToastUtil.TextToast(SetUpActivity.this, "当前已是最新版本");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.TextToast(SetUpActivity.this, "网络异常");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            // If this package is not found, no request is sent and nothing is shown to the user.
            e.printStackTrace();
        }
    }



    //退出登陆
    private void gooutTask() {
        // Posts tokenid and uid to the logout URL. Local data is cleared only when the server
        // replies with status "1". A failed request shows a network toast, and the user stays
        // logged in.
        startProgressDialog();

        RequestParams params = new RequestParams(UrlPath.logout);  //退出登录
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("uid", uid);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "退出：" + result);
                stopProgressDialog();

                try {
                    // A JSON parse failure is caught and logged, and the user stays on this
                    // screen.
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        logout();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(SetUpActivity.this,"网络异常");
                stopProgressDialog();
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * Reloads the profile after any returning activity, whatever the request or result code, so
     * edits made in UserCenterActivity show up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        upData();
        super.onActivityResult(requestCode, resultCode, data);
    }

    //退出登陆弹出框
    private void showConfirmDialog() {
        // "退出" triggers the server logout. "取消" only closes the dialog.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle("提示");
        localBuilder.setMessage("退出登录?");
        localBuilder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                gooutTask();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
            }
        }).create().show();
    }


    private void logout() {    //退出登陆清除数据并跳入选择身份界面
        // The service is stopped first, so it does not keep running with cleared credentials.
        stopService(new Intent(SetUpActivity.this, MyService.class));    //停止后台服务

        // Clears the whole shared preference file, including role, id, tokenid and
        // profile_image_url. initWidget then finds "" for each after the next login screen.
        SharedPreferences settings = SetUpActivity.this.getSharedPreferences(PreferenceUtils.PREFERENCE_NAME, MODE_PRIVATE);    //Preference缓存活动界面数据
        PreferenceUtils.clearPreference(SetUpActivity.this, settings);//清除选择数据
        try {
            // app is inherited from BaseActivity. removeAll closes the activities it tracks before
            // the selection screen starts.
            app.removeAll();                //关闭所有账号登陆界面

            Intent intent = new Intent(SetUpActivity.this, SelectCustomerActivity.class);    //跳入选择身份界面
            startActivity(intent);
            // Ends the process right after the start request. The selection screen opens in a
            // fresh process with no leftover state in memory.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Resolves both paths to canonical form, then tests the prefix. Adding the separator keeps a
     * sibling such as /apk2/x.apk from matching /apk. If either path cannot be resolved, the
     * method returns false and the download is refused.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadImageHead(String url, ImageView imageView) {    //图片加载，更新网络头像
        // The default head image is the placeholder shown while loading and on failure. The
        // listener only calls through to its parent.
        ImageLoader.getInstance().displayImage(url, imageView,
                MyApplication.getInstance().getOptions(R.mipmap.img_defalut_head), new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the default EventBus once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    // 进度条
    private void startProgressDialog() {
        // The dialog is built once per show cycle. It cannot be cancelled, so it stays until a
        // network callback calls stopProgressDialog.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setCancelable(false); // 不可取消
            progressDialog.setMessage("正在加载");
        }
        progressDialog.show();
    }

    // 结束等待
    private void stopProgressDialog() {
        // Safe to call twice, because the null check skips a dialog that is already gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
