/*
 * Runs a lottery page with a nine-cell prize grid. On start it shows the cached grid image,
 * queries the server for the lottery id, remaining draws, time window, winners and per-cell prize
 * counts, then fills the views and starts a 3 s loop that scrolls the winner list. A draw sends
 * one request; on the reply a worker thread moves a highlight across random cells through handler
 * messages with growing pauses, while DrawingResult applies the reply on the UI thread. The last
 * frame lands on drawingPosition and opens a result dialog. isDrawing, set while a draw runs,
 * blocks navigation, the back key and repeat draws.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.RoundAngleImageView;
import com.jalritor.R;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks itself, so every button on the page goes through the single switch in
 * onClick.
 */
public class LotteryActivity extends BaseActivity implements OnClickListener {
	private ImageView iv_choujianggongge, btn_startlottery;
	private TextView tv_hitList, tv_endTime, tv_startTime, tv_noGetMsg;
	private Button btn_share, btn_lotteryNum;
	private LinearLayout llyt_huodongtime;

	/**
	 * Set by drawingAction and cleared by the animation worker after its last pause; while true,
	 * navigation clicks, the back key and new draws are ignored.
	 */
	private boolean isDrawing;
	private int leftCount = 0;
	/**
	 * Sentinel shared by drawingPosition (draw failed or no result yet) and id (no query reply
	 * yet); it matches none of the cell numbers 1 to 9, so highlighting it clears the grid.
	 */
	private static final int DRAWING_TIMEOUT = -100;
	/**
	 * Written on the UI thread by DrawingResult and read by the animation worker at its last step;
	 * -1 while a draw is pending, then the server's seqNumber or DRAWING_TIMEOUT.
	 */
	private volatile int drawingPosition = DRAWING_TIMEOUT;
	/**
	 * Loop counter of the animation worker; a repeated random cell undoes its increment, so each
	 * of steps 1 to 10 shows a new cell.
	 */
	private int step = -1;
	private Thread drawThread;
	private Bitmap drawingBitmap = null;
	/**
	 * Dialog text for a finished draw; this default text doubles as the marker showDialogg
	 * compares against to offer a retry instead of sharing.
	 */
	private String resultValue = "无效的结果, 是否重试？";
	private String startTime = "";
	private String endTime = "";
	/**
	 * Remaining prize counts per cell, index 0 for cell 1; kept from the last reply whose list was
	 * non-empty.
	 */
	private int[] prizeCountList = null;
	private JSONArray hitListArray, prizeCountListArray;
	/**
	 * Lottery id from the page query; 0 means no lottery is running, which blocks the start button
	 * and leads to the empty-lottery dialog.
	 */
	private int id = DRAWING_TIMEOUT;
	/**
	 * Numbered winner text, kept so handle() can put it back on a remote key press.
	 */
	private String hitList = null;
	/**
	 * Selects the branch of showDialogg.
	 */
	private final int DIALOG_LOTTERYSUC = 0, DIALOG_LOTTERYFAIL = 1,
			DIALOG_REQUESTFAIL = 2;

