/*
 * Shows the details of one phone number: the numbers of the matching contact, or the bare number
 * of a stranger, plus their recent calls, in two panes of a ScrollLayout switched by two radio
 * tabs. onCreate looks up the ContactData for the "phone" extra, then init picks one of three
 * layouts by that number: a service page, an info page with three web links, or the normal view
 * built by initContact and addCallLog. Choosing a default number saves it and sends the
 * "com.wjt.contact.update" broadcast, which this activity also receives. Its receiver swaps in the
 * fresh ContactData with the same contact_id and runs init again.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.OnViewChangeListener;
import com.lanvevio.view.ScrollLayout;
import com.jalritor.R;
import com.wjt.extralib.utils.Phone;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;
import com.wjt.lib.objects.CallData;
import com.wjt.lib.objects.CallData.Record;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 联系人详细页面
 */
public class ContactDetailActivity extends AdsActivity implements OnClickListener,OnViewChangeListener{
	/**
	 * linContactDetail holds the number rows and linCallLog the call rows; both are looked up only
	 * in the normal branch of init.
	 */
	private LinearLayout linContactDetail,linCallLog;
	/**
	 * Null when no contact matches phone; initContact then takes the stranger path, and onClick
	 * falls back to the raw number for the name.
	 */
	private ContactData cd;
	private String phone;
	private CheckBox cbEnshrine;
	private RadioButton rbNumber,rbCallLog;
	private View ivAddContact;
	/**
	 * One box per entry of cd.phones, in the same order, so checkListener turns a clicked box into
	 * its PhoneData by index.
	 */
	private CheckBox[] checkBoxs;
	private ScrollLayout sl;
	private TextView tvName;
	/**
	 * Tab indicator views; slideanim moves one and then swaps their visibility.
	 */
	private View vselectn,vselectc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_detaill);
		// Must not be null, since init calls phone.equals on it.
		phone = getIntent().getStringExtra("phone");
		cd = ContactUtil.getInstance().getContactData(phone);
		init();
		// Registered here and unregistered in onDestroy; the receiver rebuilds the page through
		// init, so it relies on the content view set above.
		IntentFilter filter = new IntentFilter("com.wjt.contact.update");
	    registerReceiver(receiver, filter);
	    initAdsView();
	}
	/**
	 * Builds the page for phone; the receiver runs it again, so each branch must cope with a
	 * second run (listeners are simply set again, initContact clears its panels, kefu guards
	 * against adding twice).
	 */
	private void init(){
		setCustomTitle(R.string.contactdetailtl);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		
		tvName = (TextView)findViewById(R.id.tvName);
		cbEnshrine = (CheckBox)findViewById(R.id.cbEnshrine);
		
		// Service number: favourites are hidden and the contact view is replaced by the service
		// info from kefu.
		if(phone.equals("075500000000")){
			cbEnshrine.setVisibility(View.GONE);
			kefu();
		}else if ("58".equals(phone)) {
			tvName.setText("58资讯");
			cbEnshrine.setVisibility(View.GONE);
			findViewById(R.id.linc).setVisibility(View.GONE);
			findViewById(R.id.llyt_zixun).setVisibility(View.VISIBLE);
			
			int[] ids = new int[]{R.id.llyt_zhaopin,R.id.llyt_zufang,R.id.llyt_jiazheng};
			for (int idd : ids) {
				findViewById(idd).setOnClickListener(this);
			}
			
		}else{
			cbEnshrine.setOnClickListener(this);
			ivAddContact = findViewById(R.id.ivAddContact);
			
			rbNumber = (RadioButton)findViewById(R.id.rbNumber);
			rbNumber.setOnCheckedChangeListener(checkedChangeLis);
			rbCallLog = (RadioButton)findViewById(R.id.rbCallLog);
			rbCallLog.setOnCheckedChangeListener(checkedChangeLis);
			
			vselectn = findViewById(R.id.ivTabSelectn);
			vselectc = findViewById(R.id.ivTabSelectc);
			
			linContactDetail = (LinearLayout)findViewById(R.id.linContact);
			linCallLog = (LinearLayout)findViewById(R.id.linCallLog);
			
			sl = (ScrollLayout)findViewById(R.id.slContactDetail);
			// Swiping between panes reports back through OnViewChange, which keeps the checked tab
			// in step.
			sl.SetOnViewChangeListener(this);
			sl.setGuide(false);
			initContact();	
			
			// An extra "which" of 1 opens with the call-log pane; checking rbCallLog also fires
			// checkedChangeLis, which runs the tab slide.
			if(getIntent().getIntExtra("which", 0)==1){
				sl.setCurlayout(1);
				rbCallLog.setChecked(true);
			}
		}
	}
	/**
	 * Fills the service page with one inflated view of five underlined links, each handled by a
	 * case in onClick.
	 */
	private void kefu(){
		tvName.setText("拨拨客服");
		LinearLayout linp = (LinearLayout)findViewById(R.id.linContactDetail);
		findViewById(R.id.linc).setVisibility(View.GONE);
		// A rebuild by the update broadcast keeps the info added the first time.
		if (linp.findViewById(R.id.tv_serverPhone) != null)
			return;
		View v = LayoutInflater.from(this).inflate(R.layout.layout_item_kefuinfo, null);
		
		TextView tvPhone = (TextView)v.findViewById(R.id.tv_serverPhone);
		Tools.underlineTextView(tvPhone);
		tvPhone.setOnClickListener(this);
		
		TextView tvWap = (TextView)v.findViewById(R.id.tv_severwap);
		Tools.underlineTextView(tvWap);
		tvWap.setOnClickListener(this);
		
		TextView tvtb = (TextView)v.findViewById(R.id.tv_taobao);
		Tools.underlineTextView(tvtb);
		tvtb.setOnClickListener(this);
		
		TextView tvsina = (TextView)v.findViewById(R.id.tv_sina);
		Tools.underlineTextView(tvsina);
		tvsina.setOnClickListener(this);
		
		TextView tvtencet = (TextView)v.findViewById(R.id.tv_tencent);
		Tools.underlineTextView(tvtencet);
		tvtencet.setOnClickListener(this);
		
		
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		linp.addView(v);
	}
	/**
	 * Fills both panes for either a stranger or a saved contact, then applies one fixed name
	 * override.
	 */
	private void initContact(){
		// The call-log panel is cleared once here, so the rows of each phone add up and a rebuild
		// by the update broadcast does not duplicate them.
		linCallLog.removeAllViews();
		PhoneData pd = null;
		if(cd != null){
			 // The default number is read up front; its tone later decides whether the recommend
			 // widget is shown.
			 pd = cd.getDefaultPhoneData(this);
		}
		// Stranger: no ContactData or no numbers, so rows come from the call log data for the raw
		// number instead.
		if(cd==null||cd.phones==null||cd.phones.size()==0){//陌生人
			tvName.setText("未命名");
			ivAddContact.setVisibility(View.VISIBLE);
			cbEnshrine.setVisibility(View.GONE);
			ivAddContact.setOnClickListener(this);
			CallData cal = CallLogUtil.getInstance().getCallData(phone);
			if(cal!=null){
				linContactDetail.removeAllViews();
				
				View v = LayoutInflater.from(this).inflate(R.layout.list_item_contactdetail, null);
				((TextView)v.findViewById(R.id.tvPhone)).setText(Tools.phoneSubsection(phone));
				((TextView)v.findViewById(R.id.tvArea)).setText(cal.getArea()!=null?cal.getArea():"");
				CheckBox cbDefault = (CheckBox)v.findViewById(R.id.cbDefault);
				cbDefault.setVisibility(View.GONE);

				linContactDetail.addView(v);
				// The recommend widget is offered only when Utils.isPhoneNumber accepts the
				// number.
				if(Utils.isPhoneNumber(phone)){
					View recom = LayoutInflater.from(this).inflate(R.layout.widget_recommend,null);
					recom.findViewById(R.id.ivRecom).setOnClickListener(this);
					((TextView)recom.findViewById(R.id.tv_recompro)).setText(Html.fromHtml(getResources().getString(R.string.recom_gift)));
					linContactDetail.addView(recom);
				}
			}else{
				// No call data at all: the number pane shows a hint and addCallLog below adds
				// nothing for the null.
				linContactDetail.removeAllViews();
				TextView tvpro = (TextView) LayoutInflater.from(this).inflate(R.layout.widget_nullpro, null);
				tvpro.setText("没有任何号码");
				linContactDetail.addView(tvpro);
			}
			addCallLog(cal);
			
		} else {
			// Saved contact: one row per number, each followed by that number's calls appended to
			// the shared call-log pane.
			ivAddContact.setVisibility(View.GONE);
			cbEnshrine.setChecked(cd.getFavorite(this));
			setTitleButton(R.id.tv_right, R.drawable.bianji, R.string.title_null, this);
			tvName.setText(cd.name);
			linContactDetail.removeAllViews();
			// Rebuilt on every run so its length always matches the current cd.phones.
			checkBoxs = new CheckBox[cd.phones.size()];
			int size = cd.phones.size();
			for(int i=0;i<size;i++){
				PhoneData p = cd.phones.get(i);
				View v = LayoutInflater.from(this).inflate(R.layout.list_item_contactdetail, null);
				((TextView)v.findViewById(R.id.tvPhone)).setText(Tools.phoneSubsection(p.getPhone()));
				((TextView)v.findViewById(R.id.tvArea)).setText(p.getArea());
				CheckBox cb = (CheckBox)v.findViewById(R.id.cbDefault);
				// == compares references, so a box is checked only when getDefaultPhoneData
				// returns the very object held in cd.phones.
				cb.setChecked(p == cd.getDefaultPhoneData(this));
				checkBoxs[i] = cb;
				cb.setOnClickListener(checkListener);
				View item = v.findViewById(R.id.item);
				// The tag carries the PhoneData that contactitemLis dials.
				item.setTag(p);
				item.setOnClickListener(contactitemLis);
				linContactDetail.addView(v);
				// Each number adds up to five rows; three numbers with ten calls each give fifteen
				// rows.
				addCallLog(CallLogUtil.getInstance().getCallData(p.getPhone()));
			}
			// The recommend widget appears only when the default number has tone 1.
			if(pd!=null&&pd.getTone()==1){
				View recom = LayoutInflater.from(this).inflate(R.layout.widget_recommend,null);
				recom.findViewById(R.id.ivRecom).setOnClickListener(this);
				((TextView)recom.findViewById(R.id.tv_recompro)).setText(Html.fromHtml(getResources().getString(R.string.recom_gift)));
				linContactDetail.addView(recom);
			}
			// Checked after all numbers are added, so the hint shows only when none of them had
			// any calls.
			if(linCallLog.getChildCount()==0){
				TextView tvpro = (TextView) LayoutInflater.from(this).inflate(R.layout.widget_nullpro, null);
				tvpro.setText(Html.fromHtml(getResources().getString(R.string.callLogpro)));
				linCallLog.addView(tvpro);
			}
		} 
		// Applies after either branch, replacing whatever name was set above.
		if("4000000000".equals(phone))
			tvName.setText("易贷低息贷款");
	}
	
	/**
	 * 添加通话记录到底部
	 * @param calldata 要添加的通话记录
	 */
	private void addCallLog(CallData calldata){
		// Null or empty data adds nothing. The rows are appended after those of earlier calls;
		// initContact clears the panel before the first.
		if(calldata==null||calldata.recordList==null)
			return;
		if(calldata.recordList.size()==0)
			return;
		// count is raised after each row and the loop stops once it exceeds 5: rows one to five
		// lift it to 2..6, and at 6 the loop breaks, so at most five rows per CallData.
		int count = 1;
		Iterator<Record> iterator = calldata.recordList.iterator();
		while (iterator.hasNext()) {
			Record rc = iterator.next();
			View v = LayoutInflater.from(this).inflate(R.layout.list_item_calldetail, null);
			((TextView)v.findViewById(R.id.tvPhone)).setText(Tools.phoneSubsection(calldata.getPhone()));
			// Any type other than incoming or outgoing gets the missed-call icon.
			switch (rc.type) {
			case CallLog.Calls.INCOMING_TYPE:
				((ImageView)v.findViewById(R.id.calld_type)).setImageResource(R.drawable.laidian);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				((ImageView)v.findViewById(R.id.calld_type)).setImageResource(R.drawable.qudian);
				break;
			case CallLog.Calls.MISSED_TYPE:
				((ImageView)v.findViewById(R.id.calld_type)).setImageResource(R.drawable.weijie);
				break;
			default:
				((ImageView)v.findViewById(R.id.calld_type)).setImageResource(R.drawable.weijie);
				break;
			}
			((TextView)v.findViewById(R.id.tvArea)).setText(calldata.getArea()!=null?calldata.getArea():"");
			((TextView)v.findViewById(R.id.tvTime)).setText(Tools.prettyDateFormat(rc.time));
			View del = v.findViewById(R.id.calldetailItemDel);
			// The delete view carries the single Record, while the row itself carries the whole
			// CallData for dialing.
			del.setTag(rc);
			del.setOnClickListener(delLis);
			View item = v.findViewById(R.id.item);
			item.setTag(calldata);
			
			item.setOnClickListener(callitemLis);
			item.setOnLongClickListener(callitemLongLis);
			linCallLog.addView(v);
			if(++count>5)//最多显示5条
				break;
		}
	}
	/**
	 * Dials a tapped number row. The fixed number goes straight to the system dialer. A number
	 * Tools.isCallPhone maps to "" is rejected. A result shorter than 9 characters needs a stored
	 * area code, from preference "localcode" or else "phonecode"; for example an 8-digit number
	 * with both empty gives the phone_area toast. Otherwise CallingActivity starts with phone,
	 * name and area.
	 */
	OnClickListener contactitemLis = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PhoneData p = (PhoneData) v.getTag();
			if("4000000000".equals(p.getPhone())){
				Phone.getInstance().callBySystem(ContactDetailActivity.this, "4000000000");
				return;
			}
			if("".equals(Tools.isCallPhone(p.getPhone())))
				showToast(R.string.phone_error);
			else if(Tools.isCallPhone(p.getPhone()).length()<9&&"".equals(getDefaultPreferences().getString("localcode", getDefaultPreferences().getString("phonecode",""))))
				showToast(R.string.phone_area);
			else {
				Intent intent = new Intent(ContactDetailActivity.this,CallingActivity.class);
				intent.putExtra("phone", p.getPhone());
				intent.putExtra("name", cd.name);
				intent.putExtra("area", p.getArea());
				startActivity(intent);
			}
		}
	};
	/**
	 * Dials the number of a call-log row's CallData, after the same validity check as the number
	 * rows.
	 */
	OnClickListener callitemLis = new OnClickListener() {//呼叫
		
		@Override
		public void onClick(View v) {
			CallData c = (CallData) v.getTag();
			if("".equals(Tools.isCallPhone(c.getPhone())))
				showToast(R.string.phone_error);
			else
					callPhone(c.getPhone());
		}
	};
	
	/**
	 * Returning true marks the long press as handled, so no click follows it.
	 */
	OnLongClickListener callitemLongLis = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};
	
	OnClickListener delLis = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showToast("delLis");
		}
	};
	/**
	 * Keeps the boxes acting as one radio group: the clicked box is checked and saved as default,
	 * the rest are cleared. The broadcast then returns to this activity's receiver, which rebuilds
	 * the page.
	 */
	OnClickListener checkListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			for(int i=0;i<checkBoxs.length;i++){
				if(checkBoxs[i]==v){
					checkBoxs[i].setChecked(true);
					cd.setDefaultPhone(ContactDetailActivity.this, cd.phones.get(i));
					Intent intent = new Intent("com.wjt.contact.update");
					sendBroadcast(intent);
				} else{
					checkBoxs[i].setChecked(false);
				}
			}
		}
	};
	/**
	 * Handles the title buttons, favourites, the add-contact button, service and info links and
	 * the recommend widget, by view id.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.tv_right://修改联系人
			try {
				// Opens the system contact editor; refreshContactDetail records the contact id and
				// is reset to -1 by the receiver and by onDestroy.
				Intent intenta = new Intent(Intent.ACTION_EDIT,Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(cd.contact_id)));
		        startActivityForResult(intenta,1);
		        UserData.getInstance().refreshContactDetail = cd.contact_id;
			} catch (Exception e) {
			}
			break;
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_serverPhone:
			Tools.callServer(this);
			break;
		case R.id.cbEnshrine://置顶
			CheckBox cb = (CheckBox)v;
			// The box has already toggled when onClick runs, so isChecked is the new state: with 4
			// favourites already set, a fifth is refused and the box unchecked again.
			int count = cd.getFavoriteCount(this);
			if(cb.isChecked() && count >= 4){
				showToast("置顶名额已满");
				cb.setChecked(false);
				return;
			}
			showToast(cb.isChecked()?"该联系人已置顶":"该联系人置顶已取消");
			cd.setFavorite(this,cb.isChecked());
			break;
		case R.id.ivAddContact:
			Tools.addContact(this, phone, "");
			break;
		case R.id.llyt_zhaopin:
			setUrlIntent("58招聘", "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5gGCmyqkpy3hHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZuhdaH17kyMIyRyGYRhOcHM78mgRbiN7bXjKv0yEkp7TVPg-wwdRCgv9kHDVyPyI8RhOgwNQ8nH-n0hCOnRKJmbqEij-yRyI8RMRauAFFXg7x0ZbLuMPPwYPVXg7o0Zb1p7RCNBddEN-onj7uNE&lat=39.904214&lon=116.40741300000002");
			break;
		case R.id.llyt_zufang:
			setUrlIntent("58租房", "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5yu6UhIWpA78FbQk5gKpIdbkpbPh0Luur7KcrH6VIM7y0LuAiMPvPhuFudTV0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE3Iy9LrZRvNDPVXHPCRy6isgRKiy_knR-w&lat=39.904214&lon=116.40741300000002");
			break;
		case R.id.llyt_jiazheng:
			setUrlIntent("58家政", "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5y6dmyOMXyNhHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZwvdMwYPdXNqP0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE307GiP-RCiNqdpgN3Ig-imMRni1DdiDE&lat=39.904214&lon=116.40741300000002");
			break;
		case R.id.tv_severwap://客服wap
			Tools.browseWeb(this,"http://wap.dialer.example");
			break;
		case R.id.tv_sina://新浪微博
			Tools.browseWeb(this, "http://weibo.com/dialer_official");
			break;
		case R.id.tv_tencent://腾讯微博
			Tools.browseWeb(this, "http://t.qq.com/dialer_official");
			break;
		case R.id.tv_taobao://客服淘宝
			Tools.browseWeb(this, "http://shop.dialer.example");
			break;
		case R.id.ivRecom:
			intent = new Intent();
			intent.setClass(this, RecommendActivity.class);
			intent.putExtra("phone", phone);
			// cd is null for strangers, so the raw number is passed as the name.
			intent.putExtra("name", cd==null? phone : cd.name);
			startActivity(intent);
			break;
		}
	}
	/**
	 * Opens a link inside WebViewActivity with the given title, rather than in an outside browser.
	 */
	private void setUrlIntent(String title,String url){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}
	/**
	 * Sends the launcher's install-shortcut broadcast; the shortcut starts CallingActivity with
	 * ACTION_CALL and this page's phone, and "duplicate" false asks the launcher not to add a
	 * second one.
	 */
	public void makeShortCut(String name){  
	      
	    Intent intent = new Intent(this,CallingActivity.class);  
	    intent.setAction(Intent.ACTION_CALL);  
	    intent.addCategory(Intent.CATEGORY_DEFAULT);  
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    intent.putExtra("phone", phone);
	      
	    Intent shotCut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
	    shotCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
	    shotCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);  
	      
	    // 不允许重复创建  
	    shotCut.putExtra("duplicate",false);  
	      
	    ShortcutIconResource shortcutIconResource = ShortcutIconResource.fromContext(this, R.drawable.bohao);  
	      
	    shotCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,shortcutIconResource);  
	      
	    // 发出广播  
	    sendBroadcast(shotCut);  
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate; the contact-detail refresh marker is also
		// reset.
		unregisterReceiver(receiver);
		UserData.getInstance().refreshContactDetail = -1;
	}
	
	/**
	 * Looks for the contact with the same contact_id in ContactUtil's list; if none matches, or cd
	 * is null for a stranger, cd stays as it was and init rebuilds from it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("com.wjt.contact.update".equals(action)) {
				List<ContactData> list = ContactUtil.getInstance().getList();
				for (ContactData contact : list) {
					if(contact!=null&&cd!=null&&contact.contact_id==cd.contact_id){
						cd = contact;
						break;
					}
				}
				init();
				UserData.getInstance().refreshContactDetail = -1;
			}
		}
	};
	@Override
	public void OnViewChange(int view) {
		RadioButton rb = view==0? rbNumber : rbCallLog;
		rb.setChecked(true);
	}
	/**
	 * Fires for the tab being checked and for the one being unchecked; slideanim only acts for the
	 * checked one.
	 */
	OnCheckedChangeListener checkedChangeLis = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			slideanim(v, isChecked);
			switch (v.getId()) {
			case R.id.rbNumber:
				sl.snapToScreen(1);
				break;
			case R.id.rbCallLog:
				sl.snapToScreen(0);
				break;
			}
		}
	};
	/**
	 * Slides the visible indicator by Tools.getWindowsWidth(0.5): left when the number tab is
	 * checked, right for the call-log tab. After the 300 ms animation the two indicators swap
	 * visibility, so the other one stands at the new tab.
	 */
	private void slideanim(View v, boolean isChecked) {
		int de = Tools.getWindowsWidth(0.5);
		if (isChecked) {
			switch (v.getId()) {
			case R.id.rbNumber:
				Animation am = new TranslateAnimation(0, -de,0,0);
				am.setDuration(300);
				vselectc.startAnimation(am);
				am.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						vselectn.setVisibility(View.VISIBLE);
						vselectc.setVisibility(View.INVISIBLE);
					}
				});
				break;
			case R.id.rbCallLog:
				Animation amy = new TranslateAnimation(0, de,0,0);
				amy.setDuration(300);
				vselectn.startAnimation(amy);
				amy.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						vselectc.setVisibility(View.VISIBLE);
						vselectn.setVisibility(View.INVISIBLE);
					}
				});
				break;
			}
		}
	}
}
