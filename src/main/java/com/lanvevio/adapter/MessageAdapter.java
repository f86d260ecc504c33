/*
 * Lists MessageData rows in one of two layouts chosen by isMsg: message rows with a content line
 * and a checkbox, or detail rows that show the activity time in place of the content. Every row
 * shows a title, a time and an icon for the activity state. In message mode, isDelMsg reveals the
 * checkboxes, and ticking one writes the choice back into its MessageData, so the selection
 * survives view recycling and can be read from the list afterwards.
 */
package com.lanvevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.data.MessageData;
import com.jalritor.R;
import com.wjt.extralib.utils.Utils;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private List<MessageData> list;
	private Context mContext;

	/**
	 * isMsg picks the layout at inflation, so set it before rows are first drawn; recycled views
	 * keep the layout and holder they were made with, and holders made while isMsg was false have
	 * no chooseCb.
	 */
	private boolean isMsg;
	private boolean isDelMsg;
	private boolean editMode;

	public MessageAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(List<MessageData> list) {
		this.list = list;
	}

	public void isMsg(boolean ismsg) {
		this.isMsg = ismsg;
	}

	public void isDelMsg(boolean isdelmsg) {
		this.isDelMsg = isdelmsg;
		// Only this setter refreshes the list; setList, isMsg and setEditMode need a separate
		// notifyDataSetChanged.
		notifyDataSetChanged();
	}

	public boolean getDelMsg() {
		return isDelMsg;
	}

	public void setEditMode(boolean edit) {
		editMode = edit;
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, though getItem still expects a list.
		return list == null ? 0 : list.size();
	}

	@Override
	public MessageData getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(isMsg ? R.layout.layout_msg_item : R.layout.layout_item_msgdetail, null);
			holder = new ViewHolder();
			holder.titleTextView = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.tvContent);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.tvDate);
			holder.stateView = (ImageView) convertView.findViewById(R.id.iv_msg_state);
			if (isMsg) {
				holder.chooseCb = (CheckBox) convertView.findViewById(R.id.cbSelect);
				holder.chooseCb.setOnClickListener(clickListener);
			}

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MessageData message = list.get(position);
		holder.titleTextView.setText(message.getTitle());
		holder.contentTextView.setText(isMsg ? message.getContent() : message.getActivityTime());
		holder.timeTextView.setText(message.getTimeString());
		if (isMsg) {
			// The row position is stored on the checkbox so the shared clickListener knows which
			// message to update.
			holder.chooseCb.setTag(position);
			holder.chooseCb.setVisibility(isDelMsg ? View.VISIBLE : View.GONE);
			holder.chooseCb.setChecked(message.isSelected());
		}

		// States 0 and 1 pick an icon, while 2 and any other value clear the image with resource
		// 0, so a recycled row does not keep the previous icon.
		switch (message.getActivityState()) {
		case 0:
			holder.stateView.setImageResource(R.drawable.ic_news_past);
			break;

		case 1:
			holder.stateView.setImageResource(R.drawable.ic_action);
			break;

		case 2:
			holder.stateView.setImageResource(0);
			break;

		default:
			holder.stateView.setImageResource(0);
			break;
		}

		Utils.linkUrlInTextView(holder.contentTextView);

		return convertView;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cbSelect:
				CheckBox ib = (CheckBox) v;
				int position = (Integer) v.getTag();
				MessageData message = list.get(position);
				message.setSelected(ib.isChecked());
				break;

			default:
				break;
			}
		}
	};

	private class ViewHolder {
		TextView titleTextView;
		TextView contentTextView;
		TextView timeTextView;
		ImageView stateView;
		CheckBox chooseCb;
	}

	private boolean canAction(String action) {
		boolean can = false;
		try {
			Class.forName("com.dotalk.activity." + action);
			can = true;
		} catch (ClassNotFoundException e) {

		}
		return can;
	}
}