	/**
	 * The page query starts from here through initViews, and again only from the retry button of
	 * the request-fail dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lottery);
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// 返回
		findViewById(R.id.tv_left).setOnClickListener(this);

		tv_noGetMsg = (TextView) findViewById(R.id.tv_noGetMsg);
		tv_hitList = (TextView) findViewById(R.id.tv_hitList);
		// 开始抽奖
		btn_startlottery = (ImageView) findViewById(R.id.btn_startlottery);
		// 分享
		btn_share = (Button) findViewById(R.id.btn_share);
		// 抽奖次数
		btn_lotteryNum = (Button) findViewById(R.id.btn_lotteryNum);
		// 抽奖图片
		iv_choujianggongge = (ImageView) findViewById(R.id.iv_choujianggongge);
		// 活动时间
		llyt_huodongtime = (LinearLayout) findViewById(R.id.llyt_huodongTime);
		// 开始时间
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		// 结束时间
		tv_endTime = (TextView) findViewById(R.id.tv_endTime);

		findViewById(R.id.btn_lotteryrecord).setOnClickListener(this);

		findViewById(R.id.btn_lotteryruei).setOnClickListener(this);

		btn_share.setOnClickListener(this);
		btn_startlottery.setOnClickListener(this);
		btn_lotteryNum.setOnClickListener(this);

		// Makes the wheel area square, both sides set to the same value from
		// Tools.getWindowsWidth(1.0).
		LinearLayout wheelLayout = (LinearLayout) findViewById(R.id.ll_wheel);
		int wh = Tools.getWindowsWidth(1.0);
		wheelLayout.setLayoutParams(new LinearLayout.LayoutParams(wh, wh));

		// Shows the image saved by an earlier setDrawingPicture before any reply arrives;
		// openFileInput throws when no file exists yet, which lands in the catch and leaves the
		// layout's image.
		try {
			byte[] bt = readLocal("drawing.png");
			System.out.println("bt" + bt.length);
			if (bt != null && bt.length > 0) {
				drawingBitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
				iv_choujianggongge.setImageBitmap(drawingBitmap);
			} else {
				iv_choujianggongge
						.setImageResource(R.drawable.ic_choujiangjiugongge);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a network no query is sent, so id keeps DRAWING_TIMEOUT and no server data is
		// shown.
		if (!Tools.isNetworkAvailable()) {
			showDialog("温馨提示", "\n无法连接，请确认网络正常！\n");
		} else {
			queryDrawingAction();
		}
	}

	/**
	 * 查询抽奖信息
	 */
	private void queryDrawingAction() {
		// The progress dialog is dismissed in onPostExecute; the event opened here is closed by
		// commitUEvent with the result code.
		showProgressDialog("", "正在连接服务器...", true, false);
		createUEvent("lottery", "query");

		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				JSONObject json = NetTools.getInstance().requestAction(
						"initLuckDrawPage");
				// result stays 404 for a null reply; reason is cleared only on full success, and
				// onPostExecute reads a null return as page data ready.
				String reason = null, result = "404";
				try {
					reason = Tools.getJsonReason(json);
					if (json != null) {
						// id is stored before the code check, so a reply with id 0 skips the field
						// reads below and keeps the reason from Tools.getJsonReason.
						int code = json.getInt("result");
						// 抽奖id
						id = json.getInt("id");
						result = "" + code;
						if (code == 0 && id != 0) {
							reason = null;
							// 图片链接
							String downUrl = json.getString("downUrl");
							// 剩余次数
							leftCount = json.getInt("leftCount");
							// 开始时间
							startTime = json.getString("startTime");
							// 结束时间
							endTime = json.getString("endTime");
							// 中将信息
							hitListArray = json.getJSONArray("hitList");
							// 抽奖等级信息
							prizeCountListArray = json
									.getJSONArray("prizeCountList");

							// The image cache key is the lottery id as text. An empty downUrl
							// keeps the bitmap loaded in initViews; setDrawingPicture only fills
							// drawingBitmap, and onPostExecute puts it on screen.
							String updateId = id + "";
							if (!"".equals(downUrl)) {
								setDrawingPicture(downUrl, updateId);
							}
						}
					}

				} catch (Exception e) {
					// Any failure, including a missing key or one thrown by setDrawingPicture,
					// reports code 886 with a busy message as the reason.
					result = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}

				commitUEvent(result + "");
				return reason;
			}

