/*
 * Lets the user pick a flow package from one of three lists, enter a phone number and place a
 * recharge order. onCreateView builds the views, wires the listeners and starts a background load;
 * the worker posts the parsed CMCC, CUCC and CTCC lists to the handler, which fills the fragment's
 * lists on the UI thread and shows the one chosen by currentType. Grid taps set flowRechargeBean,
 * tab taps swap the list and clear that choice, and the recharge button posts the order from
 * another worker, whose reply comes back to the handler as a toast.
 */
package com.lanvevio.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanvevio.adapter.FlowRechargeAdapter;
import com.lanvevio.data.FlowRechargeBean;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FlowRechargeFragment extends BaseFragment implements View.OnClickListener {
	private View view;
	private EditText etPhone;
	private TextView tvCMCC;
	private TextView tvCUCC;
	private TextView tvCTCC;
	private TextView tvNow;
	private TextView tvNextMonth;
	private TextView tvMoney;
	private TextView tvAllMoney;
	private GridView gvMeal;
	private Button btnRecharge;

	private FlowRechargeAdapter adapter;
	private FlowRechargeBean flowRechargeBean;
	/**
	 * These are the adapter's backing lists; they are cleared and filled only on the UI thread, in
	 * the handler, so the grid never sees a list mid-update.
	 */
	private List<FlowRechargeBean> cmccList = new ArrayList<FlowRechargeBean>();
	private List<FlowRechargeBean> cuccList = new ArrayList<FlowRechargeBean>();
	private List<FlowRechargeBean> ctccList = new ArrayList<FlowRechargeBean>();
	/** url管理 */
	private URL url;
	
	/**
	 * conn and is are written by the loading worker and closed in its finally block.
	 */
	private HttpURLConnection conn;
	// 数据输入流
	private InputStream is;
	/** 当前是那种流量 */
	private int currentType = 1;
	/** 是立即到账还是下月到账 */
	private int currentTake = 1;

	/**
	 * Message 1 carries the three loaded lists in the order CMCC, CUCC, CTCC; message 2 carries a
	 * String shown as a long toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// 载入的三个列表在 UI 线程换上 (适配器在这里读它们); 缺少的运营商没有套餐
				@SuppressWarnings("unchecked")
				List<List<FlowRechargeBean>> loaded = (List<List<FlowRechargeBean>>) msg.obj;
				// Index i here must line up with the order built in getContent, or packages land
				// under the wrong tab.
				List<List<FlowRechargeBean>> lists = Arrays.asList(cmccList, cuccList, ctccList);
				for (int i = 0; i < lists.size(); i++) {
					lists.get(i).clear();
					if (loaded.get(i) != null) {
						lists.get(i).addAll(loaded.get(i));
					}
				}
				// Re-shows the active tab: currentType 2 gives cuccList, 3 gives ctccList and
				// anything else gives cmccList. Going through setData drops any earlier choice,
				// since positions in the new data may mean other packages.
				setData(currentType == 2 ? cuccList : currentType == 3 ? ctccList : cmccList);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run before setListener, which sets listeners on the views it finds, and
		// the adapter must exist before message 1 reaches the handler.
		view = inflater.inflate(R.layout.layout_flow_recharge, null);
		initView();
		setListener();
		getContent();
		return view;
	}

	private void initView() {
		etPhone = (EditText) view.findViewById(R.id.etPhone);
		tvCMCC = (TextView) view.findViewById(R.id.tvCMCC);
		tvCUCC = (TextView) view.findViewById(R.id.tvCUCC);
		tvCTCC = (TextView) view.findViewById(R.id.tvCTCC);
		tvNow = (TextView) view.findViewById(R.id.tvNow);
		tvNextMonth = (TextView) view.findViewById(R.id.tvNextMonth);
		tvMoney = (TextView) view.findViewById(R.id.tvMoney);
		tvAllMoney = (TextView) view.findViewById(R.id.tvAllMoney);
		// tvAllMoney shows the list price struck through, next to the pay amount in tvMoney.
		tvAllMoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		gvMeal = (GridView) view.findViewById(R.id.gvMeal);
		btnRecharge = (Button) view.findViewById(R.id.btnRecharge);
		
		tvCMCC.setBackgroundResource(R.drawable.bt_news_pressed);
		tvCUCC.setBackgroundResource(R.drawable.bt_news);
		tvCTCC.setBackgroundResource(R.drawable.bt_news);

		// The grid starts on cmccList, matching currentType 1 and the pressed CMCC tab above.
		adapter = new FlowRechargeAdapter(getActivity(), cmccList);
		gvMeal.setAdapter(adapter);
	}

	private void setListener() {
		tvCMCC.setOnClickListener(this);
		tvCUCC.setOnClickListener(this);
		tvCTCC.setOnClickListener(this);
		tvNow.setOnClickListener(this);
		tvNextMonth.setOnClickListener(this);
		btnRecharge.setOnClickListener(this);
    	
    	gvMeal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes whichever list the adapter holds now, and the chosen bean
				// is kept for the order; with a pay money of 10 and a price of 12, the screen
				// shows ¥10 beside ¥12 struck through.
				flowRechargeBean =adapter.getItem(position);
				adapter.setSelectId(position);
				adapter.notifyDataSetChanged();
				tvMoney.setText("¥" + adapter.getItem(position).getPayMoney());
				tvAllMoney.setText("¥" + adapter.getItem(position).getPrice());
			}
		});
	}

	/** 返回键: 本页没有可后退的内容, 交给 Activity 处理 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** 换上另一个列表: 原来选的套餐不再作数 */
	private void setData(List<FlowRechargeBean> list) {
		// Selection id -1 matches no cell, so nothing stays highlighted.
		flowRechargeBean = null;
		adapter.setSelectId(-1);
		tvMoney.setText("");
		tvAllMoney.setText("");
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tvCMCC:
			// Each tab sets currentType, moves the pressed background and swaps the list; tapping
			// CUCC after picking a CMCC package clears that pick, so the order button asks for a
			// package again.
			currentType = 1;
			tvCMCC.setBackgroundResource(R.drawable.bt_news_pressed);
			tvCUCC.setBackgroundResource(R.drawable.bt_news);
			tvCTCC.setBackgroundResource(R.drawable.bt_news);
			setData(cmccList);
			break;
		case R.id.tvCUCC:
			currentType = 2;
			tvCMCC.setBackgroundResource(R.drawable.bt_news);
			tvCUCC.setBackgroundResource(R.drawable.bt_news_pressed);
			tvCTCC.setBackgroundResource(R.drawable.bt_news);
			setData(cuccList);
			break;
		case R.id.tvCTCC:
			currentType = 3;
			tvCMCC.setBackgroundResource(R.drawable.bt_news);
			tvCUCC.setBackgroundResource(R.drawable.bt_news);
			tvCTCC.setBackgroundResource(R.drawable.bt_news_pressed);
			setData(ctccList);
			break;
		case R.id.tvNow:
			// currentTake 1 or 2 is sent unchanged as the order's type field.
			currentTake = 1;
			tvNow.setBackgroundResource(R.drawable.text_red_bg);
			tvNow.setTextColor(getActivity().getResources().getColor(R.color.white));
			
			tvNextMonth.setTextColor(getActivity().getResources().getColor(R.color.gray));
			tvNextMonth.setBackgroundResource(getActivity().getResources().getColor(R.color.transparent));
			break;
		case R.id.tvNextMonth:
			currentTake = 2;
			tvNextMonth.setBackgroundResource(R.drawable.text_red_bg);
			tvNextMonth.setTextColor(getActivity().getResources().getColor(R.color.white));
			tvNow.setTextColor(getActivity().getResources().getColor(R.color.gray));
			tvNow.setBackgroundResource(getActivity().getResources().getColor(R.color.transparent));
			break;
		case R.id.btnRecharge:
			btnCommitMethod();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取数据
	 */
	private void getContent() {
		// The host comes from the bobo.server system property, with a built-in default when it is
		// unset.
		String urlDate = "http://" + System.getProperty("bobo.server", "203.0.113.10:8080") + "/ams2/flow/findFlow.act";
		try {
			url = new URL(urlDate);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						is = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						StringBuffer sb = new StringBuffer();
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						JSONObject jsonObject = JSON.parseObject(sb.toString());

						// getString gives null for a missing key, and parseArray then gives null,
						// which the handler treats as an empty list.
						String cmccData = jsonObject.getString("CMCC");
						List<FlowRechargeBean> cmccBeans = JSON.parseArray(cmccData, FlowRechargeBean.class);

						String cuccData = jsonObject.getString("CUCC");
						List<FlowRechargeBean> cuccBeans = JSON.parseArray(cuccData, FlowRechargeBean.class);

						String ctccData = jsonObject.getString("CTCC");
						List<FlowRechargeBean> ctccBeans = JSON.parseArray(ctccData, FlowRechargeBean.class);

						handler.obtainMessage(1, Arrays.asList(cmccBeans, cuccBeans, ctccBeans)).sendToTarget();

						System.out.println("返回的数据======》》》" + sb.toString());
					} catch (Exception e) {
						// Any failure, from connecting to parsing, is only printed: no message is
						// sent, so the lists stay as they were and the user sees nothing.
						e.printStackTrace();
					} finally {
						try {
							// Runs on success or failure, closing the stream before the connection
							// is dropped.
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}).start();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * post方式
	 */
	private void btnCommitMethod() {
		// Checks run in the order phone, package, network, and only the first failure is reported;
		// the request starts only when all of them pass.
		final String phone = etPhone.getText().toString();
		// 工作线程下单用按下时选的套餐 (换运营商会清掉选择)
		final FlowRechargeBean bean = flowRechargeBean;
		Tools.hidekeypad(etPhone);
		if (!Utils.isPhoneNumber(phone)) {
			etPhone.setError(getString(R.string.register_phone_error));
			etPhone.requestFocus();
		} else if (flowRechargeBean == null) {
			Toast.makeText(getActivity(), "请选择套餐", Toast.LENGTH_LONG).show();
		} else if (Tools.isNetworkAvailable() == false) {
			CommDialog.checkNet(getActivity());
		} else {
			showProgressDialog("", "正在连接服务器...", true, true);

			new Thread(new Runnable() {
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					// Uses the same host rule as the loader, and the order goes as a form-encoded
					// POST with four fields.
					String url = "http://" + System.getProperty("bobo.server", "203.0.113.10:8080") + "/ams2/flow/flowOrderInfo.act";
					HttpPost httpPost = new HttpPost(url);
					NameValuePair mob = new BasicNameValuePair("mobile", phone);
					NameValuePair proKey = new BasicNameValuePair("prokey", bean.getOperatorCode());
					NameValuePair user = new BasicNameValuePair("uid", UserData.getInstance().phone);
					// currentTake is read when the worker runs, not when the button was pressed.
					NameValuePair type = new BasicNameValuePair("type", String.valueOf(currentTake));
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(mob);
					params.add(proKey);
					params.add(user);
					params.add(type);
					HttpEntity httpentity;
					// 没有拿到服务器的答复 (网络或服务器出错) 时, 用户看到的是这句
					String reason = "与服务器连接失败, 请检查网络!";
					try {
						httpentity = new UrlEncodedFormEntity(params);
						httpPost.setEntity(httpentity);
						try {
							System.out.println("---------->>>"+httpPost.getURI().toString());
							HttpResponse httpResponse = httpClient.execute(httpPost);
							// Only an HTTP 200 reply replaces the default reason; any other status
							// or an exception leaves it.
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity entity = httpResponse.getEntity();
								BufferedReader read = new BufferedReader(new InputStreamReader(entity.getContent()));
								// Only the first line of the body is read, so the reply must be a
								// single-line JSON object whose reason field becomes the toast.
								String text = read.readLine();
								read.close();
								Log.d("HTTP", "POST:" + text);
								reason = JSON.parseObject(text).getString("reason");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Each order builds its own client and shuts it down here.
					httpClient.getConnectionManager().shutdown();
					// A message 2 is always sent, so the user gets a toast for success and failure
					// alike.
					handler.obtainMessage(2, reason).sendToTarget();
					dismissProgressDialog();
				}
			}).start();
		}
	}
}
