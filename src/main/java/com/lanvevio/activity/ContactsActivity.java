/*
 * Shows the contact list from ContactUtil in one of two modes, chosen by the "recommend" intent
 * extra. The recommend mode is a picker limited to contacts whose first phone is a mobile number,
 * with select-all and a confirm button showing a count. The normal mode is a browsable list with a
 * search page behind a ViewFlipper. Both modes share ContactsAdapter, the AlphaView letter ruler,
 * and a popup list of initial characters for the touched letter, which a delayed handler message
 * hides again. A receiver registered in onCreate and unregistered in onDestroy reloads or redraws
 * the list when contact or place data changes.
 */
package com.lanvevio.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevio.adapter.ContactsAdapter;
import com.lanvevio.adapter.ContactsAdapter.OnSelectedLis;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.AlphaView;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ContactsActivity extends AdsActivity implements OnClickListener {
	private static final String THIS_FILE = "ContactsActivity";
	private View emputyPro;
	private View letterView;
	private ListView letterListView;
	private TextView letterTextView;
	private ListView listView;
	private List<ContactData> contactList;
	/**
	 * Collects one contact per distinct first name character for the letter group filterMobile is
	 * building; it is stored in mapLetter and replaced when the letter changes.
	 */
	private List<ContactData> tempList = new ArrayList<ContactData>();
	/**
	 * alpha is the letter group and temp the first name character last seen by filterMobile; as
	 * fields they keep their values between runs.
	 */
	private String alpha = "";
	private String temp = "";
	private ContactsAdapter adapter;
	private LetterAdapter letterAdapter;
	private AlphaView rulerView;
	/**
	 * Message code that hides letterView; it is sent with a 1000 ms delay and removed while a
	 * popup entry is touched.
	 */
	private static final int MSG_GONELETTER = 0;
	private TextView filtertotal;
	/**
	 * In recommend mode this holds the mobile-number contacts; in normal mode it holds the current
	 * search results.
	 */
	private List<ContactData> fliterList;
	private View btnDelFilter;
	private View btnCancelFilter;
	private View linfiltertotal;
	private View filterNewContact;
	private View filterEditContact;
	private EditText searchEditText;
	private ViewFlipper viewFlipper;
	private View contactSearch;
	private boolean isRecommed;
	private TextView selectAllTV;
	private TextView sureTV;

	/**
	 * Created only in recommend mode; maps a letter to the contacts shown in the popup for that
	 * letter.
	 */
	private Map<String, List<ContactData>> mapLetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_tab_contacts);
		init();
		IntentFilter filter = new IntentFilter(
				"com.wjt.place.init.completed");
		filter.addAction("com.wjt.contact.update");
		registerReceiver(receiver, filter);
		initAdsView();
	}
	
	@Override
	protected void initActionBar() {
	}

	private void init() {
		emputyPro = findViewById(R.id.linempty);
		TextView emptyTextView = (TextView) findViewById(R.id.empty);
		emptyTextView.setText(Html.fromHtml(String
				.format(getResources().getString(R.string.contactnull),
						getResources().getString(R.string.app_name))));
		letterView = findViewById(R.id.llyt_letter);
		letterTextView = (TextView) findViewById(R.id.tv_letter);
		letterTextView.setOnClickListener(this);
		letterListView = (ListView) findViewById(R.id.lv_letter);
		// The mode is fixed here. viewFlipper, searchEditText and the search views are found only
		// in the normal branch, so code reached in recommend mode must not touch them.
		isRecommed = getIntent().getBooleanExtra("recommend", false);
		if (isRecommed) {
			// 通讯录智能推荐
			findViewById(R.id.llyt_ad).setVisibility(View.GONE);
			setCustomTitle(R.string.contact_recom_title);
			setTitleButton(R.id.tv_left, R.drawable.back,
					R.string.title_null, this);
			selectAllTV = (TextView) findViewById(R.id.tv_recomall);
			sureTV = (TextView) findViewById(R.id.bt_recom_ok);
			selectAllTV.setOnClickListener(this);
			sureTV.setOnClickListener(this);
			findViewById(R.id.lin_recomall).setVisibility(View.VISIBLE);
			fliterList = new ArrayList<ContactData>();
			listView = (ListView) findViewById(R.id.all_contact_list);
			mapLetter = new HashMap<String, List<ContactData>>();
			contactList = ContactUtil.getInstance().getList();
			adapter = new ContactsAdapter(ContactsActivity.this, isRecommed);
			// filterMobile fills the list inside a posted runnable, so setAdapter below runs first
			// and the adapter gets its data later.
			filterMobile();
			listView.setAdapter(adapter);
			adapter.setOnSelectedLis(onSelectedLis);
		} else {
			// 正常通讯录列表
			setCustomTitle(R.string.contacttl);
			setTitleButton(R.id.tv_left, R.drawable.tjia,
					R.string.title_null, this);
			findViewById(R.id.tv_right).setPadding(24, 0, 0, 0);
			setTitleButton(R.id.tv_right, R.drawable.ic_search,
					R.string.title_null, this);
			viewFlipper = (ViewFlipper) findViewById(R.id.vf_contact);
			contactSearch = findViewById(R.id.contact_searchbar);
			searchEditText = (EditText) findViewById(R.id.input_search_edittext_activity);
			searchEditText.setOnTouchListener(onTouchLis);
			searchEditText.addTextChangedListener(searchWacher);
			btnDelFilter = findViewById(R.id.btn_del_search);
			btnDelFilter.setOnClickListener(this);
			btnCancelFilter = findViewById(R.id.btn_cancel_search);
			btnCancelFilter.setOnClickListener(this);
			filtertotal = (TextView) findViewById(R.id.total);
			filterNewContact = findViewById(R.id.filter_newContact);
			filterNewContact.setOnClickListener(this);
			filterEditContact = findViewById(R.id.filter_editContact);
			filterEditContact.setOnClickListener(this);
			linfiltertotal = findViewById(R.id.lin_contact_total);
			fliterList = new ArrayList<ContactData>();
			listView = (ListView) findViewById(R.id.all_contact_list);
			listView.setOnTouchListener(onTouchLis);
			contactList = ContactUtil.getInstance().getList();
			adapter = new ContactsAdapter(ContactsActivity.this, isRecommed);
			adapter.setListData(contactList);
			listView.setAdapter(adapter);
			// Clears search focus after 500 ms.
			clearEditTextFocus();
		}
		rulerView = (AlphaView) findViewById(R.id.aazz);
		rulerView.setClickable(true);
		rulerView.setOnRulerChangedListener(rulerListener);
		// emputy toggles rulerView, so it must run after rulerView is looked up.
		emputy();
		letterAdapter = new LetterAdapter();
		letterListView.setAdapter(letterAdapter);
		letterListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once the popup list stops scrolling, it is hidden one second later.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					Message msg = new Message();
					msg.what = MSG_GONELETTER;
					mHandler.sendMessageDelayed(msg, 1000);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void clearEditTextFocus() {
		// The clear runs 500 ms later on a new Handler; searchEditText exists only in normal mode.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				searchEditText.clearFocus();
			}
		}, 500);
	}

	void emputy() {
		// Fewer than three contacts counts as empty: with 2 the empty view shows and the ruler
		// hides; with 3 the ruler shows. The count is taken from ContactUtil's full list, not from
		// the filtered one.
		if (ContactUtil.getInstance().getList().size() < 3) {
			emputyPro.setVisibility(View.VISIBLE);
			rulerView.setVisibility(View.GONE);
		} else {
			emputyPro.setVisibility(View.GONE);
			rulerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_right:
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					ContactsActivity.this, R.anim.fling_in_right2left));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					ContactsActivity.this, R.anim.fling_out_right2left));
			viewFlipper.showNext();
			break;
		case R.id.tv_left:
			if (isRecommed) {
				finish();
			} else {
				Tools.addContact(ContactsActivity.this, "", "");
			}
			break;
		case R.id.input_search_edittext_activity:
			Tools.showkeypad(searchEditText);
			break;
		// The view's selected state records whether everything is selected. The count shown is the
		// size of fliterList, which holds all mobile-number contacts.
		case R.id.tv_recomall:
			if (v.isSelected()) {
				v.setSelected(false);
				selectAllTV.setText(R.string.contact_recom_all);
				adapter.setSelectedAll(false);
				sureTV.setText("确定(0)");
				sureTV.setEnabled(false);
			} else {
				selectAllTV.setText(R.string.contact_recom_notall);
				v.setSelected(true);
				adapter.setSelectedAll(true);
				sureTV.setText("确定(" + fliterList.size() + ")");
				sureTV.setEnabled(true);
			}

			break;
		case R.id.bt_recom_ok:
			// The result intent has no extras; the confirm count shown comes from the recommend
			// flags on the contacts.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_del_search:
			searchEditText.setText("");
			break;
		case R.id.btn_cancel_search:
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					ContactsActivity.this, R.anim.fling_in_left2right));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					ContactsActivity.this, R.anim.fling_out_left2right));
			viewFlipper.showPrevious();
			// Clearing the text fires searchWacher, which puts the full list back.
			if (searchEditText.length() > 0) {
				searchEditText.setText("");
			}
			Tools.hidekeypad(searchEditText);
			clearEditTextFocus();
			break;
		case R.id.filter_newContact:
			String contact = searchEditText.getText().toString().trim();
			// Text of digits only, such as "13800", is passed as the phone; any other text, such
			// as "Tom", is passed as the name.
			if (contact == null || contact.length() == 0)
				Tools.addContact(ContactsActivity.this, "", "");
			else if (contact.matches("[0-9]+"))
				Tools.addContact(ContactsActivity.this, contact, "");
			else
				Tools.addContact(ContactsActivity.this, "", contact);
			break;

		case R.id.filter_editContact:
			Intent conIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			conIntent.putExtra("phone",
					searchEditText.getText().toString());
			// Fixed URI; the search text travels in the "phone" extra.
			conIntent.setData(Uri.parse("content://contacts/people/1"));
			startActivity(conIntent);
			break;
		default:
			break;
		}
	}

	private void filterMobile() {
		// Walks contactList in order and groups only consecutive runs of the same alpha. If a
		// letter's contacts are not adjacent, only the last run stays in mapLetter.
		listView.post(new Runnable() {
			public void run() {
				fliterList.clear();
				int index = 0;
				for (int i = 0; i < contactList.size(); i++) {
					ContactData cd = contactList.get(i);
					// Only the first phone is tested, so every contact needs at least one phone.
					if (PlaceUtil.isMobileNumber(cd.phones.get(0).getPhone())) {
						if (!alpha.equals(cd.alpha)) {
							if (alpha != "") {
								mapLetter.put(alpha, tempList);
								tempList = new ArrayList<ContactData>();
							}
							alpha = cd.alpha;
						}
						// Keeps one contact per first character among consecutive contacts. For
						// 王伟, 王芳, 吴明 under W, only 王伟 and 吴明 are added.
						if (!temp.equals(cd.name.substring(0, 1))) {
							tempList.add(cd);
							temp = cd.name.substring(0, 1);
						}
						// index is the contact's position in fliterList; LetterAdapter uses it as
						// the scroll target in recommend mode.
						cd.index = index;
						fliterList.add(cd);
						index++;
					}
				}
				// Stores the last group, since the loop stores a group only when the next letter
				// starts.
				mapLetter.put(alpha, tempList);
				adapter.setListData(fliterList);
			}
		});
	}

	OnTouchListener onTouchLis = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns true only for popup entries, which consumes the touch; the list and the
			// search box return false, so scrolling and typing go on as usual.
			boolean b = false;
			if (v.getId() == R.id.all_contact_list) {
				Tools.hidekeypad(searchEditText);
				clearEditTextFocus();
			} else if (v.getId() == R.id.input_search_edittext_activity) {
				EditText edText = (EditText) v;
				int i = edText.getInputType();
				Log.i(THIS_FILE, "searchEditText type = " + i);
				edText.clearFocus();
				Tools.showkeypad(edText);
			} else {
				if (v.getId() == R.id.tv_name
						&& event.getAction() == MotionEvent.ACTION_DOWN) {

					// The tag is the list position set in LetterAdapter.getView. Removing the
					// pending hide keeps the popup open while it is touched.
					listView.setSelection(Integer.parseInt(v.getTag().toString()));
					mHandler.removeMessages(MSG_GONELETTER);
				}
				b = true;
			}
			return b;
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case MSG_GONELETTER:
				letterView.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};

	private AlphaView.OnAlphaChangedListener rulerListener = new AlphaView.OnAlphaChangedListener() {
		@Override
		public void onActionChanged(boolean down) {
			// When the finger lifts off the ruler, the popup is hidden one second later.
			if (!down) {
				if (!isRecommed)
					clearEditTextFocus();
				Message msg = new Message();
				msg.what = MSG_GONELETTER;
				mHandler.sendMessageDelayed(msg, 1000);
			}
		}

		@Override
		public void onTextChanged(char c) {
			Tools.hidekeypad(searchEditText);
			// 移动列表到当前点击的那个item
			if (adapter == null)
				return;
			String letter = "" + c;
			// -1 means no contact sits under this letter; the list then stays put and the popup is
			// left as it was.
			int i = adapter.getAlphaIndexed(letter);
			if (i != -1) {
				listView.setSelection(i);
				letterTextView.setText(letter);
				// The popup source depends on the mode: mapLetter in recommend mode, ContactUtil
				// otherwise.
				letterAdapter.onDataChanged(isRecommed ? mapLetter.get(letter)
						: ContactUtil.getInstance().getLetter(letter));
				letterView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSearchPressed() {
		}
	};

	private TextWatcher searchWacher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				btnDelFilter.setVisibility(View.GONE);
			} else {
				btnDelFilter.setVisibility(View.VISIBLE);
			}
			searchText(s.toString());
		}
	};

	/**
	 * Filters the contact list by the given search text and updates the
	 * result views.
	 * 
	 * @param text
	 */
	private void searchText(final String text) {
		if (TextUtils.isEmpty(text)) {
			adapter.setSearchText(null);
			adapter.setListData(contactList);
			filterNewContact.setVisibility(View.GONE);
			filterEditContact.setVisibility(View.GONE);
			linfiltertotal.setVisibility(View.GONE);
			rulerView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			// Quoted, so every character of the text, "." and "(" included, matches literally.
			final String filterText = Pattern.quote(text.toUpperCase());// 特殊符号过滤
			listView.post(new Runnable() {
				public void run() {
					fliterList.clear();
					if (filterText == null || filterText.length() <= 0) {
						adapter.setSearchText(filterText);
						adapter.setListData(contactList);
						filterNewContact.setVisibility(View.GONE);
						filterEditContact.setVisibility(View.GONE);
						linfiltertotal.setVisibility(View.GONE);
						rulerView.setVisibility(View.VISIBLE);
					} else {
						String regex = filterText.toUpperCase();
						try {
							// pattern matches anywhere in a field, and patternB only at its start;
							// matchContact receives both.
							Pattern pattern = Pattern.compile(regex);
							Pattern patternB = Pattern.compile("^" + regex);
							for (int i = 0; i < contactList.size(); i++) {
								ContactData cd = contactList.get(i);
								if (cd.matchContact(pattern, patternB)) {
									fliterList.add(cd);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						linfiltertotal.setVisibility(View.VISIBLE);
						int count = fliterList.size();
						filtertotal.setText(count + "");
						// With no match the list and ruler are hidden and "new contact" is
						// offered. "Edit contact" appears only for all-digit text, for example
						// "138" but not "13a".
						if (count == 0) {
							filterNewContact.setVisibility(View.VISIBLE);
							filterEditContact
									.setVisibility(text.matches("[0-9]+") ? View.VISIBLE
											: View.GONE);
							rulerView.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
						} else {
							filterNewContact.setVisibility(View.GONE);
							filterEditContact.setVisibility(View.GONE);
							rulerView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.VISIBLE);
							try {
								// Orders matches by where the first matched pinyin character
								// occurs in each contact's pinyin; contacts without matchPY
								// compare as equal.
								Collections.sort(fliterList,
										new FilterCompare());
							} catch (Exception e) {
								e.printStackTrace();
							}
							adapter.setListData(fliterList);
							adapter.setSearchText(filterText);
						}

					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Event time of the last back press, used for the double-press exit.
	 */
	long time = 0L;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a contact update reloads the list and rechecks the empty state.
			if (intent.getAction().equals("com.wjt.contact.update")) {
				contactList = ContactUtil.getInstance().getList();
				adapter.setListData(contactList);
				adapter.notifyDataSetChanged();
				emputy();
			} else if ("com.wjt.place.init.completed".equals(intent
					.getAction())) {
				// Place data only needs a redraw of the rows already shown.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isRecommed){
				finish();
			}else if (viewFlipper.getCurrentView() == contactSearch) {
				// Routes through the cancel handler, so the page flips back and the search is
				// cleared.
				onClick(btnCancelFilter);
			} else {
				// Two back presses less than 2300 ms apart close the app. With a first press at
				// 10000 and a second at 11500, the gap of 1500 closes it; at 13000, the gap of
				// 3000 shows the toast again and stores the new time.
				if (event.getEventTime() - time < 2300) {
					closeApp();
				} else {
					showToast("再按一次退出");
					time = event.getEventTime();
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Backs the popup list with one row per contact, each showing the first character of the
	 * contact's name.
	 */
	class LetterAdapter extends BaseAdapter {
		private List<ContactData> list;

		public void onDataChanged(List<ContactData> l) {
			list = l;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list, for example when mapLetter has no entry for the letter, gives zero
			// rows.
			return list == null ? 0 : list.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(ContactsActivity.this)
						.inflate(R.layout.list_item_letter, null);
			}

			ContactData cd = getItem(position);
			TextView tv = (TextView) convertView;
			tv.setText(cd.name.substring(0, 1));
			// The tag is the scroll target read by onTouchLis: index into fliterList in recommend
			// mode, the contact's position field otherwise.
			tv.setTag(isRecommed ? cd.index : cd.position);
			tv.setOnTouchListener(onTouchLis);
			return convertView;
		}
	}

	class FilterCompare implements Comparator<ContactData> {
		public int compare(ContactData o1, ContactData o2) {
			if (o1.matchPY != null && o2.matchPY != null) {
				// indexOf returns -1 when the character is absent, which sorts first. With pinyin
				// "ZHANGSAN" and matchPY "S", pos is 5; with "LISI" and "S", it is 2, so LISI
				// comes first.
				Integer pos1 = o1.pinyin.indexOf(o1.matchPY.charAt(0));
				Integer pos2 = o2.pinyin.indexOf(o2.matchPY.charAt(0));
				return pos1.compareTo(pos2);
			}
			return 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 0:
			// Dialog id 0 is a message with a single button that only dismisses it.
			final BaseDialog dialog = new BaseDialog(this);
			dialog.setMessage(R.string.contactrecompro);
			dialog.setNeutralButton("好的", new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			result = dialog;
			break;

		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	OnSelectedLis onSelectedLis = new OnSelectedLis() {
		@Override
		public void onSelectedLis() {
			// Counts contacts whose recommend flag is set; the confirm button is enabled only when
			// the count is above zero.
			int total = 0;
			for (ContactData cd : fliterList) {
				if (cd.recommend) {
					total++;
				}
			}
			sureTV.setEnabled(total > 0);
			sureTV.setText("确定(" + total + ")");
		}
	};
}
