/*
 * Binds contacts to rows with alphabetical section headers, search highlighting and an optional
 * recommend-selection mode. setListData builds a map from each alpha key to its first position.
 * getView uses that map to show a header only on the first row of each group, and callers can
 * query it through getAlphaIndexed. setSearchText switches rows between plain and highlighted
 * rendering, and it also decides which phone a click uses. One click listener serves all tappable
 * views, telling them apart by id and reading the Integer position tag set in getView. In
 * recommend mode, taps toggle the contact's recommend flag and notify the registered
 * OnSelectedLis.
 */
package com.lanvevio.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.activity.CallingActivity;
import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.activity.RecommendActivity;
import com.lanvevio.activity.TicketActivity;
import com.lanvevio.view.ColorTextView;
import com.jalritor.R;
import com.wjt.extralib.utils.Phone;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.PlaceUtil;

import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

	private Context mContext;
	private List<ContactData> list;
	/**
	 * Set only by setSearchText; when true, section headers are hidden and the search-matched
	 * phone is used for display and clicks.
	 */
	private boolean searchMode;
	/**
	 * Fixed at construction; when true, ordinary contacts show a checkbox instead of the detail
	 * icon, and row taps toggle selection instead of calling.
	 */
	private boolean isRecommend;
	
	/**
	 * Example: alphas A, A, B give {A:0, B:2}; a header appears only at the first occurrence, so a
	 * list not grouped by alpha shows only one header per key.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

	public ContactsAdapter(Context context,boolean recommed) {
		mContext = context;
		isRecommend = recommed;
	}

	public void setListData(List<ContactData> list) {
		this.list = list;
		alphaIndexer.clear();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ContactData cd = list.get(i);
				String alpha = cd.alpha;
				// Only the first index of each key is kept, because later rows of the same group
				// must not get a header.
				if (!alphaIndexer.containsKey(alpha)) {
					alphaIndexer.put(alpha, i);
				}
			}
		}
		
		if (list != null) {
			// Notification runs while holding the list's lock, so it cannot overlap other code
			// that locks the same list object.
			synchronized (list) {
				notifyDataSetChanged();
			}
		} else {
			notifyDataSetChanged();
		}
		Log.d("ContactsAdapter", "setListData alphaIndexer size = " + alphaIndexer.size());
	}
	
	/**
	 * Sets the flag on every contact and redraws; setListData must have supplied a list first.
	 */
	public void setSelectedAll(boolean recommed){
		for(ContactData cd:list){
			cd.recommend = recommed;
				
		}
		notifyDataSetChanged();
	}
	

	public int getAlphaIndexed(String alpha) {
		// Returns -1 when the key has no rows.
		return alphaIndexer != null && alphaIndexer.containsKey(alpha) ? alphaIndexer.get(alpha) : -1;
	}

	public void setSearchText(String text) {
		// Null or empty text turns search mode off; it does not redraw by itself.
		this.searchMode = text != null && text.length() > 0;
	}

	@Override
	public int getCount() {
		return list == null || list.size() == 0 ? 0 : list.size();
	}

	@Override
	public ContactData getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_contact, null);

			holder = new ViewHolder();
			holder.item = (LinearLayout) convertView.findViewById(R.id.layout_enter);
			holder.item.setOnClickListener(clickListener);
			holder.selectionView = convertView.findViewById(R.id.head_lauout);
			holder.alphaTextView = (TextView) convertView.findViewById(R.id.head_text);
			holder.nameTextView = (ColorTextView) convertView.findViewById(R.id.contact_name);
			holder.phoneTextView = (ColorTextView) convertView.findViewById(R.id.contact_sign);
			holder.pinyinTextView = (ColorTextView) convertView.findViewById(R.id.contact_pinyin);
			holder.areaTextView = (TextView) convertView.findViewById(R.id.contact_area);			
			holder.ivDetail = convertView.findViewById(R.id.ivDetail);
			holder.recomview=convertView.findViewById(R.id.bt_recom);
			holder.ivDetail.setOnClickListener(clickListener);
			holder.cbRecommend= (CheckBox) convertView.findViewById(R.id.cbRecommend);
			holder.cbRecommend.setOnClickListener(clickListener);
			holder.recomview.setOnClickListener(clickListener);
			holder.llyt_signAndarea = (LinearLayout) convertView.findViewById(R.id.llyt_signAndarea);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each tappable view carries the position so clickListener can fetch the contact.
		holder.cbRecommend.setTag(position);
		holder.item.setTag(position);
		holder.ivDetail.setTag(position);
		holder.recomview.setTag(position);

		ContactData cd = list.get(position);
		

		// The area text is always taken from the default phone, even in search mode where pd is
		// replaced below.
		PhoneData pd = cd.getDefaultPhoneData(mContext);

		String area = pd.getArea();
		holder.areaTextView.setText(area);

		// Example with {A:0, B:2}: row 2 shows header B and row 3 shows none.
		int indexer = alphaIndexer.get(cd.alpha);

		holder.selectionView.setVisibility(indexer == position && !searchMode ? View.VISIBLE : View.GONE);
		holder.alphaTextView.setText(cd.alpha);

		if (searchMode) {
			pd = cd.getSearchPhoneData(mContext);
			// A pinyin match highlights the whole name when its length equals the name's.
			// Otherwise its index in PY picks the name characters to highlight. Example: PY "ZSF"
			// and matchPY "SF" give index 1, so substring(1, 3) is highlighted. Any exception is
			// caught and printed, so the row still renders.
			if (cd.matchPY != null) {
				try {
					holder.pinyinTextView.setShortText(cd.pinyin, cd.matchPY);
					if (cd.matchPY.length() == cd.name.length()) {
						holder.nameTextView.setShortText(cd.name, cd.name);
					} else {
						int index = cd.PY.indexOf(cd.matchPY);
						holder.nameTextView.setShortText(cd.name, cd.name.substring(index, index + cd.matchPY.length()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cd.isEngilshName) {
				holder.nameTextView.setText(cd.name, cd.matchPinyin);
			} else {
				holder.pinyinTextView.setText(cd.pinyin, cd.matchPinyin);
				holder.nameTextView.setText(cd.name, cd.matchName != null ? cd.matchName : null);
			}
			holder.phoneTextView.setText(pd.getDisplayPhone(), pd.getHighlightSearchPhone(cd.matchPhone));
			holder.pinyinTextView.setVisibility(cd.isEngilshName ? View.GONE : View.VISIBLE);
		} else {
			holder.pinyinTextView.setVisibility(View.GONE);
			holder.nameTextView.setText(cd.name);
			holder.phoneTextView.setText(pd.getDisplayPhone());
		}
		
		// Colours, the detail icon and the recommend checkbox are reset before the special cases,
		// so a recycled row loses an earlier red style or checkbox.
		holder.areaTextView.setTextColor(mContext.getResources().getColorStateList(R.drawable.textcolor_gray_white));
		
		((ImageView) holder.ivDetail).setImageResource(R.drawable.xiangqing_selector);
		holder.cbRecommend.setVisibility(View.GONE);
		holder.ivDetail.setVisibility(View.VISIBLE);

		// Special styling keys off the contact's first phone entry, not the displayed pd.
		if (cd.phones.get(0).getPhone().equals("075500000000")) {
			holder.phoneTextView.setTextColor(mContext.getResources().getColorStateList(R.drawable.textcolor_yellow_white));
			holder.recomview.setVisibility(View.GONE);
		} else if (cd.phones.get(0).getPhone().equals("4000000000")) {
			holder.phoneTextView.setTextColor(mContext.getResources().getColorStateList(R.drawable.textcolor_yellow_white));
			holder.recomview.setVisibility(View.GONE);
		} else if (cd.phones.get(0).getPhone().equals("95105105")) {
			holder.phoneTextView.setTextColor(Color.RED);
			holder.areaTextView.setTextColor(Color.RED);
			holder.areaTextView.setText("火车票订票");
			holder.recomview.setVisibility(View.GONE);
			((ImageView) holder.ivDetail).setImageResource(R.drawable.ic_more_red);
		} else {
			holder.phoneTextView.setTextColor(mContext.getResources().getColorStateList(R.drawable.textcolor_black_white));
			// The checkbox mirrors cd.recommend, which clickListener flips.
			if (isRecommend) {
				holder.recomview.setVisibility(View.GONE);
				holder.cbRecommend.setVisibility(View.VISIBLE);
				holder.ivDetail.setVisibility(View.GONE);
				holder.cbRecommend.setChecked(cd.recommend);
			} else {
				holder.cbRecommend.setVisibility(View.GONE);
				holder.ivDetail.setVisibility(View.VISIBLE);
				if (pd.getTone() == 1) {
					holder.recomview.setVisibility(View.GONE);
				} else {
					holder.recomview.setVisibility(View.GONE);
				}
			}

		}
		
		// A contact with this fixed name hides the phone and area block, and a row tap opens
		// detail instead of calling.
		if("58资讯".equals(cd.name)){
			holder.llyt_signAndarea.setVisibility(View.GONE);
			holder.recomview.setVisibility(View.GONE);
		}else{
			holder.llyt_signAndarea.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The phone is chosen the same way the row was rendered, so the click acts on the
			// number the user saw.
			int position = (Integer) v.getTag();
			ContactData cd = list.get(position);
			PhoneData pd;
			if (searchMode) {
				pd = cd.getSearchPhoneData(mContext);
			} else {
				pd = cd.getDefaultPhoneData(mContext);
			}
			// Toggles, redraws and notifies; setOnSelectedLis must have been called before this
			// path runs.
			if(v.getId()==R.id.cbRecommend){
				cd.recommend=!cd.recommend;
				notifyDataSetChanged();
				onSelectedLis.onSelectedLis();
			}
            else if(v.getId()==R.id.ivDetail){
                // The ticket number opens the ticket screen; any other number opens detail with
                // its phone and name.
                if ("95105105".equals(pd.getPhone())) {
    				Intent intent = new Intent(mContext,
    						TicketActivity.class);
    				mContext.startActivity(intent);
    			} else {
    				Intent intent = new Intent(mContext,ContactDetailActivity.class);
    				intent.putExtra("phone", pd.getPhone());
    				intent.putExtra("name", cd.name);				
    				mContext.startActivity(intent);
    			}
            }else if(v.getId()==R.id.layout_enter){
            	// In recommend mode a row tap behaves like the checkbox.
            	if (isRecommend) {
            		cd.recommend=cd.recommend?false:true;
            		notifyDataSetChanged();
            		onSelectedLis.onSelectedLis();
				}else {
            		if ("4000000000".equals(pd.getPhone())) {
            			// This fixed number is dialed through the system dialer, bypassing
            			// CallingActivity.
            			Phone.getInstance().callBySystem(mContext, "4000000000");
            		}else if ("58资讯".equals(cd.name)) {
        			     Intent intent1 = new Intent(mContext,
								ContactDetailActivity.class);
						intent1.putExtra("phone", pd.getPhone());
						mContext.startActivity(intent1);
					}else if ("95105105".equals(pd.getPhone())) {
						// Prefix the ticket number with the saved or the user's own area code
    					SharedPreferences sp0=mContext.getSharedPreferences("Ticket", Context.MODE_PRIVATE);
						 // Only when no code is saved is it derived from the user's own number; if
						 // that lookup finds nothing, a fixed code is used.
						 String code = sp0.getString("Code", null);
						 if(TextUtils.isEmpty(code)){
						  String	local=PlaceUtil.queryMobile(UserData.getInstance().phone);
						  if(local!=null){
							  code=PlaceUtil.queryTelecomCode(local);
						  }else{
							  code="0755";
						  }
						 }
	    				    Intent intent1 = new Intent(mContext,
									CallingActivity.class);
	    				    // The code is prepended with no separator, so "0755" gives
	    				    // "075595105105".
	    				    intent1.putExtra("phone", code+"95105105");
	    				    intent1.putExtra("name",cd.name);
	    					mContext.startActivity(intent1);
					}
            		
            		else{
    	    		// The default path opens the calling screen with the chosen phone and the
    	    		// contact's name.
    	    		Intent intent1 = new Intent(mContext,
							CallingActivity.class);
    				intent1.putExtra("phone", pd.getPhone());
    				intent1.putExtra("name",cd.name);
    				mContext.startActivity(intent1);
            		}
			}
       }else if(v.getId()==R.id.bt_recom){
    	    // The recommend button opens RecommendActivity for this contact's chosen phone.
    	    Intent intent=new Intent();
    	    intent.setClass(mContext, RecommendActivity.class);
    	    intent.putExtra("phone", pd.getPhone());
    	    intent.putExtra("name", cd.name);
    	    mContext.startActivity(intent);
       }
	  }
	};
	
	
	public void setOnSelectedLis(OnSelectedLis onSelectedLis) {
		this.onSelectedLis= onSelectedLis;
	}
	/**
	 * Called after every recommend toggle, from both the checkbox and a row tap.
	 */
	private OnSelectedLis onSelectedLis;
public interface OnSelectedLis{
		public void onSelectedLis();
	}

	private class ViewHolder {
		View item;
		LinearLayout llyt_signAndarea;
		View selectionView;
		TextView alphaTextView;
		ColorTextView nameTextView;
		ColorTextView phoneTextView;
		ColorTextView pinyinTextView;
		TextView areaTextView;
		View ivDetail;
		View recomview;
		CheckBox cbRecommend;
	}
}