			@Override
			public void onPostExecute(Object obj) {
				dismissProgressDialog();
				try {
					// Null means doInBackground finished with every field read.
					if (obj == null) {
						if (drawingBitmap != null) {
							iv_choujianggongge.setImageBitmap(drawingBitmap);
						} else {
							iv_choujianggongge
									.setImageResource(R.drawable.ic_choujiangjiugongge);
						}

						// 信息滚动
						if (hitListArray != null && hitListArray.length() > 0) {
							hitList = getHitlist(hitListArray);
							tv_hitList.setText(hitList);
							tv_hitList.setVisibility(View.VISIBLE);
							tv_noGetMsg.setVisibility(View.GONE);

							// Removing first keeps a single scroll loop when the query is repeated
							// from the retry dialog.
							scrollHandler.removeCallbacks(scrollRunnable);
							scrollHandler.postDelayed(scrollRunnable, 3000);
						} else {
							tv_hitList.setVisibility(View.GONE);
							tv_noGetMsg.setVisibility(View.VISIBLE);
						}

						// 显示抽奖等级人数
						if (prizeCountListArray.length() > 0) {
							prizeCountList = new int[prizeCountListArray
									.length()];
							for (int i = 0; i < prizeCountListArray.length(); i++) {
								prizeCountList[i] = prizeCountListArray
										.getInt(i);
							}
						}
						if (prizeCountList != null && prizeCountList.length > 0) {
							showPrizeCount(prizeCountList);
						}

						// The time row shows only when both start and end text are non-empty.
						if (startTime != null && startTime.length() > 0
								&& endTime != null && endTime.length() > 0) {
							llyt_huodongtime.setVisibility(View.VISIBLE);
							tv_startTime.setText(startTime);
							tv_endTime.setText(endTime);
						} else {
							llyt_huodongtime.setVisibility(View.GONE);
						}

						// With no draws left the same button reads as the exchange entry; onClick
						// opens that screen either way.
						if (leftCount > 0) {
							btn_lotteryNum.setText("剩余次数：" + leftCount);
						} else {
							btn_lotteryNum.setText("兑换");
						}
					} else {
						// id 0 with a working network means no lottery is running: a
						// non-cancelable dialog whose OK button opens EarnActivity and closes this
						// page. When no reply set id, it is DRAWING_TIMEOUT and the connection
						// message is shown.
						if (Tools.isNetworkAvailable() && id == 0) {
							// 系统抽奖为空
							View view = getLayoutInflater().inflate(
									R.layout.toast, null);
							Button btn_ok = (Button) view
									.findViewById(R.id.btnOk);
							final BaseDialog dialog = new BaseDialog(
									LotteryActivity.this);
							dialog.setContentView(view);
							dialog.setCancelable(false);
							btn_ok.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									slideActivity(LotteryActivity.this,
											"EarnActivity", 10);
									finish();
								}
							});
							dialog.show();
						} else {
							showDialog("温馨提示", "与服务器连接失败, 请检查网络!");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure while filling views shows a message only when the query itself had
					// returned a reason.
					if (obj != null) {
						showDialog("温馨提示", obj.toString());
					}
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	/**
	 * 加载抽奖图片
	 */
	private void setDrawingPicture(String downUrl, String updateId)
			throws Exception {
		// The preference "drawing" holds the id of the image saved in drawing.png. Example: stored
		// "7" and reply id 7 reads the file; reply id 8 downloads from downUrl, overwrites the
		// file, then stores "8".
		String prevUpateId = getDefaultPreferences()
				.getString("drawing", "");
		String fileName = "drawing.png";
		boolean local = prevUpateId.equals(updateId);
		System.out.println("《抽奖主页面》" + "是否有缓存" + local);
		byte[] imgBytes = null;
		if (local) {
			imgBytes = readLocal(fileName);
		} else {
			imgBytes = NetTools.httpGetter(downUrl);
		}

		// A null result leaves drawingBitmap and the saved file as they were.
		if (imgBytes != null) {
			drawingBitmap = BitmapFactory.decodeByteArray(imgBytes, 0,
					imgBytes.length);
			if (!local) {
				// The id is stored only after write and close return, so a failed write throws to
				// the caller and leaves the old id.
				OutputStream os = openFileOutput(fileName, MODE_PRIVATE);
				os.write(imgBytes);
				os.close();

				SharedPreferences.Editor edit = getDefaultPreferences().edit();
				edit.putString("drawing", updateId);
				edit.commit();
			}
		}
	}

	/**
	 * Reads the file in one read call sized by available(); openFileInput throws when the file is
	 * absent, so callers deal with a missing cache in their catch.
	 */
	public byte[] readLocal(String fileName) throws Exception {
		byte[] bytes = null;
		InputStream is = openFileInput(fileName);
		if (is != null) {
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
		}
		return bytes;
	}

	@Override
	public void onClick(View v) {
		// Navigation cases are skipped while isDrawing is set; the start case relies on
		// drawingAction's own check instead.
		switch (v.getId()) {
		case R.id.tv_left:
			if (!isDrawing) {
				finish();
			}
			break;
		// 兑换
		case R.id.btn_lotteryNum:
			if (!isDrawing) {
				// The count returned by that screen comes back through onActivityResult, request
				// code 0.
				Intent numIntent = new Intent(this, LotteryNumActivity.class);
				numIntent.putExtra("leftCount", leftCount);
				startActivityForResult(numIntent, 0);
			}
			break;
		// 分享
		case R.id.btn_share:
			if (!isDrawing) {
				Intent itt = new Intent(this, ShareActivity.class);
				// ShareType 2 is the page share; the win dialog sends 3 together with
				// DrawPosition.
				itt.putExtra("ShareType", 2);
				gotoActivity(itt);
			}
			break;
		case R.id.btn_lotteryrecord:
			if (!isDrawing) {
				gotoActivity(LotteryRecordAct.class);
			}
			break;
		case R.id.btn_lotteryruei:
			if (!isDrawing) {
				Intent intent = new Intent();
				intent.setClass(this, LotteryRuleAct.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_startlottery:
			// The network is checked on each press; of the id values, only 0 blocks the draw.
			if (!Tools.isNetworkAvailable()) {
				showDialog("温馨提示", "\n无法连接，请确认网络正常！\n");
			} else if (id != 0) {

				drawingAction();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// leftCount is taken from the returned extras without checking requestCode or resultCode;
		// the button and the no-draws dialog start the same screen with code 0.
		Bundle bundle = data.getExtras();
		leftCount = bundle.getInt("leftCount");
		if (leftCount > 0) {
			btn_lotteryNum.setText("剩余次数：" + leftCount);
		} else {
			btn_lotteryNum.setText("兑换");
		}
	}

	/**
	 * 执行抽奖操作
	 */
	private void drawingAction() {
		// Order of checks: a running draw ignores the call, no draws left opens the exchange
		// dialog, otherwise drawingPosition is reset to -1 so the seqNumber of the last draw is
		// not reused.
		if (!isDrawing) {
			if (leftCount <= 0) {
				showDialogg(DIALOG_LOTTERYFAIL);
			} else {
				isDrawing = true;
				drawingPosition = -1;
				doDrawing();
			}
		}
	}

	/**
	 * 抽奖请求
	 */
	private void doDrawing() {
		// Cleared so the text of the last draw cannot reach this draw's dialog; DrawingResult sets
		// it again.
		resultValue = null;
		// Measures the request time; this local shadows the field that holds the start-time text.
		final long startTime = System.currentTimeMillis();
		createUEvent("lottery", "normal");

		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("doLuckDraw");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				long delay = System.currentTimeMillis() - startTime;
				// The sleeps in runnable add up to 4*200 + 3*400 + 2*800 + 1200 = 4800 ms, the
				// same as maxDelay. The response is already here, so the result is posted at once
				// and is in place long before the final frame reads drawingPosition.
				int maxDelay = 2400 * 2;

				// The animation starts whatever the reply; for a null or failed reply
				// DrawingResult sets DRAWING_TIMEOUT and the last frame opens the request-fail
				// dialog. View.post runs DrawingResult on the UI thread.
				drawThread = new Thread(runnable);
				drawThread.start();
				btn_lotteryNum.post(new DrawingResult(json));

				try {
					// A null reply throws here and is logged as code 404.
					int code = json.getInt("result");
					commitUEvent(code + "");
					// Example: a request of 1300 ms passes 3500 / 1000 = 3; one over 4800 ms
					// passes 0. The int cast applies before the division.
					if (code == 0) {
						// Receives maxDelay less the request time, in whole seconds, floored
						// at 0.
						getApp().updateBalance(
								(int) Math.max(0, maxDelay - delay) / 1000);
					}
				} catch (Exception e) {
					commitUEvent("404");
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	/**
	 * Builds one two-button dialog, shows it, then sets its texts and actions by id; every button
	 * dismisses it, and in the draw-result branches each button first clears the highlighted cell.
	 */
	private void showDialogg(int id) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_mydialog, null);
		TextView tv_msg = (TextView) view.findViewById(R.id.dialog_msg);
		Button btn_cancel = (Button) view.findViewById(R.id.btnCancel);
		Button btn_ok = (Button) view.findViewById(R.id.btnOk);

		final BaseDialog dialog = new BaseDialog(this);
		dialog.setContentView(view);
		dialog.show();
		switch (id) {
		case DIALOG_LOTTERYSUC:
			tv_msg.setText(resultValue);
			// The default text means DrawingResult found empty content, so the user gets a retry
			// that runs a full new drawingAction.
			if ("无效的结果, 是否重试？".equals(resultValue)) {
				btn_cancel.setText("取消");
				btn_ok.setText("重试");
				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setChouJiangGongGeBG(-1);
						dialog.dismiss();
					}
				});
				btn_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setChouJiangGongGeBG(-1);
						drawingAction();
						dialog.dismiss();
					}
				});
			} else {
				btn_cancel.setText("确定");
				btn_ok.setText("分享");
				btn_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setChouJiangGongGeBG(-1);
						dialog.dismiss();
					}
				});
				btn_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setChouJiangGongGeBG(-1);
						Intent ZJShareIntent = new Intent();;
						ZJShareIntent.setClass(LotteryActivity.this, ShareActivity.class); 
						// drawingPosition still holds the won cell, since nothing resets it before
						// the next drawingAction.
						ZJShareIntent.putExtra("DrawPosition", drawingPosition);
						ZJShareIntent.putExtra("ShareType", 3);
						startActivity(ZJShareIntent);
						dialog.dismiss();
					}
				});
			}
			break;
		case DIALOG_LOTTERYFAIL:
			tv_msg.setText("对不起, 您现在没有抽奖机会,\n马上使用话费兑换即可获得！");
			btn_cancel.setText("取消");
			btn_ok.setText("兑换");
			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			btn_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent numIntent = new Intent(LotteryActivity.this,
							LotteryNumActivity.class);
					numIntent.putExtra("leftCount", leftCount);
					startActivityForResult(numIntent, 0);
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_REQUESTFAIL:
			tv_msg.setText("系统繁忙(886), 请稍后再试!");
			btn_cancel.setText("取消");
			btn_ok.setText("重试");
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry reruns the page query, not the draw, refreshing id, counts and the
					// image.
					queryDrawingAction();
					dialog.dismiss();
				}
			});
			break;
		}
	}

	/**
	 * Returns a cell from 1 to 9: Math.random() in [0, 1) times 9 truncates to 0..8. Example: 0.5
	 * gives 4.5, then 4, then cell 5.
	 */
	private int suiJiShu() {
		double i = Math.random();
		int shu = (int) (i * 9);
		return shu + 1;
	}

	/**
	 * Highlights only cell num among the nine and clears the rest; any value outside 1..9, such as
	 * -1 or DRAWING_TIMEOUT, clears all nine.
	 */
	private void setChouJiangGongGeBG(int num) {
		RoundAngleImageView iv_lottery1 = (RoundAngleImageView) findViewById(R.id.iv_lottery1);
		iv_lottery1.setBackgroundResource(1 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery2 = (RoundAngleImageView) findViewById(R.id.iv_lottery2);
		iv_lottery2.setBackgroundResource(2 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery3 = (RoundAngleImageView) findViewById(R.id.iv_lottery3);
		iv_lottery3.setBackgroundResource(3 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery4 = (RoundAngleImageView) findViewById(R.id.iv_lottery4);
		iv_lottery4.setBackgroundResource(4 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery5 = (RoundAngleImageView) findViewById(R.id.iv_lottery5);
		iv_lottery5.setBackgroundResource(5 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery6 = (RoundAngleImageView) findViewById(R.id.iv_lottery6);
		iv_lottery6.setBackgroundResource(6 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery7 = (RoundAngleImageView) findViewById(R.id.iv_lottery7);
		iv_lottery7.setBackgroundResource(7 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery8 = (RoundAngleImageView) findViewById(R.id.iv_lottery8);
		iv_lottery8.setBackgroundResource(8 == num ? R.drawable.bg_xuanzhong
				: 0);

		RoundAngleImageView iv_lottery9 = (RoundAngleImageView) findViewById(R.id.iv_lottery9);
		iv_lottery9.setBackgroundResource(9 == num ? R.drawable.bg_xuanzhong
				: 0);

	}

	/**
	 * Needs at least nine entries; index i fills label i+1, -1 shows an empty label and any other
	 * count gets the unit suffix. Example: [3, -1, ...] shows "3份" and "".
	 */
	private void showPrizeCount(int[] prizeCountList) {
		TextView tv_lottery1 = (TextView) findViewById(R.id.tv_lottery1);
		tv_lottery1
				.setText(-1 == prizeCountList[0] ? "" : prizeCountList[0] + "份");
		TextView tv_lottery2 = (TextView) findViewById(R.id.tv_lottery2);
		tv_lottery2
				.setText(-1 == prizeCountList[1] ? "" : prizeCountList[1] + "份");
		TextView tv_lottery3 = (TextView) findViewById(R.id.tv_lottery3);
		tv_lottery3
				.setText(-1 == prizeCountList[2] ? "" : prizeCountList[2] + "份");
		TextView tv_lottery4 = (TextView) findViewById(R.id.tv_lottery4);
		tv_lottery4
				.setText(-1 == prizeCountList[3] ? "" : prizeCountList[3] + "份");
		TextView tv_lottery5 = (TextView) findViewById(R.id.tv_lottery5);
		tv_lottery5
				.setText(-1 == prizeCountList[4] ? "" : prizeCountList[4] + "份");
		TextView tv_lottery6 = (TextView) findViewById(R.id.tv_lottery6);
		tv_lottery6
				.setText(-1 == prizeCountList[5] ? "" : prizeCountList[5] + "份");
		TextView tv_lottery7 = (TextView) findViewById(R.id.tv_lottery7);
		tv_lottery7
				.setText(-1 == prizeCountList[6] ? "" : prizeCountList[6] + "份");
		TextView tv_lottery8 = (TextView) findViewById(R.id.tv_lottery8);
		tv_lottery8
				.setText(-1 == prizeCountList[7] ? "" : prizeCountList[7] + "份");
		TextView tv_lottery9 = (TextView) findViewById(R.id.tv_lottery9);
		tv_lottery9
				.setText(-1 == prizeCountList[8] ? "" : prizeCountList[8] + "份");
	}

	/**
	 * 将中奖信息转换为带序号的字符串
	 */
	private String getHitlist(JSONArray json) {
		// Numbers entries from 1 with two line breaks between them and none after the last: ["a",
		// "b"] gives 1.a, a blank line, then 2.b. A bad entry stops the loop and returns what was
		// built.
		StringBuffer sb = new StringBuffer();
		try {
			for (int i = 0; i < json.length(); i++) {
				String item;
				if (i < json.length() - 1) {
					item = (i + 1) + "." + json.getString(i) + "\n\n";
				} else {
					item = (i + 1) + "." + json.getString(i);
				}
				sb.append(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 遥控器事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad left, right, center and Enter each restart the scroll timer through handle(), then
		// still pass the key to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handle();

			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handle();
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			handle();

			break;

		case KeyEvent.KEYCODE_ENTER:
			handle();

			break;

		case KeyEvent.KEYCODE_BACK:
			// While a draw runs, back returns before finish and super.
			if (isDrawing) {
				return false;
			}
			// Stops the winner-list loop before the page closes.
			scrollHandler.removeCallbacks(scrollRunnable);
			handler.removeCallbacks(runnable);
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Puts back the full winner text and restarts the 3 s countdown, so a key press delays the
	 * next scroll step.
	 */
	private void handle() {
		scrollHandler.removeCallbacks(scrollRunnable);
		tv_hitList.setText(hitList);
		scrollHandler.postDelayed(scrollRunnable, 3000);
	}

	/**
	 * On result 0 updates leftCount, the target cell, prize counts, the button and the dialog
	 * text; any other result, a null reply or a parse failure sets DRAWING_TIMEOUT, which the last
	 * frame turns into the request-fail dialog.
	 */
	class DrawingResult implements Runnable {
		private JSONObject json;

		public DrawingResult(JSONObject json) {
			this.json = json;
		}

		@Override
		public void run() {
			try {
				if (json != null && json.getInt("result") == 0) {
					// 剩余次数
					leftCount = json.getInt("leftCount");
					// 等级
					drawingPosition = json.getInt("seqNumber");
					// 抽奖等级信息
					prizeCountListArray = json.getJSONArray("prizeCountList");
					if (prizeCountListArray.length() > 0) {
						prizeCountList = new int[prizeCountListArray.length()];
						for (int i = 0; i < prizeCountListArray.length(); i++) {
							prizeCountList[i] = prizeCountListArray.getInt(i);
						}
					}
					if (prizeCountList != null && prizeCountList.length > 0) {
						showPrizeCount(prizeCountList);
					}

					if (leftCount > 0) {
						btn_lotteryNum.setText("剩余次数：" + leftCount);
					} else {
						btn_lotteryNum.setText("兑换");
					}
					// A missing content key throws, so the cell just read from seqNumber is
					// replaced by DRAWING_TIMEOUT; empty content keeps the cell but uses the
					// default retry text.
					if (json.getString("content") != null
							&& json.getString("content").length() > 0) {
						resultValue = json.getString("content");
					} else {
						resultValue = "无效的结果, 是否重试？";
					}

				} else {
					drawingPosition = DRAWING_TIMEOUT;
				}
			} catch (Exception e) {
				drawingPosition = DRAWING_TIMEOUT;
			}
		}
	}

	/**
	 * Created with the activity, so messages run on its thread; each highlights cell msg.what.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setChouJiangGongGeBG(msg.what);
			// The worker marks the final message with arg1 11 before sending it, so the end of
			// the animation is seen whenever the worker increments step.
			if (msg.arg1 == 11) {
				if (drawingPosition == DRAWING_TIMEOUT) {
					showDialogg(DIALOG_REQUESTFAIL);
				} else {
					showDialogg(DIALOG_LOTTERYSUC);
				}
			}
		}
	};

	/**
	 * Sends a random first cell, then ten steps, each a cell unlike the previous one, pausing 200
	 * to 1200 ms; step 10 sends drawingPosition. Example: tmp 4, draw 4 again, step-- then step++
	 * redraws without sleeping; draw 7, sleep, send 7, tmp becomes 7.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				Message m1 = new Message();
				m1.what = suiJiShu();
				int tmp = m1.what;
				handler.sendMessage(m1);
				step = 1;
				while (step <= 10) {
					Message m2 = new Message();
					m2.what = suiJiShu();
					if (tmp != m2.what) {
						if (step <= 4) {
							Thread.sleep(200);
						} else if (step <= 7) {
							Thread.sleep(400);
						} else if (step <= 9) {
							Thread.sleep(800);
						} else if (step == 10) {
							Thread.sleep(1200);
							// Cleared before the final frame is sent, so a retry from the result
							// dialog can start a new draw.
							isDrawing = false;
							System.out.println("drawingPosition的值为：---------》"
									+ drawingPosition);
							// The final frame is sent even when drawingPosition equals the
							// previous cell, since the inequality test used the random value.
							m2.what = drawingPosition;
							m2.arg1 = 11;
						}
						handler.sendMessage(m2);
						tmp = m2.what;
					} else {
						step--;
					}
					step++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * scrollRunnable reschedules itself every 3 s only while the text has more lines than fit, so
	 * a short list stops after one check.
	 */
	Handler scrollHandler = new Handler();
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			int boxH = tv_hitList.getHeight();// 容器高度
			int tvY = tv_hitList.getScrollY();// 当前已滚动的值
			int lineH = tv_hitList.getLineHeight();// 每行的高度
			int lineCount = tv_hitList.getLineCount();// 总行数
			// Scroll offset at which the last line reaches the bottom of the box, padding
			// included.
			int bottom = tv_hitList.getLineCount()
					* tv_hitList.getLineHeight()
					+ tv_hitList.getPaddingTop() + tv_hitList.getPaddingBottom()
					- tv_hitList.getHeight(); // 需滚动的总值

			// 每屏设置行数
			double everyPageMaxLine = Math.floor(boxH / lineH);

			// boxH / lineH is integer division, so the floor changes nothing: 200 / 40 = 5 lines
			// per screen.
			if (lineCount > everyPageMaxLine) {// 超出后滚动
				tv_hitList.invalidate();
				// Moves one line per tick and, once past bottom, jumps back by whole lines.
				// Example: 10 lines of 40 px in a 200 px box, no padding: bottom 200, offsets 0,
				// 40, ..., 200, 240, then back by (200 / 40 + 1) * 40 = 240 to 0.
				if (tvY > bottom) {
					tv_hitList.scrollBy(0, -(bottom / lineH + 1) * lineH);
				} else {
					tv_hitList.scrollBy(0, lineH);
				}
				scrollHandler.postDelayed(this, 3000);
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Stops the winner-list loop so it no longer touches tv_hitList.
		scrollHandler.removeCallbacks(scrollRunnable);
		handler.removeCallbacks(runnable);
		// Stops a running draw animation (its sleep throws) and drops its pending frames, so no
		// dialog is shown on the destroyed activity.
		if (drawThread != null) {
			drawThread.interrupt();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
