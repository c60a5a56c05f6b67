/*
 * Shows received messages as rows with their text, a relative time, and two buttons, accept and
 * delete. Taps on either button are passed, with the row position, to a CallBackMessage owned by
 * the screen.
 */
package com.galrovik.bdeyes.first.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.fragment.CallBackMessage;
import com.galrovik.bdeyes.model.MyMessages;
import com.galrovik.bdeyes.utils.StringUtils;
import com.galrovik.bdeyes.utils.base.BaseRecyclerAdapter;
import com.galrovik.bdeyes.utils.base.BaseRecyclerViewHolder;

import java.util.List;

public class MessageAdapter extends
		BaseRecyclerAdapter<MyMessages> {


	private CallBackMessage callBack;

	public MessageAdapter(Context context, List<MyMessages> datas, CallBackMessage callBackMessage) {
		super(context, datas);
		this.callBack = callBackMessage;
	}

	@Override
	protected void showViewHolder(BaseRecyclerViewHolder holder, final int position) {
		ViewHolder viewHolder = (ViewHolder) holder;
		// Binding is handed to the holder, which also needs the position for its click listeners.
		viewHolder.bindData(mDatas.get(position),position);
	}

	@Override
	protected BaseRecyclerViewHolder newViewHolder(
			ViewGroup parent, int viewType) {
		View mView = mInflater.inflate(R.layout.item_messages_recyclerview, parent,
				false);
		ViewHolder viewHolder = new ViewHolder(mView);
		return viewHolder;
	}

	class ViewHolder extends BaseRecyclerViewHolder{
		private TextView tv_messages_show; //消息内容
		private TextView tv_messages_time; //消息时间
		private TextView set_up_ok; //开启消息
		private TextView set_up_clear; //删除消息


		public ViewHolder(View itemView) {
			super(itemView);
			tv_messages_show = (TextView) itemView.findViewById(R.id.tv_messages_show);
			tv_messages_time = (TextView) itemView.findViewById(R.id.tv_messages_time);
			set_up_ok = (TextView) itemView.findViewById(R.id.set_up_ok);
			set_up_clear = (TextView) itemView.findViewById(R.id.set_up_clear);


		}

		public void bindData(MyMessages myMessages, final int position) {
			tv_messages_show.setText(myMessages.getContent());
			//时间处理
			String time = StringUtils.compareDate2(Long.parseLong(myMessages.getC_time()));
			tv_messages_time.setText(time);
			// a reused row may still read 已接受 from the message accepted in it
			set_up_ok.setText("接受");

			// Listeners are set again on each bind, so taps report this bind's position rather
			// than the one the recycled view held before.
			set_up_clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callBack.selectClear(position);
				}
			});
			set_up_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The accept button itself is passed along with the position, so the receiver
					// can act on that view.
					callBack.selectOK(position,set_up_ok);
				}
			});

		}


	}
}
