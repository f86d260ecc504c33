/*
 * Binds grouped call-log entries to list rows in one of two modes. The normal mode has row click,
 * long-press and delete listeners. The edit mode shows checkboxes whose checked state comes from a
 * shared list of selected phone numbers. The caller supplies the data through setListData and the
 * listeners through the constructors. getView stores the row position and phone on child views as
 * tags, so those outside listeners can find the entry. The shown name prefers the system contact's
 * name over the record's own, and the detail icon opens the contact detail screen for the row's
 * phone.
 */
package com.lanvevio.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.activity.KeypadActivity;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.lib.objects.CallData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.utils.ContactUtil;

import java.util.ArrayList;
import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	/**
	 * Serves as the inflation context and as the starter of the detail screen; its type means
	 * callers must pass a KeypadActivity.
	 */
	private KeypadActivity mContext;

	private List<CallData> listData;

	/**
	 * Receives the row position as an Integer tag on the delete view.
	 */
	private View.OnClickListener delclickLis;
	private View.OnClickListener itemclicklis;
	private View.OnLongClickListener itemlongclicklis;
	/**
	 * Receives the row's phone string as the checkbox tag; it stays null in normal mode.
	 */
	private View.OnClickListener selectclickLis;

	/**
	 * Set only by the selection constructor; it decides whether each row shows the checkbox or the
	 * detail icon.
	 */
	private boolean isEdit = false;
	/**
	 * The caller's list reference is kept as given, so getView reads its current contents on each
	 * redraw.
	 */
	private ArrayList<String> selecters;

	/**
	 * Normal mode: selectclickLis stays null, so the hidden checkbox gets a null listener.
	 */
	public CallLogAdapter(KeypadActivity context,
			View.OnClickListener delclickLis, View.OnClickListener click,
			View.OnLongClickListener longlis) {
		mContext = context;
		this.delclickLis = delclickLis;
		this.itemclicklis = click;
		this.itemlongclicklis = longlis;

	}

	/**
	 * Edit mode: the delete and long-press listeners stay null and are set as such on every row.
	 */
	public CallLogAdapter(KeypadActivity context,
			ArrayList<String> selecters,
			View.OnClickListener selectclickLis,
			View.OnClickListener click) {
		mContext = context;
		isEdit = true;
		this.selecters = selecters;
		this.selectclickLis = selectclickLis;
		this.itemclicklis=click;

	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list after swapping data.
	 */
	public void setListData(List<CallData> list) {
		this.listData = list;
	}

	@Override
	public int getCount() {
		return listData == null ? 0 : listData.size();
	}

	@Override
	public CallData getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Listeners are attached only when a row is inflated; recycled rows keep them, and only
		// the tags below are refreshed.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_call_log, null);

			holder = new ViewHolder();

			holder.item = convertView.findViewById(R.id.layout_enter);
			holder.item.setOnClickListener(itemclicklis);
			holder.item.setOnLongClickListener(itemlongclicklis);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cbSelect);

			holder.cb.setOnClickListener(selectclickLis);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.call_log_name);
			holder.phoneTextView = (TextView) convertView
					.findViewById(R.id.call_log_phone);
			holder.areaTextView = (TextView) convertView
					.findViewById(R.id.call_log_area);
			holder.timeTextView = (TextView) convertView
					.findViewById(R.id.call_log_time);
			holder.typeImageView = (ImageView) convertView
					.findViewById(R.id.call_log_type);
			holder.detail = convertView.findViewById(R.id.ivDetail);
			holder.detail.setOnClickListener(detailListener);
			holder.delCallItem = convertView.findViewById(R.id.callItemDel);
			holder.delCallItem.setOnClickListener(delclickLis);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags must be rewritten on every bind because a recycled row now shows another position;
		// the item also carries its own row view under the listitem key.
		holder.item.setTag(R.id.position, Integer.valueOf(position));
		holder.item.setTag(R.id.listitem, convertView);
		holder.delCallItem.setTag(Integer.valueOf(position));

		CallData cd = listData.get(position);
		holder.cb.setTag(cd.getPhone());
		holder.detail.setTag(cd.getPhone());

		String name = cd.name;

		// The record's name is only a fallback; a non-empty contact name found by phone replaces
		// it.
		ContactData data = ContactUtil.getInstance().getContactData(
				cd.getPhone());
		if (data != null && !TextUtils.isEmpty(data.name)) {
			name = data.name;
		}

		String phone = cd.getDisplayPhone();
		String tmp = "";

		// Count suffix: a recordCount of 3 gives "(3)" appended with no space, and a count of 1
		// gives a single space.
		if (cd.getRecordCount() != 1) {
			tmp = String.format("(%d)", cd.getRecordCount());
		} else {
			tmp = " ";
		}

		// With no name, the phone goes into the name field and the phone field is blanked.
		if (TextUtils.isEmpty(name)) {
			holder.nameTextView.setText(phone + tmp);
			holder.phoneTextView.setText("");
		} else {
			holder.nameTextView.setText(name + tmp);
			holder.phoneTextView.setText(phone);
		}
		// Spaces are stripped before comparing, so a spaced display form still matches; a match
		// replaces any contact name with a fixed label.
		if ("075500000000".equals(phone.replaceAll(" ", ""))) {
			holder.nameTextView.setText("示例客服" + tmp);
			holder.phoneTextView.setText(phone);
		}
		if ("4000000000".equals(phone.replaceAll(" ", ""))) {
			holder.nameTextView.setText("示例热线" + tmp);
			holder.phoneTextView.setText(phone);
		}
		holder.areaTextView.setText(cd.getArea());

		int type = cd.getLastRecord().type;
		long time = cd.getLastRecord().time;

		// Types 1 and 2 each have their own icon; type 3 and any other value share one drawable.
		switch (type) {
		case 1:
			holder.typeImageView.setImageResource(R.drawable.laidian);
			break;
		case 2:
			holder.typeImageView.setImageResource(R.drawable.qudian);
			break;
		case 3:
			holder.typeImageView.setImageResource(R.drawable.weijie);
			break;
		default:
			holder.typeImageView.setImageResource(R.drawable.weijie);
		}
		holder.timeTextView.setText(Tools.prettyDateFormat(time));

		// Edit mode shows the checkbox, checked when the phone is in selecters, and hides the
		// detail icon; normal mode does the reverse.
		holder.cb.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		holder.cb.setChecked(isEdit ? selecters.contains(cd
				.getPhone()) : false);
		holder.detail.setVisibility(isEdit ? View.GONE : View.VISIBLE);

		return convertView;
	}

	private class ViewHolder {
		View item;
		CheckBox cb;
		TextView nameTextView;
		TextView phoneTextView;
		TextView areaTextView;
		TextView timeTextView;
		ImageView typeImageView;
		View detail;
		View delCallItem;
	}

	/**
	 * Reads the phone tag set in getView and passes which=1 to the detail screen.
	 */
	View.OnClickListener detailListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ContactDetailActivity.class);
			intent.putExtra("phone", (String) v.getTag());
			intent.putExtra("which", 1);
			mContext.startActivity(intent);
		}
	};

}
