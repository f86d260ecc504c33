/*
 * Runs a dial pad screen that lists the call log, filters contacts as digits are typed, and can
 * reopen itself in a mode for deleting several log entries at once. Digit buttons rebuild the
 * number in hintTextView. That view is given mHandler, whose CHANGEDIGITS case calls changeDigits,
 * which resizes the text, shows or hides the dial popup and calls filterContact. filterContact
 * then swaps the call list for a ranked contact list, or back again when the number is empty.
 * Broadcasts registered in onCreate slide the keypad in or out, clear the number, refresh the
 * balance and reload the log through mHandler. An instance started with isEdit true hides the
 * keypad and collects checked phones in selecters; when it returns, the launching instance resets
 * its call-type filter.
 */
package com.lanvevio.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lanvevio.adapter.CallLogAdapter;
import com.lanvevio.adapter.FilterAdapter;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.DigitsEditText;
import com.lanvevio.view.PopView;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.objects.CallData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeypadActivity extends AdsActivity implements OnClickListener,
		OnLongClickListener {
	/**
	 * Indexed by the digit button tag, in the same order as KEYS, so tag 9 plays the '0' tone and
	 * tag 10 ('#') plays TONE_DTMF_P.
	 */
	final static int[] TONES = {

	ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
			ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
			ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
			ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P };
	/**
	 * A character's position here is its index into KEY_PAD_NUMBER; for example '2' is at 1,
	 * giving "[2ABCacb]", and '0' is at 9, giving "[0]".
	 */
	public static final String KEY = "1234567890";

	/**
	 * The text appended when the button with tag i is pressed; init assigns tags in the order of
	 * ids.
	 */
	public static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "0", "#" };
	/**
	 * Regex character classes, one per key, in key order. Typing "26" builds "[2ABCacb][6MNOmno]",
	 * which finds "an", "Bo" or "26" anywhere in a contact's name, initials or phone.
	 */
	public static final String[] KEY_PAD_NUMBER = { "[1]", "[2ABCacb]",
			"[3DEFdef]", "[4GHIghi]", "[5JKLjkl]", "[6MNOmno]", "[7PQRSpqrs]",
			"[8TUVtuv]", "[9WXYZwxyz]", "[0]", "[#]" };

	/**
	 * popAddcontact opens from the add-contact button and is closed by btnnew, btnreset and
	 * btncancel; pop is the call-type chooser; popdial is shown while the number has text.
	 */
	private PopupWindow popAddcontact;
	private PopupWindow pop;
	private PopupWindow popdial;
	private View keypadView,calllogTitle,keypadBalance;
	private DigitsEditText hintTextView;

	private ListView callListView, contactListView;
	private CallLogAdapter callAdapter;
	/**
	 * isSelection chooses the insert-at-cursor branches in the digit, delete and long-delete
	 * handlers instead of the append-at-end branches.
	 */
	private boolean isEdit,isSelection = false;
	/**
	 * Phones checked in edit mode; the right button is enabled only while this list is non-empty.
	 */
	private ArrayList<String> selecters;
	private StringBuilder callNum;
	private Vibrator mVibrator;
	private FilterAdapter filterAdapter;
	private TextView tvProNull, tvNewNum, tvNewArea, tv_title, tvTotal,tv_balance;
	/**
	 * mCallList is the full log from CallLogUtil. listcallogFilter holds the current call-type
	 * subset; filterContact also clears it.
	 */
	private List<CallData> mCallList, listcallogFilter;
	private Button ivRightBtn;
	private View linNewNum,hintView,linTitle,linTotal,adview;

	public final int NOTIFYCALLADAPTER = 0;
	public final int NOTIFYCONTACTADAPTER = 1;
	public static final int CHANGEDIGITS = 2;
	public static final int GONEAD=3;
	private ImageView ivLeftBtn,ivspiicon,cb_showcall;
	/**
	 * 0 means all; 1, 2 and 3 line up with the CallLog.Calls incoming, outgoing and missed type
	 * codes, which filterCallLog compares against directly.
	 */
	private int callType = 0;
	private boolean isKeypadShow = true,isNewUser;
	/**
	 * Runs on the thread that created the activity. NOTIFYCALLADAPTER reloads the full log and
	 * then calls filterCallLog again, so a chosen call type survives a reload. GONEAD hides the ad
	 * view; onCreate posts it 10 seconds after start.
	 */
	public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFYCALLADAPTER:
				updateCallDataList();
				callAdapter.setListData(mCallList);
				callAdapter.notifyDataSetChanged();
				nullPro();
				dismissProgressDialog();
				if (callType != 0) {
					filterCallLog(callType);
				}
				break;
			case NOTIFYCONTACTADAPTER:
				filterAdapter.notifyDataSetChanged();
				break;
			case CHANGEDIGITS:
				changeDigits();
				break;
			case GONEAD:
				adview.setVisibility(View.GONE);
				break;

			}
		}

	};

	/**
	 * updateCallDataList must run before init, because init hands mCallList to the adapter.
	 * nullPro must run after init, because it uses views that init looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_tab_keypad);
		updateCallDataList();
		init();
		nullPro();

		IntentFilter filter = new IntentFilter("com.okboo.keypad.state");
		filter.addAction("com.okboo.balance.update");
		filter.addAction("com.wjt.place.init.completed");
		filter.addAction("com.wjt.callog.update");
		filter.addAction("com.okboo.clear.kepadnum");
		filter.addAction("com.wjt.contact.update");
		// Paired with unregisterReceiver in onDestroy; keypad.state and clear.kepadnum are also
		// sent by this class's own list touch and keypad-close paths.
		registerReceiver(receiver, filter);

		// 震动
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		updateBalance();
		initAdsView();
		mHandler.sendEmptyMessageDelayed(GONEAD, 10000);
	}
	ImageView vfirst;
	@SuppressLint("NewApi")
	private void init() {

		adview = findViewById(R.id.llyt_ad);
		keypadView = findViewById(R.id.dialpad);

		// Makes the keypad at least the screen width divided by 1.28; if
		// Tools.getWindowsWidth(1.0) returns 720, the minimum height is 562 after the int cast.
		int height = (int) (Tools.getWindowsWidth(1.0) / 1.28);
		keypadView.setMinimumHeight(height);
		isEdit = getIntent().getBooleanExtra("isEdit", false);
		tvProNull = (TextView) findViewById(R.id.tvProCalllog);
		keypadView.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		ids = new int[] { R.id.DigitButton01, R.id.DigitButton02,
				R.id.DigitButton03, R.id.DigitButton04, R.id.DigitButton05,
				R.id.DigitButton06, R.id.DigitButton07, R.id.DigitButton08,
				R.id.DigitButton09, R.id.DigitButton10, R.id.DigitButton11 };

		// Each button's tag is its index i, which the digit listener uses for both KEYS and TONES.
		for (int i = 0, len = ids.length; i < len; i++) {
			findViewById(ids[i]).setOnClickListener(digitClickListener);
			findViewById(ids[i]).setTag(i);
		}
		linTitle = findViewById(R.id.lin_title);
		linTotal = findViewById(R.id.linTotal);
		linNewNum = findViewById(R.id.linNewNumber);
		tvNewNum = (TextView) findViewById(R.id.tvNewNumber);
		tvNewArea=(TextView)findViewById(R.id.tvNewArea);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		calllogTitle = findViewById(R.id.calllog_title);
		calllogTitle.setOnClickListener(this);
		ivLeftBtn = (ImageView) findViewById(R.id.ivLeftBtn);
		ivLeftBtn.setImageResource(isEdit ? R.drawable.back : R.drawable.trash);
		ivLeftBtn.setOnClickListener(this);

		ivRightBtn = (Button) findViewById(R.id.ivRightBtn);
		ivRightBtn.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		ivRightBtn.setOnClickListener(this);
		ivspiicon = (ImageView) findViewById(R.id.spiicon);
		tv_title = (TextView) findViewById(R.id.tv_title);
		callNum = new StringBuilder();

		findViewById(R.id.ivDelFilter).setOnClickListener(this);
		findViewById(R.id.ivAddcontact).setOnClickListener(this);
		findViewById(R.id.ivDelNum).setOnClickListener(this);
		findViewById(R.id.ivDelNum).setOnLongClickListener(this);
		keypadBalance= findViewById(R.id.keypad_balance);
		keypadBalance.setOnClickListener(this);
		tv_balance=(TextView)findViewById(R.id.tv_balance);

		hintView = findViewById(R.id.hint_view);
		hintTextView = (DigitsEditText) findViewById(R.id.hint_phone_number_view);
		hintTextView.init(mHandler);
		hintTextView.setCursorVisible(false);
		hintTextView.setInputType(InputType.TYPE_NULL);
		cb_showcall=(ImageView)findViewById(R.id.cb_showcall);
		cb_showcall.setOnClickListener(clicklis);

		callListView = (ListView) findViewById(R.id.call_list);
		callListView.setOnTouchListener(lvOnTouchLis);
		selecters = new ArrayList<String>();
		// In edit mode the adapter gets the checkbox listener; otherwise it gets the per-row
		// delete listener and the long-press listener that reveals it.
		callAdapter = isEdit ? new CallLogAdapter(this, selecters,
				selectClickLis, itemclicklis) : new CallLogAdapter(this,
				itemdelCallClickLis, itemclicklis, itemLongClickLis);

		callListView.setVisibility(View.VISIBLE);
		callAdapter.setListData(mCallList);

		callListView.setAdapter(callAdapter);
		listcallogFilter = new ArrayList<CallData>();
		contactListView = (ListView) findViewById(R.id.cotnact_list);
		contactListView.setOnTouchListener(lvOnTouchLis);
		filterAdapter = new FilterAdapter(this);
		contactListView.setAdapter(filterAdapter);

		// The popups are given this activity as their click listener, so their buttons arrive in
		// the onClick switch below.
		popdial = PopView.createDialPop(this, this);
		pop = PopView.createChooseTypePop(this, this);
		pop.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				ivspiicon.setImageResource(R.drawable.arrow_down_icon);

			}
		});
		popAddcontact = PopView.createAddContactPop(this, this);
		// The "first" extra set to "1" marks a new user. Such a user gets totalCallTime 20 and
		// either a tap-to-hide overlay or FirstProAct, which is started with request code 0 and
		// ignored by onActivityResult.
		isNewUser="1".equals(getIntent().getStringExtra("first"));
		if (isNewUser) {
			UserData.getInstance().totalCallTime = 20;
		}
		if (isNewUser) {
			keypadBalance.setVisibility(View.GONE);
			if(UserData.getInstance().findActionBar){
				vfirst= (ImageView) findViewById(R.id.firstpro);
				vfirst.setVisibility(View.VISIBLE);
				vfirst.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						vfirst.setVisibility(View.GONE);
						return true;
					}
				});
			}else{
				Intent intent = new Intent();
				intent.setClass(this, FirstProAct.class);
				startActivityForResult(intent, 0);
			}
			
		} else {
			keypadBalance.setVisibility(View.VISIBLE);
			updateBalance();
		}
		// Runs after the new-user branch, so in the end the balance row's visibility depends only
		// on isEdit.
		keypadBalance.setVisibility(isEdit ? View.GONE : View.VISIBLE);

	}

	/**
	 * When isNoneDisplayValidDay returns false, this flips the selected state, stores it under
	 * "openshowcall" for updateShowcall to read, and swaps the icon; otherwise it opens
	 * DisplayActivity.
	 */
	OnClickListener clicklis=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!UserData.getInstance().isNoneDisplayValidDay()) {
				cb_showcall.setSelected(!cb_showcall.isSelected());
				getUserPreferences().edit().putBoolean("openshowcall", cb_showcall.isSelected()).commit();
				showToast(cb_showcall.isSelected()?"已启用去电显号":"已停用去电显号");
				cb_showcall.setImageResource(cb_showcall.isSelected()?R.drawable.showcall_on:R.drawable.showcall_off);
			}else{
				showToast("您还未开通去电显号功能！");
				gotoActivity(DisplayActivity.class);
			}
		}
	};
	
	/**
	 * The tag is the row position. When a call type is chosen, the adapter is showing
	 * listcallogFilter, so the position indexes that list rather than the adapter's full list.
	 * Afterwards the row is restored and del/detail are cleared.
	 */
	OnClickListener itemdelCallClickLis = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int position = (Integer) arg0.getTag();
			if (callType == 0) {
				CallData cd = callAdapter.getItem(position);
				CallLogUtil.getInstance().deletePhone(cd.getPhone());

			} else {
				CallData cd = listcallogFilter.get(position);
				CallLogUtil.getInstance().deletePhone(cd.getPhone());

			}

			del.setVisibility(View.GONE);
			detail.setVisibility(View.VISIBLE);
			del = null;
			detail = null;
		}

	};

	OnClickListener selectClickLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addSelecters(((CheckBox) v).isChecked(), v.getTag().toString());
		}

	};

	/**
	 * Touching either list in normal mode while the keypad is up broadcasts state false, and this
	 * activity's own receiver then animates the keypad away. Returning false lets the list scroll
	 * as usual.
	 */
	OnTouchListener lvOnTouchLis = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!isEdit && isKeypadShow) {
				Intent intent = new Intent("com.okboo.keypad.state");
				intent.putExtra("state", false);
				sendBroadcast(intent);
				popdial.dismiss();
			}
			return false;
		}

	};
	private int maxLen = 0, digitTextSize = 28;
	private void updateCallDataList(){
		mCallList = CallLogUtil.getInstance().getList();
	}
	@Override
	protected void initActionBar() {

	}

	@Override
	protected void onResume() {
		updateShowcall();
		callAdapter.notifyDataSetChanged();
		super.onResume();
	}

	//更新显示号码
	private void updateShowcall() {
		// When the service has expired, only the icon is set to off; the selected state keeps its
		// last value.
		if (!UserData.getInstance().isNoneDisplayValidDay()) {//！过期
			if(getUserPreferences().getBoolean("openshowcall", false)){
				cb_showcall.setImageResource(R.drawable.showcall_on);
				cb_showcall.setSelected(true);
			}else{
				cb_showcall.setImageResource(R.drawable.showcall_off);
				cb_showcall.setSelected(false);
			}
		}else{
			cb_showcall.setImageResource(R.drawable.showcall_off);
		}
	}
	
	private int digitWidth = 0;
	/**
	 * The row view is stored under the R.id.listitem tag. Its delete button and detail icon are
	 * kept in del and detail so that dispatchTouchEvent or the delete listener can restore them
	 * later.
	 */
	private View.OnLongClickListener itemLongClickLis = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			View view = (View) v.getTag(R.id.listitem);
			del = view.findViewById(R.id.callItemDel);
			detail = view.findViewById(R.id.ivDetail);
			del.setVisibility(View.VISIBLE);
			detail.setVisibility(View.GONE);
			return true;
		}

	};

	/**
	 * The R.id.position tag indexes callAdapter, so this works on either the full or the filtered
	 * list. In edit mode the tap toggles the row checkbox; otherwise it dials. Any exception, such
	 * as a missing tag, is only printed.
	 */
	View.OnClickListener itemclicklis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				CallData cd = callAdapter.getItem((Integer) v.getTag(R.id.position));
				if (isEdit) {
					CheckBox cb = (CheckBox) v.findViewById(R.id.cbSelect);
					cb.setChecked(!cb.isChecked());
					addSelecters(cb.isChecked(), cd.getPhone());
				} else {
					callPhone(cd.getPhone());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * An empty log shows the hint text and disables the trash button, but the same button stays
	 * enabled in edit mode because there it means back.
	 */
	private void nullPro() {
		if (mCallList.size() == 0) {
			tvProNull.setVisibility(View.VISIBLE);
			tvProNull.setText(Html.fromHtml(getResources().getString(R.string.callLogpro)));
			ivLeftBtn.setEnabled(isEdit);
		} else {
			tvProNull.setVisibility(View.GONE);
			ivLeftBtn.setEnabled(true);
		}
	}

	/**
	 * A null balance leaves the previous text in place.
	 */
	private void updateBalance() {
		String balance = UserData.getInstance().totalbalance;
		if (balance != null) {
			tv_balance.setText("剩余:" + balance);
		}
	}

	/**
	 * Dismisses the chooser and add-contact popups; popdial stays open until onDestroy or an
	 * explicit dismiss.
	 */
	protected void onPause() {
		super.onPause();
		pop.dismiss();
		popAddcontact.dismiss();
	}

	/**
	 * While pop or popAddcontact is showing, a touch only dismisses it and is consumed. Otherwise,
	 * a press left of del's x, or more than one row height above or below del's top, hides del and
	 * is consumed. Example: with del's top at y=500 and h=80, presses at y 420 to 580 with x at or
	 * right of del pass through.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pop.isShowing()) {
			pop.dismiss();
		} else if (popAddcontact.isShowing()) {
			popAddcontact.dismiss();
		} else {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && del != null) {
				int[] loc = new int[2];
				del.getLocationOnScreen(loc);
				float cx = ev.getRawX();
				float cy = ev.getRawY();
				int h = del.getMeasuredHeight();
				if (cx < loc[0]
						|| cy < loc[1] - h
						|| cy > loc[1] + h) {
					del.setVisibility(View.GONE);
					detail.setVisibility(View.VISIBLE);
					del = null;
					detail = null;
					return true;
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	private void changeDigits() {

		// Spaces are stripped for filtering, while the visibility and resize checks below use the
		// field's length including spaces.
		String s = hintTextView.getText().toString().replaceAll(" ", "");
		if (hintTextView.length() == 0) {
			hintView.setVisibility(View.VISIBLE);
			
			popdial.dismiss();
		} else {
			hintView.setVisibility(View.GONE);
			if (!popdial.isShowing()) {
				popdial.showAtLocation(hintTextView, Gravity.BOTTOM, 0, 0);
				popdial.update();
			}
		}
		// The first call only records the widths, so no resize happens then. After that, maxLen /
		// digitWidth is how many digits fit. For example, a 600 px field with 40 px digits fits 15.
		// Each call past that shrinks the text by 2 down to a floor of 22, and a short enough text
		// resets it to 28.
		if (maxLen == 0) {
			maxLen = hintTextView.getMeasuredWidth();
			digitWidth = findViewById(R.id.tv8).getMeasuredWidth();
		} else {
			if (hintTextView.length() > maxLen / digitWidth) {
				if (digitTextSize <= 22) {
					hintTextView.setTextSize(22);
				} else {
					hintTextView.setTextSize(digitTextSize = digitTextSize - 2);
				}
			} else {
				hintTextView.setTextSize(digitTextSize = 28);
			}
		}
		
		filterContact(s);
		// In append mode the caret is always moved to the end after the text changes.
		if (!isSelection) {
			hintTextView.setSelection(hintTextView.length());
		}

	}

	/**
	 * remove drops one occurrence of the phone.
	 */
	private void addSelecters(boolean isCheck, String phone) {

		if (isCheck) {
			selecters.add(phone);
		} else {
			selecters.remove(phone);
		}
		if (selecters.size() == 0) {
			ivRightBtn.setEnabled(false);
		} else {
			ivRightBtn.setEnabled(true);
		}
	}

	/**
	 * The work is posted to contactListView's queue, so it runs later on the UI thread and the log
	 * line below prints first. An empty number restores the call log view with the current type
	 * filter. A non-empty number builds one character class per digit and shows ranked contacts.
	 */
	private void filterContact(final String number) {
		contactListView.post(new Runnable() {

			@Override
			public void run() {
				listcallogFilter.clear();
				StringBuilder sb = new StringBuilder();
				try {
					for (int i = 0; i < number.length(); i++) {

						char c = number.charAt(i);
						if(c=='#'){
							sb.append(KEY_PAD_NUMBER[10]);
						}else{
							// Only '0' to '9' and '#' are mapped. Any other character gives index
							// -1, the lookup throws, and the catch below ends this filter pass
							// after listcallogFilter has already been cleared.
							int index = KEY.indexOf(c);
							sb.append(KEY_PAD_NUMBER[index]);
						}
					}
					String regex = sb.toString();

					List<ContactData> allContacts = ContactUtil.getInstance()
							.getList();
					// If there is no contact list, this returns with listcallogFilter already
					// cleared and the views unchanged.
					if (allContacts == null)
						return;

					if (regex.length() > 0) {
						List<ContactData> filterList = new ArrayList<ContactData>();

						regex.replace("+", "\\+").replace("*", "\\*");
						// p matches anywhere and is used for name, initials and phones; ps is
						// anchored at the start and is used only for full pinyin.
						Pattern p = Pattern.compile(regex);

						Pattern ps = Pattern.compile("^" + regex);

						for (ContactData cd : allContacts) {
							if (matchContact(cd, p, ps))
								filterList.add(cd);
						}

						Collections.sort(filterList, new MarchComparator());

						// The count and the no-result text both quote the number typed, without
						// spaces.
						if (filterList.size() > 0) {
							tvTotal.setText(String.format(
									"\"%s\"%d个结果", number, filterList.size()));
							linNewNum.setVisibility(View.GONE);

						} else {
							tvTotal.setText(String.format(
									"\"%s\"无结果", number));
							linNewNum.setVisibility(View.VISIBLE);
							tvNewNum.setText(hintTextView.getText());
							// For exactly 7 digits, the area comes from PhoneData using the number
							// padded to 11 digits, so "1381234" is looked up as "13812341234".
							// Lengths 8 to 11 keep the previous area text, and other lengths clear
							// it.
							if(number.length()==7){
								PhoneData pd=new PhoneData();
								pd.setPhone(number+"1234");
								String area=pd.getArea();
								if(area==null){
									queryAreaFromHttp(pd);
								}else{
									tvNewArea.setText(area);
								}
								
								
							}else if(number.length()<7||number.length()>11){
								tvNewArea.setText("");
							}
						}
						tvProNull.setVisibility(View.GONE);
						contactListView.setVisibility(View.VISIBLE);
						callListView.setVisibility(View.GONE);
						linTitle.setVisibility(View.GONE);
						linTotal.setVisibility(View.VISIBLE);
						filterAdapter.setListData(filterList);
						// The adapter is refreshed through a message rather than directly, so the
						// notify runs after this posted task ends.
						mHandler.sendEmptyMessage(NOTIFYCONTACTADAPTER);
					} else {
						linTitle.setVisibility(View.VISIBLE);
						linNewNum.setVisibility(View.GONE);
						linTotal.setVisibility(View.GONE);
						contactListView.setVisibility(View.GONE);
						callListView.setVisibility(View.VISIBLE);
						filterCallLog(callType);
						nullPro();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Log.i("KeypadActivity", "filterContact number = " + number);
	}

	/**
	 * The number is rebuilt from the displayed text without spaces on each press. Append mode
	 * reformats the whole string with Tools.phoneSubsection. Insert mode places the digit at the
	 * caret, filters directly, and moves the caret one step right unless it is already at 28 or
	 * beyond.
	 */
	OnClickListener digitClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			String number = hintTextView.getText().toString()
					.replaceAll(" ", "");
			int index = Integer.parseInt(v.getTag().toString());

			String cnum = KEYS[index];
			callNum = new StringBuilder(number);
			if (!isSelection) {
				String temp = callNum.append(cnum).toString();
				hintTextView.setText(Tools.phoneSubsection(temp));
			} else {

				int cursorPostion = hintTextView.getSelectionEnd();
				callNum.insert(cursorPostion, cnum);
				hintTextView.setText(callNum.toString());
				filterContact(callNum.toString());
				if (cursorPostion < 28) {
					hintTextView.setSelection(cursorPostion + 1);
				} else {
					hintTextView.setSelection(cursorPostion);
				}
			}
			// Tones play only when the "tone" preference is set. The generator is created on first
			// use at volume 50 on the system stream, each tone lasts 150 ms, and onDestroy
			// releases it.
			boolean isToneChecked = getDefaultPreferences().getBoolean("tone",
					false);

			if (isToneChecked) {
				try {
					if (tonePlayer == null) {
						tonePlayer = new ToneGenerator(
								AudioManager.STREAM_SYSTEM, 50);
					}
					tonePlayer.startTone(
							TONES[Integer.parseInt(v.getTag().toString())], 150);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}

		}
	};



	private int[] ids;
	private ToneGenerator tonePlayer;

	/**
	 * Clears all four match fields first, so results from an earlier search cannot affect sorting.
	 * When several phones match, the last one wins for both matchPhone and cd.phone. Example: with
	 * p = "[2ABCacb]", the name "Bob" matches at 'B'.
	 */
	private boolean matchContact(ContactData cd, Pattern p, Pattern ps) {
		boolean match = false;
		Matcher nameMather = p.matcher(cd.name);
		Matcher pinyinMatcher = ps.matcher(cd.pinyin);
		Matcher pyMatcher = p.matcher(cd.PY);
		cd.matchPhone = null;
		cd.matchPinyin = null;
		cd.matchPY = null;
		cd.matchName = null;

		if (nameMather.find()) {
			cd.matchName = nameMather.group();
			match = true;

		}
		if (pyMatcher.find()) {
			cd.matchPY = pyMatcher.group();
			match = true;
		}
		if (pinyinMatcher.find()) {
			cd.matchPinyin = pinyinMatcher.group();
			match = true;
		}
		for (PhoneData s : cd.phones) {
			Matcher phoneMatcher = p.matcher(s.getPhone());

			if (phoneMatcher.find()) {
				cd.matchPhone = phoneMatcher.group();
				cd.phone = s.getPhone();
				match = true;
			}
		}
		return match;
	}

	/**
	 * Contacts with an initials match come first, ordered by where PY sits inside the matched
	 * text: equal text gives 0, a shorter match gives -1, and no match gives 100. Example: PY "ZS"
	 * with typed "7" matches "S" and scores -1. Next come pinyin prefix matches at 0, ahead of
	 * non-matches at 100. All other pairs compare equal, and Collections.sort is stable, so they
	 * keep the contact list's order.
	 */
	class MarchComparator implements Comparator<ContactData> {

		@Override
		public int compare(ContactData src, ContactData dest) {
			int i = 0;

			if (src.matchPY != null || dest.matchPY != null) {
				Integer srcIndex = src.matchPY != null ? src.matchPY
						.indexOf(src.PY) : 100;
				Integer destIndex = dest.matchPY != null ? dest.matchPY
						.indexOf(dest.PY) : 100;
				i = srcIndex.compareTo(destIndex);
			} else if (src.matchPinyin != null || dest.matchPinyin != null) {

				Integer srcIndex = src.matchPinyin != null ? 0 : 100;
				Integer destIndex = dest.matchPinyin != null ? 0 : 100;

				i = srcIndex.compareTo(destIndex);
			}

			return i;
		}

	}

	/**
	 * Returns false on an empty field so the long press is not consumed. Append mode clears
	 * everything; insert mode keeps only the text after the caret. The pattern {0, 10} gives one
	 * 10 ms buzz with no repeat.
	 */
	@Override
	public boolean onLongClick(View v) {

		switch (v.getId()) {
		case R.id.ivDelNum:
			String callNum = hintTextView.getText().toString();
			if (callNum.length() == 0) {
				return false;
			}
			if (!isSelection) {
				hintTextView.setText("");
				filterContact("");
				callListView.setVisibility(View.VISIBLE);
			} else {
				int cursorPostion = hintTextView.getSelectionEnd();
				String temp = callNum.substring(cursorPostion);
				hintTextView.setText(temp);
				filterContact(temp);

			}
			mVibrator.vibrate(new long[] { 0, 10 }, -1);

			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Sends the same hide broadcast as a list touch, so the receiver animates the keypad out.
		case R.id.bt_dial_gone:
			Intent intent = new Intent("com.okboo.keypad.state");
			intent.putExtra("state", false);
			sendBroadcast(intent);
			popdial.dismiss();
			break;
		case R.id.bt_call:
			String keypadNumber = hintTextView.getText().toString()
					.replaceAll(" ", "");
			callPhone(keypadNumber);
			break;
		case R.id.bt_dial_contact:
			slideToMainTab(this, "ContactsActivity");
			popdial.dismiss();
			break;
		// Append mode drops the last digit and reformats. Insert mode removes the character before
		// the caret and does nothing when the caret is at 0. An empty field just brings the call
		// list back.
		case R.id.ivDelNum:
			String number = hintTextView.getText().toString().replaceAll(" ", "");
			int length = number.length();

			if (length > 0) {

				if (!isSelection) {
					String temp = number.substring(0, length - 1);
					hintTextView.setText(Tools.phoneSubsection(temp));
					filterContact(temp);
				} else {

					int cursorPostion = hintTextView.getSelectionEnd();
					String newStr = number.substring(cursorPostion);

					if (cursorPostion != 0) {
						newStr = number.substring(0, cursorPostion - 1)
								+ newStr;
						hintTextView.setText(newStr);
						hintTextView.setSelection(cursorPostion - 1);
						filterContact(newStr);
					}
				}
			} else {
				callListView.setVisibility(View.VISIBLE);
			}
			break;
		// With text in the field, this opens the add-contact popup; with an empty field it calls
		// Tools.addContact with an empty number.
		case R.id.ivAddcontact:
			if (hintTextView.length() > 0) {

				popAddcontact.setAnimationStyle(R.style.anim_pop_addcard);
				popAddcontact.showAtLocation(new View(this), Gravity.BOTTOM, 0, 0);
				popAddcontact.update();

			} else {
				
				Tools.addContact(this, hintTextView.getText().toString().replace(" ", ""), "");
			}
			break;

		// In normal mode this opens a second instance in edit mode with request code 1; in edit
		// mode the same button finishes it.
		case R.id.ivLeftBtn:

			if (isEdit) {
				finish();
			} else {
				Intent i = new Intent(this, KeypadActivity.class);
				i.putExtra("isEdit", true);
				startActivityForResult(i, 1);
			}

			break;

		case R.id.ivRightBtn:
			final BaseDialog dialog = new BaseDialog(KeypadActivity.this);
			dialog.setTitle(R.string.comm_pro);
			dialog.setMessage("\n确认删除选中的通话记录？\n");
			dialog.setPositiveButton(R.string.comm_ok, new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					// The deleted phones are removed and the selection is reset; the list itself
					// is refreshed only when a call-log update broadcast arrives.
					CallLogUtil.getInstance().deletePhones(selecters);
					selecters.clear();
					ivRightBtn.setEnabled(false);

				}
			});
			dialog.setNegativeButton(R.string.comm_cancel,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});
			dialog.show();
			break;

		case R.id.calllog_title:
			ivspiicon.setImageResource(R.drawable.arrow_up_icon);
			Rect r = new Rect();
			ivspiicon.getGlobalVisibleRect(r);
			pop.setAnimationStyle(R.style.animtranslucent_pop);
			// Places the chooser 2 px below the bottom of the arrow icon's visible rectangle.
			pop.showAtLocation(ivspiicon, Gravity.TOP, 0, r.top
					+ ivspiicon.getHeight() + 2);
			pop.update();

			break;
		case R.id.keypad_balance:
			gotoActivity(AccountActivity.class);
			break;
		case R.id.ivDelFilter:
			filterContact("");
			break;
		case R.id.btnnew:
			Tools.addContact(this, hintTextView.getText().toString().replace(" ", ""), "");
			popAddcontact.dismiss();
			break;
		case R.id.btnreset:
			Intent intenta = new Intent("android.intent.action.INSERT_OR_EDIT");
			intenta.putExtra("phone", hintTextView.getText().toString().replace(" ", ""));
			intenta.setData(Uri.parse("content://contacts/people/1"));
			startActivity(intenta);
			popAddcontact.dismiss();
			break;
		case R.id.btncancel:
			popAddcontact.dismiss();
			break;

		// Each option stores callType before filtering, so later log reloads in mHandler apply the
		// same type again.
		case R.id.tvAll:
			callType = 0;
			tv_title.setText(R.string.callogtl);

			pop.dismiss();
			filterCallLog(0);
			break;

		case R.id.tvOut:
			callType = 2;
			tv_title.setText(R.string.spiOut);
			pop.dismiss();
			filterCallLog(2);
			break;
		case R.id.tvIn:
			callType = 1;
			tv_title.setText(R.string.spiIn);
			pop.dismiss();
			filterCallLog(1);
			break;
		case R.id.tvMis:
			callType = 3;
			tv_title.setText(R.string.spiMis);
			pop.dismiss();
			filterCallLog(3);
			break;
		}
	}

	/**
	 * Type 0 shows the full list. Other types keep entries whose last record matches; type 3
	 * accepts any code at or above MISSED_TYPE. data.position stores the index in the full list.
	 * Example: [incoming, outgoing, missed] filtered by 2 keeps one entry with position 1.
	 */
	private void filterCallLog(int type) {

		listcallogFilter.clear();
		if (type == 0) {
			callAdapter.setListData(mCallList);
		} else {
			if (mCallList != null) {
				int i = 0;
				for (CallData data : mCallList) {
					CallData.Record record = data.getLastRecord();

					if (type == 3 ? record.type >= Calls.MISSED_TYPE : record.type == type) {
						data.position = i;
						listcallogFilter.add(data);
					}
					i++;
				}
			}
			callAdapter.setListData(listcallogFilter);
		}
		callAdapter.notifyDataSetChanged();
	}

	/**
	 * On return from the edit-mode instance (request 1), a non-zero filter is reset to all.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (callType != 0) {
				callType = 0;
				tv_title.setText(R.string.spiAll);
				filterCallLog(0);
			}
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the keypad is already in the requested state, popdial is only shown again when
			// there is text. Otherwise the keypad is animated in or out.
			if ("com.okboo.keypad.state".equals(intent.getAction())) {
				final boolean show = intent.getBooleanExtra("state", false);
				if (isKeypadShow == show) {

					if (hintTextView.length() > 0) {
						popdial.showAtLocation(hintTextView, Gravity.BOTTOM, 0,
								0);
					}

				} else {

					intent.getStringExtra("from");
					isKeypadShow = show;
					Animation ani = AnimationUtils.loadAnimation(
							KeypadActivity.this, show ? R.anim.keypad_show
									: R.anim.keypad_hidden);
					ani.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The keypad becomes visible when the show animation starts, and on
							// hide it is set GONE only at the end, so both animations can be seen.
							if (show) {
								keypadView.setVisibility(View.VISIBLE);
								if (hintTextView.length() > 0) {
									popdial.showAtLocation(hintTextView,
											Gravity.BOTTOM, 0, 0);
								}
							}

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!show) {
								keypadView.setVisibility(View.GONE);
							}

						}
					});
					keypadView.startAnimation(ani);
				}

			} else if ("com.okboo.balance.update".equals(intent.getAction())) {
				updateBalance();
				updateShowcall();
			} else if ("com.wjt.callog.update".equals(intent.getAction())) {
				// Goes through mHandler so the reload, filter reapply and empty hint run together
				// in one place.
				mHandler.sendEmptyMessage(NOTIFYCALLADAPTER);
				callListView.setVisibility(View.VISIBLE);
			} else if ("com.okboo.clear.kepadnum".equals(intent.getAction())) {
				hintTextView.setText("");
				filterContact("");
				callListView.setVisibility(View.VISIBLE);
			} else if ("com.wjt.place.init.completed".equals(intent.getAction())) {

				callAdapter.notifyDataSetChanged();
			}

		}
	};

	/**
	 * The row that is currently showing its delete button; both are null when none is.
	 */
	private View del = null, detail = null;

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		popdial.dismiss();
		if (tonePlayer != null) {
			tonePlayer.release();
		}
	}

	/**
	 * Back finishes edit mode; otherwise it closes the add-contact popup, then hides a visible
	 * keypad by broadcast, and only then counts toward exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isEdit) {
				finish();
			} else {
				if(popAddcontact.isShowing()){
					popAddcontact.dismiss();
				}else if (keypadView.getVisibility() == View.VISIBLE) {
					Intent intentx = new Intent("com.okboo.keypad.number");
					intentx.putExtra("keypadshow", false);
					sendBroadcast(intentx);
					popdial.dismiss();

				} else {

					// A second back press within 2300 ms of event time exits. For example, presses
					// at 5000 and 6500 differ by 1500, which closes the app; a larger gap just
					// restarts the window.
					if (event.getEventTime() - time < 2300) {
						closeApp();
					} else {
						
						showToast("再按一次退出");

						time = event.getEventTime();
					}
				}
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Event time of the last back press that showed the exit prompt.
	 */
	long time = 0;
	
	private void queryAreaFromHttp(PhoneData pd) {
	}
}
