package com.galrovik.bdeyes.utils.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One shared holder type, so BaseRecyclerAdapter can bind every subclass's rows.
 */
public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

	public BaseRecyclerViewHolder(View itemView) {
		super(itemView);
	}
}
