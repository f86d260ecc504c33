/*
 * Shows the share screen: it builds one row per social platform, picks the text to share from a
 * cached value, a built-in default or a server reply, and hands the chosen platform to ShareUtils.
 * A finished share is reported to the server through Share.commitShareStatus, and its reply
 * decides whether the user sees an award dialog or a plain toast. The progress dialog opened on
 * click stays up through both the platform share and the status commit. Only the error, cancel or
 * commit-finish callbacks close it.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.jalritor.R;
import com.wjt.extralib.core.Share;
import com.wjt.extralib.data.ShareAward;
import com.wjt.extralib.data.ShareContent;
import com.wjt.extralib.data.ShareStatus;
import com.wjt.extralib.utils.UserData;
import com.wjt.share.ShareUtils;

import java.util.HashMap;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener{
	public static final String KEY_SHARE_TYPE = "ShareType";
	public static final String KEY_DRAW_POSITION = "DrawPosition";
	public static final int SHARE_TYPE_SHARE = 1;
	public static final int SHARE_TYPE_DRAW = 2;
	public static final int SHARE_TYPE_PRIZE = 3;
	
	
	/**
	 * The three arrays are parallel, so index i of each describes the same platform; they must
	 * keep the same length and order, or initShareItems reads past an end or mislabels a row.
	 */
	private static final String [] SHARE_PLATFORMS = {QQ.NAME, QZone.NAME, SinaWeibo.NAME, TencentWeibo.NAME};
	private static final int [] shareSelector = {R.drawable.icon_qq, R.drawable.icon_qqkj, R.drawable.icon_xinlang, R.drawable.icon_tengxun};
	private static final int [] shareRes = {R.string.share_qq, R.string.share_qzone, R.string.share_sina, R.string.share_tencent};
	
	
	/**
	 * Field initializers run when the activity object is created, so both strings take the kcid
	 * that UserData holds at that moment, not at share time.
	 */
	private final String DEFAULT_SHARE_CONTENT = "拨拨打长途低至5分钱/分钟，注册就送20分钟。http://wap.callapp.example/a" + UserData.getInstance().kcid;
	private final String SHARE_URL = "http://wap.callapp.example/a" + UserData.getInstance().kcid;
	private String mShareContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share);
		init();
	}
	
	private void init(){
		setCustomTitle(R.string.share_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		
		// Missing extras fall back to a plain share and to -100 as the draw position, which
		// reaches queryShareContent as the string "-100".
		int shareType = getIntent().getIntExtra(KEY_SHARE_TYPE, SHARE_TYPE_SHARE);
		int drawPosition = getIntent().getIntExtra(KEY_DRAW_POSITION, -100);
		
		
		// Cached content is used first so a share works before the server query returns; an empty
		// result is replaced by the default text.
		mShareContent = Share.loadShareContent(shareType);
		if(TextUtils.isEmpty(mShareContent)){
			mShareContent = DEFAULT_SHARE_CONTENT;
		}
		
		((TextView)findViewById(R.id.tv_share_pro)).setText(Html.fromHtml(getResources().getString(R.string.share_pro)));
		
		// The query runs asynchronously and its listener only overwrites mShareContent with
		// non-empty text, so a share clicked before the reply uses the cached or default text.
		Share.queryShareContent(shareType, drawPosition+"", mQueryShareConetntListener);
		initShareItems();
	}
	
	private Share.ShareListener mQueryShareConetntListener = new Share.ShareListener(){
		@Override
		public void onQueryShareContentSuccess(ShareContent sc) {
			String content = sc.getContent();
			if(!TextUtils.isEmpty(content)){
				mShareContent = content;
			}
			super.onQueryShareContentSuccess(sc);
		}
	};
	
	private void initShareItems(){
		LinearLayout snsLayout = (LinearLayout) findViewById(R.id.llyt_share);
		// Clears the container so that calling this twice does not duplicate the rows.
		snsLayout.removeAllViews();
		
		for (int i = 0; i < SHARE_PLATFORMS.length; i++) {
			
			View mediaView = RelativeLayout.inflate(this, R.layout.item_share, null);
			// The tag carries the platform name that shareClickListener passes to
			// ShareUtils.share.
			mediaView.setTag(SHARE_PLATFORMS[i]);
			mediaView.setOnClickListener(shareClickListener);
			snsLayout.addView(mediaView);

			ImageView btnShare = (ImageView) mediaView.findViewById(R.id.iv_share);
			btnShare.setImageResource(shareSelector[i]);
			TextView view = (TextView) mediaView.findViewById(R.id.tv_share);
			view.setText(shareRes[i]);
		}
	}
	
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This dialog is closed later by mShareListener on error or cancel, or by
			// mCommitShareStatusListener.onFinish after a successful share.
			showProgressDialog("", "分享中...", true, true);
			ShareUtils.share(ShareActivity.this, SHARE_URL, mShareContent, v.getTag().toString(), mShareListener);
		}
	};
	
	private PlatformActionListener mShareListener = new PlatformActionListener() {
		
		
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			dismissProgressDialog();
			showToast("分享失败, 请重试!");
		}
		
		@Override
		public void onComplete(Platform paltform, int arg1, HashMap<String, Object> arg2) {
			// On success the progress dialog stays open, the platform name goes to the server, and
			// the commit listener reports the outcome.
			Share.commitShareStatus(paltform.getName(), mCommitShareStatusListener);
		}
		
		@Override
		public void onCancel(Platform arg0, int arg1) {
			dismissProgressDialog();
			showToast("分享取消");
		}
	};
	
	private Share.ShareListener mCommitShareStatusListener = new Share.ShareListener() {
		@Override
		public void onCommitShareStatusSuccess(ShareStatus ss) {
			List<ShareAward> awards = ss.getList();
			if(awards != null&&awards.size() !=0 ){
				StringBuilder sb = new StringBuilder();
				// Each award appends its amount and then its prize name with no separator, so an
				// award of 20 named "分钟" yields "20分钟", and a second award follows straight after.
				for (int i = 0; i < awards.size(); i++) {
					ShareAward award =  awards.get(i);
					sb.append(award.getMount()+"");
					sb.append(award.getPrizeName());
				}
				showDialog("温馨提示", "分享成功, 您获得了"+sb.toString());
				// Awards can change the balance, so the app is asked to update it here.
				getApp().updateBalance(0);
			}else{
				showToast("分享成功");
			}
			super.onCommitShareStatusSuccess(ss);
		}
		@Override
		public void onFinish() {
			// This runs after the commit whatever its result, so it is the place that closes the
			// dialog opened on click.
			dismissProgressDialog();
			super.onFinish();
		}
	};
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		default:
			break;
		}
	}
}
