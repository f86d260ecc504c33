/*
 * Exchanges phone balance for lottery draws. On start it reads the balance from UserData and the
 * current draw count from the "leftCount" extra. It then asks the server for the exchange text,
 * whose number before 元 becomes the price per draw. The exchange button checks the entered count:
 * a count whose cost is above the balance opens a recharge dialog, and any other valid count is
 * sent to ex4LuckDraw. The reply updates the draw count and the local balance, and the labels
 * refresh after a second. Back, through either the title button or the key, returns the current
 * leftCount with result code 0.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 兑换抽奖次数 
 * */
public class LotteryNumActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_back;
	private TextView tv_lotteryNum;
	private TextView tv_zhangHuYuE;
	private TextView tv_duiHuanBiLi;
	
	private EditText et_inputNum;
	private Button btn_duiHuan;

	/**
	 * Stays null when UserData has no balance; total then stays 0.
	 */
	private String balance = null;
	private String numStr = null;
	// 抽奖次数
	private int leftCount = 0;
	/**
	 * Count of the latest exchange; doExchange's background step reads it from this field.
	 */
	private int num = 0;
	// 金额
	private double total = 0;
	// 价格
	private double duiHuanBiLi = 0;
	/**
	 * Cost of the latest exchange, num × duiHuanBiLi, taken off total after success.
	 */
	private double pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lotterynum);

		initViews();
		setListenres();
	}

	private void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_left);
		// 账户余额
		if (UserData.getInstance().totalbalance != null) {
			balance = UserData.getInstance().totalbalance;
			total=Double.parseDouble(balance);
		}
		tv_zhangHuYuE = (TextView) findViewById(R.id.tv_zhangHuYuE);

		if (balance != null) {
			tv_zhangHuYuE.setText(balance);
		}

		// 抽奖次数
		tv_lotteryNum = (TextView) findViewById(R.id.tv_lotterynum);
		leftCount = getIntent().getIntExtra("leftCount", 0);
		tv_lotteryNum.setText(leftCount + "");
		
		et_inputNum = (EditText) findViewById(R.id.et_inputnum);
		btn_duiHuan = (Button) findViewById(R.id.btn_duihuan);
		tv_duiHuanBiLi=(TextView)findViewById(R.id.tv_duihuanbili);
		// Until this request parses the price, duiHuanBiLi stays 0 and every count costs 0 in
		// yanZheng.
		queryLeftCountAction();
	}

	private void setListenres() {
		btn_duiHuan.setOnClickListener(this);
		tv_back.setOnClickListener(this);
	}

	/**
	 * 查询兑换比例
	 * */
	private void queryLeftCountAction() {
		showProgressDialog("", "正在连接服务器", true, true);
		createUEvent("lottery", "exchange");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("initLuckDrawExPage");
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();

				boolean success = false;
				// The status sent to commitUEvent starts as "404", becomes "0" on success and
				// "886" on any exception; this pairs with the createUEvent call above.
				String msg = "404";
				String reason = "";

				JSONObject json = (JSONObject) result;
				System.out.println("抽奖兑换请求返回值-----》" + json);
				try {
					reason = Tools.getJsonReason(json);
					if (json != null
							&& json.getInt("result") == 0) {
						success = true;
						msg = "0";

						
						String duihuanStr=json.getString("content");
						if (duihuanStr.length() > 0) {
							//显示兑换比例
							tv_duiHuanBiLi.setText(duihuanStr);
							// The text up to the first 元 is parsed as the price, e.g. "2元/次" gives
							// 2.0; if parsing fails, the catch sets the busy message.
							String[] str=duihuanStr.split("元");
							duiHuanBiLi=Double.parseDouble(str[0]);
						}
					}
				} catch (Exception e) {
					msg = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(msg);
				// On failure the dialog shows the reason from Tools.getJsonReason, or the busy
				// text after an exception.
				if (!success)
					showDialog("温馨提示", reason);
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			Intent intent = new Intent();
			Bundle b = new Bundle();
			// Returns the current draw count to the caller with result code 0.
			b.putInt("leftCount", leftCount);
			intent.putExtras(b);
			setResult(0, intent);
			finish();
			break;
		case R.id.btn_duihuan:
			//设置按钮的唯一性
			btn_duiHuan.setClickable(false);
			btn_duiHuan.postDelayed(runnable2, 2500);
			yanZheng();
			
			break;
		}
	}

	/**
	 * 按钮点击之后2.5s执行的操作
	 * */
	Runnable runnable2 = new Runnable() {
		@Override
		public void run() {
			btn_duiHuan.setClickable(true);
		}
	};

	/**
	 * 验证兑换物品
	 * */
	private void yanZheng() {
		numStr = et_inputNum.getText().toString().trim();
		// Checks run in order: empty, a lone "0", then a leading zero such as "05", then cost
		// against the balance, e.g. 3 draws at 2.0 cost 6.0, which is above a total of 5.0 and
		// opens the recharge dialog.
		if (numStr.length() == 0) {
			showToast("请输入您要兑换的次数!");
		} else if (numStr.length() == 1 && "0".equals(numStr)) {
			showToast("兑换的次数不能为0，请重新输入！");
		} else if ("0".equals(numStr.substring(0, 1)) && numStr.length() > 1) {
			showToast("非法输入，次数开头不能为0,请重新输入！");
		} else if (Integer.parseInt(numStr)*duiHuanBiLi > total) {
			final BaseDialog dialog = new BaseDialog(this);
			View view=LayoutInflater.from(this).inflate(R.layout.dialog_mydialog, null);
			TextView tv_msg=(TextView)view.findViewById(R.id.dialog_msg);
			tv_msg.setText("对不起, 您的话费余额不足,\n请充值后重试！");
			Button btn_cancel=(Button)view.findViewById(R.id.btnCancel);
			btn_cancel.setText("取消");
			Button btn_ok=(Button)view.findViewById(R.id.btnOk);
			btn_ok.setText("充值");
			
			dialog.setContentView(view);
			dialog.show();
			
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();					
				}
			});
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//充值
					slideActivity(LotteryNumActivity.this, "MainTabActivity", 2);
					dialog.dismiss();
				}
			});
		} else {
			// num and pay are stored in fields so the background request and the success message
			// use the same values.
			num=Integer.parseInt(numStr);
			pay=num*duiHuanBiLi;
			doExchange();
		}
	}
	
	private void doExchange(){
		showProgressDialog("请求中...");
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				ContentValues cvs = new ContentValues();
				cvs.put("count", num);
				return NetTools.getInstance().requestAction("ex4LuckDraw", cvs);
			}
			
			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				String msg = "404";
				String reason="";
				boolean success = false;
				try {
					reason = Tools.getJsonReason(json);
					if (json != null && json.getInt("result") == 0) {
						success = true;
						msg = "0";
						System.out.println("兑换后返回值：-----》" + json);
						// The server's leftCount replaces the local count rather than adding num.
						leftCount= json.getInt("leftCount");
						// The service took pay from the balance; the local check uses what is left.
						total -= pay;
						getApp().updateBalance(0);
						et_inputNum.setText("");
						// After one second the runnable refreshes both labels, reading the balance
						// from UserData.
						tv_zhangHuYuE.postDelayed(runnable, 1000);
						reason="兑换成功，本次兑换消耗您"+new DecimalFormat("0.00").format(pay)+"\n元话费，您获得了"+num+"次抽奖机会！";
						showDialog("温馨提示", reason);
					}
				} catch (Exception e) {
					msg = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent(msg);
				if (!success)
					showDialog("温馨提示", reason);
			}
		};
		new AsyncHttp(this, handler).execute();
	}
	
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			// The balance label shows UserData's totalbalance, not the local total.
			tv_lotteryNum.setText(leftCount + "");
			tv_zhangHuYuE.setText(UserData.getInstance().totalbalance);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns leftCount exactly like the title back button, then still passes the
		// key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt("leftCount", leftCount);
			intent.putExtras(b);
			setResult(0, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
