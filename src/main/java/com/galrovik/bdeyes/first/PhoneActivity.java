package com.galrovik.bdeyes.first;

import android.view.View;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改手机号（暂无后台接口，只有标题栏）
 */
@ContentView(R.layout.activity_phone)
public class PhoneActivity extends BaseActivity {

    @ViewInject(R.id.top_text)
    private TextView top_text;

    /**
     * Only the title is set; no phone number is read or sent from this page.
     */
    @Override
    public void initWidget() {
        top_text.setText("修改手机号");
    }

    @Event(R.id.top_back)
    private void widgetClick(View v) {
        finish();
    }
}
