/*
 * Lets the user pick friends to invite from two sources: numbers typed in, kept in phoneList, and
 * contacts flagged through ContactData.recommend in the shared ContactUtil list (flagged here or
 * in ContactsActivity). The selection is drawn as removable buttons in an AbsoluteLayout. restore
 * clears both sources at start. initRecommendList, called from reflush, merges them into
 * recommendList. getTotalCount counts both sources and input stops at 20. The invite runs as an
 * AsyncTask. On success it texts every chosen number and clears the selection.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BoToast;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecommendActivity extends AdsActivity implements OnClickListener {
	private AbsoluteLayout alnCon;
	private LayoutParams lp;
	private List<String> phoneList;
	private List<String> recommendList;
	private String msg;
	private EditText tvRrecomNums;
	private TextView tvTotal;
	/**
	 * Width used for wrapping the buttons. It stays 0 until the input field has been measured.
	 */
	private int maxX = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recommending);
		init();
		initAdsView();
	}

	private void init() {
		setCustomTitle(R.string.recomdtl);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null,this);
		tvTotal = (TextView) findViewById(R.id.tvtotal);
		// The invite text plus the user's kcid. It is shown on screen and later sent as the SMS
		// body.
		msg = getResources().getString(R.string.recomdingMSG) + UserData.getInstance().kcid;
		TextView tvContent = (TextView) findViewById(R.id.recommContent);
		tvContent.setText(msg);
		tvRrecomNums = (EditText) findViewById(R.id.recomNums);
		tvRrecomNums.addTextChangedListener(watcher);
		findViewById(R.id.btnAddReocm).setOnClickListener(this);
		findViewById(R.id.btnRecommend).setOnClickListener(this);
		alnCon = (AbsoluteLayout) findViewById(R.id.linCon);
		phoneList = new ArrayList<String>();
		recommendList = new ArrayList<String>();
		// Clears any earlier selection before the "phone" extra is added, so the passed number
		// survives.
		restore();

		Intent intent = getIntent();
		if (intent.getStringExtra("phone") != null) {
			String phone = intent.getStringExtra("phone");
			phoneList.add(phone);
			reflush();
		}
		
	    TextView tvpro = (TextView) findViewById(R.id.tv_recom_pro);
	    tvpro.setText(Html.fromHtml(getResources().getString(R.string.recomd_pro)));
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// At 20 or more selected, further input is refused with a toast and the keypad is
			// hidden.
			if (getTotalCount() >= 20) {
				showToast("你还可输入0个号码");
				Tools.hidekeypad(tvRrecomNums);
			} else if (s.length() >= 11) {
				// A number found in the contacts is flagged on the contact instead of being added
				// to phoneList, so that person is counted once.
				ContactData cd = ContactUtil.getInstance().getContactData(s.toString());
				boolean hasRecommed = false;
				if (cd != null) {
					if (!cd.recommend) {
						cd.recommend = true;
						// Clearing the field calls this watcher again with empty text, which takes
						// neither branch.
						tvRrecomNums.setText("");
						reflush();
						return;
					} else {
						hasRecommed = true;
					}
				}

				if (hasRecommed || phoneList.contains(s.toString())) {
					showToast("已添加相同号码");
					tvRrecomNums.setText("");
				} else if (PlaceUtil.isMobileNumber(s.toString())) {
					phoneList.add(s.toString());
					reflush();
					tvRrecomNums.setText("");
				} else {
					showToast("请输入11位有效手机号码");
					// Invalid input is cut to its first 10 characters with the cursor at the end.
					// This also happens to a longer pasted string.
					tvRrecomNums.setText(s.toString().substring(0, 10));
					tvRrecomNums.setSelection(10);
				}
			}
		}
	};

	private void reflush() {
		maxX = tvRrecomNums.getMeasuredWidth();
		alnCon.removeAllViews();
		int ux = 5;
		int uy = 3;
		int h = (int) getResources().getDimension(R.dimen.recombtn);
		initRecommendList();
		// Each button goes 5 px to the right of the previous one and wraps to x=5, y+h+3 when it
		// would pass maxX. For example, with maxX=600 and the previous button at x=5 with width
		// 200, the next goes at x=210. If that one is 400 wide, 610>600, so it moves to (5,
		// 3+h+3).
		for (int i = 0, size = recommendList.size(); i < size; i++) {
			Button tv = (Button) LayoutInflater.from(this).inflate(R.layout.button_recom_contact, null);
			String phoneNumber = recommendList.get(i);
			ContactData cd = ContactUtil.getInstance().getContactData(phoneNumber);
			if (cd != null) {
				PhoneData pd = cd.getDefaultPhoneData(this);
				tv.setText(cd.name != null ? cd.name : pd.getPhone());
			} else {
				tv.setText(phoneNumber);
			}
			// Capping each button at maxX/2-5 means two buttons plus their gaps add up to at most
			// maxX, so at least two fit per row.
			if (maxX != 0) {
				tv.setMaxWidth(maxX / 2 - 5);
			}
			// Measured first so its width is known for the wrap test.
			tv.measure(5, 5);
			int ll = alnCon.getChildCount();
			if (ll > 0) {
				View vcs = alnCon.getChildAt(ll - 1);
				LayoutParams lss = (LayoutParams) vcs.getLayoutParams();
				ux = lss.x + vcs.getMeasuredWidth() + 5;
				uy = lss.y;
				if ((tv.getMeasuredWidth() + ux) > maxX) {
					ux = 5;
					uy += h + 3;
				}
			}
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h, ux, uy);
			tv.setLayoutParams(lp);
			tv.setOnClickListener(contactClicklis);
			// The tag keeps the number so a click can remove the matching entry.
			tv.setTag(phoneNumber);
			alnCon.addView(tv);
			alnCon.invalidate();
		}
		updateTotal();
	}

	/**
	 * Clears the flag on every shared contact, not only the ones shown here.
	 */
	private void restore() {
		// 取消选择所有选中的联系人
		for (ContactData cd : ContactUtil.getInstance().getList()) {
			cd.recommend = false;
		}
		phoneList.clear();
	}

	private int getTotalCount() {
		int count = 0;
		count += phoneList.size();
		for (ContactData cd : ContactUtil.getInstance().getList()) {
			if (cd.recommend) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Flagged contacts come first, by their default phone, followed by typed numbers in the order
	 * they were entered.
	 */
	private void initRecommendList() {
		recommendList.clear();
		// 添加从通讯录选中的联系人
		for (ContactData cd : ContactUtil.getInstance().getList()) {
			if (cd.recommend) {
				PhoneData pd = cd.getDefaultPhoneData(this);
				recommendList.add(pd.getPhone());
			}
		}
		// 添加手动输入的联系人
		recommendList.addAll(phoneList);
	}

	/**
	 * Removes the number from all three places so the count and the next reflush agree.
	 */
	private void removeRecommend(String phoneNumber) {
		ContactData cd = ContactUtil.getInstance().getContactData(phoneNumber);
		if (cd != null) {
			cd.recommend = false;
		}
		phoneList.remove(phoneNumber);
		recommendList.remove(phoneNumber);
	}

	/**
	 * The label is hidden at 0 and turns red at the 20 limit.
	 */
	private void updateTotal() {
		int count = getTotalCount();
		if (count == 0) {
			tvTotal.setVisibility(View.GONE);
		} else {
			tvTotal.setVisibility(View.VISIBLE);
			tvTotal.setText(count + "人");
			if (count >= 20) {
				tvTotal.setTextColor(Color.RED);
			} else {
				tvTotal.setTextColor(getResources().getColor(R.color.Black));
			}
		}
	}

	/**
	 * Plays the delete animation, and after 500 ms removes the button and re-places the remaining
	 * ones with the same wrap rule as reflush.
	 */
	OnClickListener contactClicklis = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Button b = (Button) v;
			try {
				v.startAnimation(AnimationUtils.loadAnimation(RecommendActivity.this, R.anim.recommedcontact_delete));
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						alnCon.removeView(b);
						String phoneNumber = (String) b.getTag();
						removeRecommend(phoneNumber);
						updateTotal();
						// 重新布局
						int updatex = 5;
						int updatey = 3;
						int h = (int) getResources().getDimension(R.dimen.recombtn);
						int size = alnCon.getChildCount();
						for (int i = 0; i < size; i++) {
							View vc = alnCon.getChildAt(i);
							if (i != 0) {
								View vcs = alnCon.getChildAt(i - 1);
								LayoutParams lss = (LayoutParams) vcs.getLayoutParams();
								updatex = lss.x + vcs.getMeasuredWidth() + 5;
								if ((vc.getMeasuredWidth() + updatex) > maxX) {
									updatex = 5;
									updatey += h + 3;
								}
							}
							lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h, updatex, updatey);
							vc.setLayoutParams(lp);
						}
					}
				}, 500);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void inviteAction() {
		showProgressDialog("", "正在连接服务器...", true, false);
		createUEvent("invite", "normal");
		AsyncTask<Object, Object, Object> inviteTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				ContentValues values = new ContentValues();
				// List.toString gives "[a, b]". Cutting the brackets and removing spaces turns
				// this into "a,b".
				String inv = recommendList.toString();
				inv = inv.substring(1, inv.length() - 1).replaceAll(" ", "");
				values.put("invitee", inv);
				return NetTools.getInstance().requestAction("Invite_Notice", values);
			}

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				String reason = "";
				boolean success = false;
				try {
					reason = Tools.getJsonReason(json);
					// A result of 0 means success. A null reply skips this block and shows the
					// reason taken from getJsonReason.
					if (json != null && json.getInt("result") == 0) {
						// The count and the SMS loop read recommendList before restore clears the
						// selection.
						commitUEvent(recommendList.size() + "");
						// 推荐成功发短信
						sendInviteMessage();
						success = true;
						BoToast.show(RecommendActivity.this, "你已推荐" + recommendList.size() + "个好友!");
						restore();
						alnCon.removeAllViews();
						updateTotal();
					}
				} catch (Exception e) {
					// A reply without a readable result shows a generic busy message.
					reason = "系统繁忙, 请稍后再试!";
				}
				if (!success) {
					commitUEvent("faild");
					showDialog("温馨提示", reason);
				}
			};
		};
		inviteTask.execute();
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			// 返回
			finish();
			break;
		case R.id.btnAddReocm:
			// Selection happens in the contacts screen, which flags contacts. A RESULT_OK return
			// redraws the buttons from those flags.
			Intent intent = new Intent(this, ContactsActivity.class);
			intent.putExtra("recommend", true);
			startActivityForResult(intent, 0);
			break;
		case R.id.btnRecommend:
			if (getTotalCount() == 0) {
				BoToast.show(this, "请选择您要邀请的好友");
			} else {
				inviteAction();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			reflush();
		}
	}

	private void sendInviteMessage() {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// The text is split into SMS parts once, and the same parts go to every number. Any
			// send error is caught and printed, and the invite still counts as sent.
			ArrayList<String> all = smsManager.divideMessage(msg.replaceAll(" ", ""));
			for (String phone : recommendList) {
				smsManager.sendMultipartTextMessage(phone, null, all, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
