package com.galrovik.bdeyes.utils.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over the caller's own list: rows are read from mDatas, the list instance
 * the caller passed in, so the caller changes it in place and then calls a notify method.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

	protected Context mContext;
	protected List<T> mDatas;
	protected LayoutInflater mInflater;

	public BaseRecyclerAdapter(Context context, List<T> datas) {
		this.mContext = context;
		this.mDatas = datas;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(BaseRecyclerViewHolder holder, int position) {
		showViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows instead of failing.
		return mDatas == null ? 0 : mDatas.size();
	}

	/**
	 * Makes datas the adapter's data (not appended: passing the list already held changes nothing).
	 */
	public void addItem(List<T> datas) {
		// This alone does not redraw; call a notify method afterwards.
		this.mDatas = datas;
	}

	protected abstract BaseRecyclerViewHolder newViewHolder(ViewGroup parent, int viewType);

	protected abstract void showViewHolder(BaseRecyclerViewHolder holder, int position);
}
