package com.galrovik.bdeyes.utils.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrovik.bdeyes.utils.MyApplication;

import org.xutils.x;

public abstract class BaseActivity extends AppCompatActivity {

	protected MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = MyApplication.getInstance();
		// Registered so MyApplication.removeAll can finish it on logout.
		app.addActivity(this);
		// Views are injected before initWidget, so subclasses find their fields already bound.
		x.view().inject(this);
		initWidget();
	}

	public abstract void initWidget();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.removeActivity(this);
	}
}
