package com.galrovik.bdeyes.first;

import android.view.View;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 软件说明
 */
@ContentView(R.layout.activity_explain)
public class ExplainActivity extends BaseActivity {

    @ViewInject(R.id.top_text)
    private TextView top_text;

    /**
     * This is a static page: only the title is set, and back closes it.
     */
    @Override
    public void initWidget() {
        top_text.setText("软件说明");
    }

    @Event(R.id.top_back)
    private void widgetClick(View v) {
        finish();
    }
}
