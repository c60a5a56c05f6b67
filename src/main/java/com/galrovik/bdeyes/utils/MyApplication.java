package com.galrovik.bdeyes.utils;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends Application {

	private static MyApplication instance;
	// 打开的界面，退出登录时全部关闭
	private List<Activity> activities = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance works for everything started later.
		instance = this;
		// xUtils and ImageLoader must be initialised here, before any activity uses x.http(),
		// x.view() or ImageLoader.
		x.Ext.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * 图片加载配置：加载中、地址为空和加载失败都显示drawable
	 */
	public DisplayImageOptions getOptions(int drawable) {
		// Builds a new options object on each call; images are cached in memory and on disk.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(drawable)
				.showImageForEmptyUri(drawable)
				.showImageOnFail(drawable)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void removeAll() {
		// Loops over a copy, so changes to the list during the loop cannot break the iteration.
		for (Activity activity : new ArrayList<>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
