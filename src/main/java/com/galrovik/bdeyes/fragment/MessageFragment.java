/*
 * Runs the messages tab: loads the user's messages from the get_news endpoint into a
 * pull-to-refresh XRecyclerView, and lets each row accept or decline through the CallBackMessage
 * methods the adapter calls. Every request posts uid, module and tokenid read from preferences,
 * with the role mapped to a module name. Accept and decline also send the message id as xxid, and
 * on status 1 they reload the whole list. The one list instance given to MessageAdapter is cleared
 * and refilled in place, and notifyDataSetChanged makes the rows follow each reload. The progress
 * dialog is shown only for the first load from onCreateView.
 */
package com.galrovik.bdeyes.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.first.adapter.MessageAdapter;
import com.galrovik.bdeyes.model.MyMessages;
import com.galrovik.bdeyes.search.JsonParse;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.jcodecraeer.xrecyclerview.ProgressStyle;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MessageFragment extends Fragment implements XRecyclerView.LoadingListener, CallBackMessage {
    private XRecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    protected Activity mActivity;
    private String uid, tokenid, role;
    private String module;
    private CustomProgressDialog progressDialog = null;
    private int pageNo = 1;
    private List<MyMessages> list = new ArrayList<>();
    /**
     * Set true on the first view creation and never set back to false here, so after that every
     * hide or show of the fragment reloads the list.
     */
    private boolean isFirst = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);
        uid = PreferenceUtils.getPrefString(mActivity, "id", "");
        tokenid = PreferenceUtils.getPrefString(mActivity, "tokenid", "");
        role = PreferenceUtils.getPrefString(mActivity, "role", "");
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }
        isFirst = true;
        initView(view);
        // The dialog opens before initData so it covers the first request; onSuccess and onError
        // both close it.
        startProgressDialog();
        initData();
        return view;
    }

    private void initView(View view) {
        mRecyclerView = (XRecyclerView) view.findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(ProgressStyle.SysProgress);
        mRecyclerView.setLoadingMoreProgressStyle(ProgressStyle.SysProgress);//设置一个默认的样式
        // list is only cleared and refilled, never reassigned, so the instance passed here stays
        // the one the reloads update.
        mAdapter = new MessageAdapter(mActivity, list, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLoadingListener(this);
    }

    //消息列表接口
    private void initData() {
        RequestParams params = new RequestParams(UrlPath.get_news);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "onSuccess: " + result);
                stopProgressDialog();
                // The list is cleared before status is checked, so a reply whose status is not 1
                // leaves the list empty and the adapter is notified of that.
                list.clear();
                if (result != null) {
                    String status = JsonDealTool.retString(result, "status");
                    if (status.equals("1")) {
                        List<MyMessages> mlist = JsonParse.getMessagesList(result);
                        list.addAll(mlist);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a failed request only the dialog closes; the list keeps the rows it already
                // had.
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

    @Override
    public void onRefresh() {
        // Both refresh and load-more wait 1000 ms and then rerun the same full reload.
        // refreshComplete runs as soon as the asynchronous post is queued, not when its reply
        // arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
                mRecyclerView.refreshComplete();
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // There is no paging: loading more fetches the same full list again and replaces it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
                mRecyclerView.loadMoreComplete();
            }
        }, 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }


    /**
     * Notice taps from the rows do nothing in this fragment.
     */
    @Override
    public void goNotice() {

    }

    //接受邀请
    @Override
    public void selectOK(int position, final TextView textView) {
        RequestParams params = new RequestParams(UrlPath.recepower);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        // position must still index the list; a refresh that lands between the tap and this call
        // can shift or shrink it.
        params.addBodyParameter("xxid", list.get(position).getId());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "接受邀请: " + result);
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    // The tapped row's label changes at once and stops taking clicks; the reload
                    // that follows rebinds every row from the server's data.
                    textView.setText("已接受");
                    textView.setClickable(false);
                    ToastUtil.TextToast(getActivity(), "接受成功");
                    initData();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(getActivity(), "网络异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    //拒绝邀请
    @Override
    public void selectClear(int position) {
        RequestParams params = new RequestParams(UrlPath.delnews);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("module", module);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("xxid", list.get(position).getId());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "拒绝邀请: " + result);
                if (JsonDealTool.retString(result, "status").equals("1")) {
                    ToastUtil.TextToast(getActivity(), "拒绝成功");
                    // Nothing is removed locally, so the rows change only through this reload.
                    initData();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(getActivity(), "网络异常");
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
    public void onHiddenChanged(boolean hidden) {
        // hidden is not checked, so the list reloads both when the fragment is hidden and when it
        // is shown again.
        if (isFirst) {//第一进入的 后台更新数据
            initData();
        }
        super.onHiddenChanged(hidden);
    }

    //加载动画
    private void startProgressDialog() {
        // The dialog is built once and reused while it exists. stopProgressDialog drops the
        // reference, so the next start builds a new dialog.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在加载");
        }
        progressDialog.show();
    }

    //关闭加载动画
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
