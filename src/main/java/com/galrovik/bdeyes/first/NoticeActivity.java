package com.galrovik.bdeyes.first;

import android.app.Dialog;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.first.adapter.NoticeAdapter;
import com.galrovik.bdeyes.model.Notice;
import com.galrovik.bdeyes.model.NoticeImage;
import com.galrovik.bdeyes.utils.CustomProgressDialog;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.jcodecraeer.xrecyclerview.ProgressStyle;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 公告通知列表
 */
@ContentView(R.layout.activity_notice)
public class NoticeActivity extends BaseActivity implements NoticeAdapter.CallBackImage, XRecyclerView.LoadingListener {

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.notice_recyclerView)
    private XRecyclerView mRecyclerView;
    @ViewInject(R.id.notice_empty)
    private TextView notice_empty;

    private NoticeAdapter mAdapter;
    // 与适配器共用，只能原地修改
    private List<Notice> list = new ArrayList<>();
    private String uid, tokenid, module;
    private CustomProgressDialog progressDialog = null;

    @Override
    public void initWidget() {
        top_text.setText("公告通知");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        String role = PreferenceUtils.getPrefString(this, "role", "");
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(ProgressStyle.SysProgress);
        mRecyclerView.setLoadingMoreProgressStyle(ProgressStyle.SysProgress);
        // The adapter holds this same list instance, and this activity receives its image
        // callbacks.
        mAdapter = new NoticeAdapter(this, list, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLoadingListener(this);

        // Only the first load shows the dialog; pull-to-refresh shows its own header instead.
        startProgressDialog();
        initData();
    }

    @Event(R.id.top_back)
    private void widgetClick(View v) {
        finish();
    }

    //公告列表接口（一次返回全部公告）
    private void initData() {
        RequestParams params = new RequestParams(UrlPath.get_notice);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        params.addBodyParameter("module", module);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "公告列表：" + result);
                stopProgressDialog();
                try {
                    // The list is cleared before the status check. A non-"1" status therefore
                    // empties the screen and shows the empty text instead of keeping stale
                    // notices.
                    list.clear();
                    if (JsonDealTool.retString(result, "status").equals("1")) {
                        String data = JsonDealTool.retString(result, "data");
                        List<Notice> notices = JsonDealTool.jsonList(data, Notice.class);
                        // A null parse result is treated like an empty list.
                        if (notices != null) {
                            list.addAll(notices);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    notice_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.TextToast(NoticeActivity.this, "网络异常");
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
        // The reload starts after 1000 ms. The header is closed as soon as the request is sent,
        // and the list updates when the response arrives.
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
        // 公告一次全部返回，没有更多
        mRecyclerView.loadMoreComplete();
    }

    //查看该条公告的全部图片；position 是列表下标（适配器自身的位置，不含刷新头）
    @Override
    public void imageWhole(int position) {
        // The position indexes list directly, so it must not include the refresh-header offset.
        List<NoticeImage> images = list.get(position).getImages();
        final Dialog dialog = new Dialog(this, R.style.family_style);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);
        // 8 dp is converted to pixels, for example density 2.0 gives 16 px of padding on every
        // side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (NoticeImage image : images) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(pad, pad, pad, pad);
            // Tapping any image closes the whole dialog, and so does touching outside it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Image paths are appended to UrlPath.noticeImg, so they arrive without that prefix.
            ImageLoader.getInstance().displayImage(UrlPath.noticeImg + image.getImage(), imageView,
                    MyApplication.getInstance().getOptions(R.mipmap.img_default_hor));
        }
        dialog.setContentView(scrollView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // The dialog is stretched to full screen width, with its height following the content.
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void startProgressDialog() {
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
            progressDialog = null;
        }
    }
}
