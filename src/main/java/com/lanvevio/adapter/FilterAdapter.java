/*
 * Shows search results as rows that use each contact's search-matched phone, with the name, pinyin
 * and phone highlighted. The row carries its PhoneData as a tag and the detail icon carries the
 * phone string. This lets the two listeners act without looking the entry up in the list. Tapping
 * a row opens the calling screen, and the detail icon opens the contact detail screen with
 * which=0.
 */
package com.lanvevio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.activity.CallingActivity;
import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.view.ColorTextView;
import com.jalritor.R;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
	private Context mContext;
	private List<ContactData> list;
	
	public FilterAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * Does not notify the list; the caller must redraw after setting data.
	 */
	public void setListData(List<ContactData> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public ContactData getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_filter, null);
			
			holder = new ViewHolder();
			holder.item = (LinearLayout) convertView.findViewById(R.id.list_item_filter);
			// Listeners are attached once at inflation; recycled rows only get fresh tags below.
			holder.item.setOnClickListener(callListener);
			holder.nameTextView = (ColorTextView) convertView.findViewById(R.id.contact_name);
			holder.phoneTextView = (ColorTextView) convertView.findViewById(R.id.contact_sign);
			holder.pinyinTextView = (ColorTextView) convertView.findViewById(R.id.contact_pinyin);
			holder.areaTextView = (TextView) convertView.findViewById(R.id.contact_area);
			holder.detail = convertView.findViewById(R.id.ivDetail);
			holder.detail.setOnClickListener(detailListener);
			holder.llyt_signAndarea = (LinearLayout) convertView.findViewById(R.id.llyt_signAndarea);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ContactData cd = list.get(position);
		// The search-matched phone feeds the area, both tags and the phone highlight.
		PhoneData pd = cd.getSearchPhoneData(mContext);

		// callListener reads this PhoneData back from the tag.
		holder.item.setTag(pd);
		
		String phone = pd.getPhone();
		String area = pd.getArea();
		
		holder.areaTextView.setText(area);
		holder.detail.setTag(phone);
		
		// Same mapping as the contacts list: PY "ZSF" with matchPY "ZS" gives index 0, so the
		// first two name characters are highlighted; errors are printed and skipped.
		if (cd.matchPY != null) {
			try {
				holder.pinyinTextView.setShortText(cd.pinyin, cd.matchPY);
				if (cd.matchPY.length() == cd.name.length()) {
					holder.nameTextView.setShortText(cd.name, cd.name);
				} else {
					int index = cd.PY.indexOf(cd.matchPY);
					holder.nameTextView.setShortText(cd.name,cd.name.substring(index, index + cd.matchPY.length()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (cd.isEngilshName) {
			holder.nameTextView.setText(cd.name, cd.matchPinyin);
		} else {
			holder.nameTextView.setText(cd.name, cd.matchName != null ? cd.matchName : null);
			holder.pinyinTextView.setText(cd.pinyin, cd.matchPinyin != null ? cd.matchPinyin : null);
		}
		holder.pinyinTextView.setVisibility(cd.isEngilshName ? View.GONE : View.VISIBLE);
		holder.phoneTextView.setText(pd.getDisplayPhone(), pd.getHighlightSearchPhone(cd.matchPhone));
		// This checks the contact's phone field, while callListener checks the phone of the tagged
		// PhoneData.
		if("58".equals(cd.phone)){
			holder.llyt_signAndarea.setVisibility(View.GONE);
		} else{
			holder.llyt_signAndarea.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		View item;
		ColorTextView nameTextView;
		ColorTextView phoneTextView;
		ColorTextView pinyinTextView;
		TextView areaTextView;
		LinearLayout llyt_signAndarea;
		View detail;
	}
	
	View.OnClickListener detailListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,ContactDetailActivity.class);
			intent.putExtra("phone",(String) v.getTag());
			// The call-log adapter passes 1 here.
			intent.putExtra("which",0);
			mContext.startActivity(intent);
		}
	};
	
	View.OnClickListener callListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PhoneData p = (PhoneData) v.getTag();
			// This fixed number opens detail instead of a call; other numbers reach the calling
			// screen with the phone only and no name.
			if("58".equals(p.getPhone())){
				Intent intent = new Intent(mContext,ContactDetailActivity.class);
				intent.putExtra("phone",p.getPhone());
				mContext.startActivity(intent);
			}else{
				Intent intent = new Intent(mContext,CallingActivity.class);
				intent.putExtra("phone",p.getPhone());
				mContext.startActivity(intent);
			}
		}
	};
	
}
