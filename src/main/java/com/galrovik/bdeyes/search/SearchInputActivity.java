/*
 * Search form screen. Each of its two time pickers writes the chosen time into its own text view,
 * and the user row opens CustomerActivity in single-pick mode, then shows the name that comes
 * back. The selectors are built in initWidget, which must run before any click can show them.
 */
package com.galrovik.bdeyes.search;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.widget.timer.TimeSelector;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_search_input)
public class SearchInputActivity extends BaseActivity {

	@ViewInject(R.id.top_text)
	private TextView top_text;
	@ViewInject(R.id.search_input_start_time)
	private TextView search_input_start_time;
	private TimeSelector timeSelector_start;
	private TimeSelector timeSelector_end;
	@ViewInject(R.id.search_input_end_time)
	private TextView search_input_end_time;
	@ViewInject(R.id.search_input_select_user)
	private TextView search_input_select_user;

	@Override
	public void initWidget() {
		top_text.setText("搜索");
		// Placeholder label, replaced once a user has been picked.
		search_input_select_user.setText("用户名");

		// Both selectors allow past times, so earlier records can be searched, up to the fixed end
		// date.
		timeSelector_start = new TimeSelector(SearchInputActivity.this, new TimeSelector.ResultHandler() {
			@Override
			public void handle(String time) {
				search_input_start_time.setText(time);
			}
		}, "2000-01-01 00:00", "2050-12-31 00:00");
		timeSelector_end = new TimeSelector(SearchInputActivity.this, new TimeSelector.ResultHandler() {
			@Override
			public void handle(String time) {
				search_input_end_time.setText(time);
			}
		}, "2000-01-01 00:00", "2050-12-31 00:00");
	}

	@Event({R.id.top_back, R.id.search_input_start_lay, R.id.search_input_end_lay, R.id.search_input_select_lay})
	private void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				finish();
				break;
			case R.id.search_input_start_lay:
				timeSelector_start.show();
				break;
			case R.id.search_input_end_lay:
				timeSelector_end.show();
				break;
			case R.id.search_input_select_lay:
				// Started with type "1" (pick one user); the chosen user's name comes back with
				// result code 1804.
				Intent intent = new Intent(this, CustomerActivity.class);
				intent.putExtra("type", "1");
				// The request code is not read back; onActivityResult tells the result apart by
				// its result code instead.
				startActivityForResult(intent, 0);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving CustomerActivity with back ends with RESULT_CANCELED and no data, so the label
		// keeps its previous text.
		if (resultCode == 1804 && data != null) {
			search_input_select_user.setText(data.getStringExtra("name"));
		}
	}
}
