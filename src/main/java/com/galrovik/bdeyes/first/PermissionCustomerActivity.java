/*
 * Shows and manages the list of users who hold permissions for the logged-in account, in an
 * XRecyclerView with pull-to-refresh and paging. initWidget reads the saved role and picks the
 * request module from it. It then either shows the single user passed in the intent (role "1") or
 * fetches page 1 through initTask. Swipe options on a row start a replace dialog or a delete
 * request. Add and replace go through addCustomer and inputTask, and a successful one reloads from
 * page 1. The list, pageNo and mRefreshType are shared by these paths, and the progress dialog is
 * shared by every request.
 */
package com.galrovik.bdeyes.first;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.first.adapter.PermissionCustomerAdapter;
import com.galrovik.bdeyes.model.PermissionUser;
import com.galrovik.bdeyes.model.Users;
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

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_permission_customer)
public class PermissionCustomerActivity extends BaseActivity implements RecyclerTouchListener.RecyclerTouchListenerHelper {

    @ViewInject(R.id.per_cus_recyclerView)
    private XRecyclerView mRecyclerView;

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.top_right)
    private ImageView top_right;

    /**
     * The adapter is built over the same list instance, so every change to list must be followed
     * by notifyDataSetChanged to reach the screen.
     */
    private PermissionCustomerAdapter mAdapter;
    private List<PermissionUser> list = new ArrayList<>();
    /**
     * Gates paging: onLoadMore only fetches while this is not NOTLOAD, and a non-"1" list status
     * or the family single-user view sets NOTLOAD; only a pull-to-refresh (REFRESH) lifts it
     * again.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

    private OnActivityTouchListener touchListener;
    private RecyclerTouchListener onTouchListener;

    public enum RefreshType {
        REFRESH, LOAD_MORE, NOTLOAD
    }

    /**
     * module is set only for roles "1" to "4"; sort and add come from the intent only for roles
     * "2" to "4".
     */
    private String tokenid, uid, module, sort, add,ordkey;
    private Users user;
    /**
     * The row chosen by the "change" swipe option, read later by inputTask when it sends a replace
     * request outside the family module.
     */
    private PermissionUser permissionUserSelect;

    private CustomProgressDialog progressDialog;

    /**
     * Server page number, 1-based; each request asks for 10 rows.
     */
    private int pageNo = 1;

    @Override
    public void initWidget() {
        // Credentials and keys saved at login; an absent value becomes the empty string, so the
        // role checks below fall through when no role was stored.
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        ordkey = PreferenceUtils.getPrefString(this,"ordkey","");
        String role = PreferenceUtils.getPrefString(this, "role", "");

        // Roles "2", "3" and "4" differ only in the module string; in each, the add button appears
        // only when the intent's "add" extra is "yes".
        if (role.equals("1")) {
            module = "family";
            user = (Users) getIntent().getSerializableExtra("user");
        } else if (role.equals("2")) {
            module = "compang";
            Intent intent = getIntent();
            sort = intent.getStringExtra("sort");
            add = intent.getStringExtra("add");
            if (add.equals("yes")) {
                top_right.setVisibility(View.VISIBLE);
            }
        } else if (role.equals("3")) {
            module = "official";
            Intent intent = getIntent();
            sort = intent.getStringExtra("sort");
            add = intent.getStringExtra("add");
            if (add.equals("yes")) {
                top_right.setVisibility(View.VISIBLE);
            }
        } else if (role.equals("4")) {
            module = "police";
            Intent intent = getIntent();
            sort = intent.getStringExtra("sort");
            add = intent.getStringExtra("add");
            if (add.equals("yes")) {
                top_right.setVisibility(View.VISIBLE);
            }
        }

        top_text.setText("权限管理");


        // Vertical linear list; the second setLayoutManager call below replaces this one with
        // another vertical LinearLayoutManager.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(ProgressStyle.SysProgress);
        mRecyclerView.setLoadingMoreProgressStyle(ProgressStyle.SysProgress);
        mAdapter = new PermissionCustomerAdapter(this, list);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(PermissionCustomerActivity.this));

        // Row clicks and long clicks are registered but do nothing; only the two swipe option
        // buttons behind a row (per_c_a_change, per_c_a_delete) take action.
        onTouchListener = new RecyclerTouchListener(this, mRecyclerView);
        onTouchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {

            }
        }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int position) {

            }
        }).setSwipeOptionViews(R.id.per_c_a_change, R.id.per_c_a_delete)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        // positions are offset by the XRecyclerView header
                        if (viewID == R.id.per_c_a_change) {
                            permissionUserSelect = list.get(position - 1);
                            addCustomer("2");
                        } else if (viewID == R.id.per_c_a_delete) {
                            // The adjusted index is used by deleteBind both to read the row's ids
                            // for the request and to remove that row locally on success.
                            deleteBind(position - 1);
                        }
                    }
                });
        mRecyclerView.setRefreshing(true);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // After a one-second delay the list is emptied, the page is reset to 1 and page 1
                // is requested; refreshComplete runs as soon as the request is sent, not when the
                // reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The family view shows only the intent user, so there is nothing to reload.
                        if ("family".equals(module)) {
                            mRecyclerView.refreshComplete();
                            return;
                        }
                        // Setting REFRESH also clears any NOTLOAD left from a previous page, so
                        // paging works again after a pull-to-refresh.
                        mRefreshType = RefreshType.REFRESH;
                        pageNo = 1;
                        list.clear();
                        mAdapter.notifyDataSetChanged();
                        initTask();
                        mRecyclerView.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore() {
                // Example: page 1 has loaded; a scroll to the end makes pageNo 2 and requests it.
                // If the server answers with a status other than "1", mRefreshType becomes NOTLOAD
                // and later scrolls only close the footer.
                if (mRefreshType != RefreshType.NOTLOAD) {
                    mRefreshType = RefreshType.LOAD_MORE;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            pageNo++;
                            initTask();
                            mRecyclerView.loadMoreComplete();
                        }
                    }, 1000);
                } else {
                    mRecyclerView.loadMoreComplete();
                }
            }
        });

        // Family role: no list request is made. An intent user with a username becomes the single
        // row and paging is turned off; without one, the add button is shown so a user can be
        // added.
        if (role.equals("1")) {
            if (!TextUtil.isEmpty(user.getUsername())) {
                PermissionUser permissionUser = new PermissionUser();
                permissionUser.setUsername(user.getUsername());
                permissionUser.setId(user.getId());
                permissionUser.setUid(user.getUid());
                permissionUser.setTelphone(user.getTelphone());
                permissionUser.setUser_image(user.getUser_image());
                list.add(permissionUser);
                mRefreshType = RefreshType.NOTLOAD;
                mAdapter.notifyDataSetChanged();
            } else {
                top_right.setVisibility(View.VISIBLE);
            }
        } else {
            initTask();
        }

    }

    /**
     * Removes the permission at the given list index (already corrected for the header) and, on
     * status "1", drops that row locally without reloading the list.
     */
    private void deleteBind(final int position) {
        startProgressDialog();

        RequestParams params;
        // The family module posts to delpower2 with the intent user's id, while the others post to
        // delpower1 with the row's id; both send the row's uid as uid2.
        if (module.equals("family")) {
            params = new RequestParams(UrlPath.delpower2);
            params.addBodyParameter("id", user.getId());
        } else {
            Log.i("TAG","删除传值----"+"id:"+list.get(position).getId()+" uid2:"+list.get(position).getUid()+" uid："+uid+" module："+module);
            params = new RequestParams(UrlPath.delpower1);
            params.addBodyParameter("id", list.get(position).getId());
        }
        params.addBodyParameter("uid2", list.get(position).getUid());
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);

        // xUtils delivers these callbacks on the main thread, so the list and adapter can be
        // changed directly here.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                stopProgressDialog();
                Log.i("TAG", "删除: " + result);
                String status = JsonDealTool.retString(result, "status");
                // Any status other than "1", including a missing one, counts as failure and leaves
                // the list unchanged.
                if (status.equals("1")) {
                    ToastUtil.TextToast(PermissionCustomerActivity.this, "操作成功");
                    list.remove(position);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.TextToast(PermissionCustomerActivity.this, "操作失败");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(PermissionCustomerActivity.this, "网络异常");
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

    /**
     * The swipe touch listener is attached only while the activity is in front and detached in
     * onPause, so resuming again does not add it a second time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mRecyclerView.addOnItemTouchListener(onTouchListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRecyclerView.removeOnItemTouchListener(onTouchListener);
    }

    /**
     * Hands each touch's coordinates to the listener registered through setOnActivityTouchListener
     * before normal dispatch; no listener means plain dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.getTouchCoordinates(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnActivityTouchListener(OnActivityTouchListener listener) {
        touchListener = listener;
    }

    /**
     * xUtils binds this handler to both title-bar views by id; top_right is only visible under the
     * conditions set in initWidget.
     */
    @Event(value = {R.id.top_back, R.id.top_right})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.top_right:
                addCustomer("1");
                break;
        }
    }


    /**
     * type "1" opens the add dialog and any other value the replace dialog; the same type picks
     * the request address once a phone number is submitted.
     */
    private void addCustomer(final String type) {
        final Dialog dialog = new Dialog(PermissionCustomerActivity.this, R.style.family_style);
        View contentView = LayoutInflater.from(PermissionCustomerActivity.this).inflate(R.layout.add_customer_dialog_layout, null);
        TextView add_cus_d_title = (TextView) contentView.findViewById(R.id.add_cus_d_title);
        final EditText add_cus_d_edit = (EditText) contentView.findViewById(R.id.add_cus_d_edit);
        TextView add_cus_d_cancel = (TextView) contentView.findViewById(R.id.add_cus_d_cancel);
        TextView add_cus_d_submit = (TextView) contentView.findViewById(R.id.add_cus_d_submit);

        if (type.equals("1")) {
            add_cus_d_title.setText("添加管理员");
        } else {
            add_cus_d_title.setText("替换管理员");
        }
        // The dialog fills the screen width with wrap-content height and stays open on outside
        // taps, so only submit or cancel can close it.
        dialog.setContentView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        add_cus_d_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = add_cus_d_edit.getText().toString().trim();
                // A blank or whitespace-only number keeps the dialog open and shows a prompt
                // instead of sending.
                if (TextUtil.isEmpty(phone)) {
                    ToastUtil.TextToast(PermissionCustomerActivity.this, "请填写手机号");
                } else {
                    dialog.dismiss();
                    if (type.equals("1")) {
                        inputTask(phone, UrlPath.add_customer);
                    } else {
                        inputTask(phone, UrlPath.change_customer);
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

    /**
     * Posts the phone number to the given add or replace address. Family requests carry the intent
     * user's oid. Replacing in other modules carries the row picked by the swipe as "id"; adding
     * needs no row.
     */
    private void inputTask(final String phone, String url) {
        startProgressDialog();
        Log.i("TAG","替换请求-----uid："+uid+"---phone:"+phone+"---module:"+module+"---url:"+url);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("telphone", phone);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid",tokenid);
        // In the family module oid is sent for both add and replace, and no row id is sent even
        // when replacing.
        if (module.equals("family")) {
            params.addBodyParameter("oid", user.getOid());
        } else if (url.equals(UrlPath.change_customer)) {
            params.addBodyParameter("id", permissionUserSelect.getId());
        }

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "添加管理员：" + result);
                stopProgressDialog();
                try {
                    String status = JsonDealTool.retString(result, "status");
                    // On success the list is emptied and page 1 is fetched again so the server's
                    // current permissions replace the local rows; mRefreshType is left as it was.
                    if (status.equals("1")) {
                        ToastUtil.TextToast(PermissionCustomerActivity.this, "操作成功");
                        list.clear();
                        pageNo = 1;
                        initTask();
                    } else {
                        ToastUtil.TextToast(PermissionCustomerActivity.this, "操作失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(PermissionCustomerActivity.this, "网络异常");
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


    /**
     * Fetches page pageNo, 10 rows, for this user and module, and merges the reply into list
     * according to mRefreshType.
     */
    private void initTask() {
        startProgressDialog();

        RequestParams params = new RequestParams(UrlPath.customer_list);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("sort", sort);
        params.addBodyParameter("module", module);
        params.addBodyParameter("ordkey",ordkey);
        params.addBodyParameter("page", "" + pageNo);
        params.addBodyParameter("num", "10");

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "用户列表：" + result);
                stopProgressDialog();
                try {

                    String status = JsonDealTool.retString(result, "status");
                    String data = JsonDealTool.retString(result, "data");
                    if (status.equals("1")) {
                        List<PermissionUser> list2 = JsonDealTool.jsonList(data, PermissionUser.class);
                        // An empty page, or one whose last entry parsed to null, leaves the list
                        // unchanged but does not stop paging; only a status other than "1" sets
                        // NOTLOAD.
                        if (list2.size() != 0 && list2.get(list2.size() - 1) != null) {
                            // REFRESH clears the list again before adding, so rows added between
                            // the pull-to-refresh clear and this reply are not shown twice;
                            // LOAD_MORE appends after existing rows.
                            if (mRefreshType == RefreshType.REFRESH) {
                                list.clear();
                            }
                            list.addAll(list2);
                            mAdapter.addItem(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A status other than "1" is taken as the end of the data, whatever the
                        // cause, and stops further load-more requests.
                        mRefreshType = RefreshType.NOTLOAD;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(PermissionCustomerActivity.this, "网络异常");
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

    /**
     * 启动dialog
     */
    private void startProgressDialog() {
        // Created lazily and not cancelable by the back key, so it stays until a request callback
        // dismisses it.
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
        // Dismissing and nulling the shared dialog means that with two requests in flight the
        // first reply hides it, and the next startProgressDialog builds a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
