/*
 * Main settings tab: the rows in settingIds and the two title buttons all route through one
 * onClick switch that opens another screen, a browser page, an upgrade check or logout. onResume
 * refreshes the display-call status each time the tab comes back. Logout and upgrade are opened
 * with createUEvent and closed with commitUEvent carrying the outcome. The upgrade check sends its
 * network request in an AsyncTask and handles the reply on the main thread.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevio.helper.NotifiManager;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

public class SettingActivity extends AdsActivity implements View.OnClickListener {
    private TextView tvshowcall;
    /**
     * init makes this activity the click listener for every id here, so a row needs an entry both
     * here and in onClick to respond.
     */
    final static int[] settingIds = {
            R.id.setaccount, R.id.setexplain, R.id.setset, R.id.setrank,
            R.id.setvip, R.id.setfamilymobile, R.id.problemsnotice,
            R.id.feedback, R.id.setuprage, R.id.setAbout, R.id.logout,
            R.id.setshowcall, R.id.setting_ads
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tab_setting);
        init();
        initAdsView();
    }

    private void init() {
        setCustomTitle(R.string.set_title);
        setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
        setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
        findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);
        TextView tvAccount = (TextView) findViewById(R.id.tvaccount);
        // Shows the account id kcid, which is also sent as the uid in the feedback page query.
        tvAccount.setText(UserData.getInstance().kcid);
        tvshowcall = (TextView) findViewById(R.id.tvshowcall);

        for (int id : settingIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        // When isNoneDisplayValidDay is true the status reads not enabled whatever the saved
        // "openshowcall" flag says; that flag lives in the user preferences, not the default ones.
        if (UserData.getInstance().isNoneDisplayValidDay()) {
            tvshowcall.setText("未启用");
        } else {
            tvshowcall.setText(getUserPreferences().getBoolean("openshowcall", false) ? "已启用" : "未启用");
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                callServer();
                break;
            case R.id.tv_left:
                finish();
                break;
            case R.id.setaccount: // 账户管理
                gotoActivity(AccountActivity.class);
                break;
            case R.id.setset:
                gotoActivity(SetAccountActivity.class);
                break;
            case R.id.setexplain: // 资费说明
                // The page title and address are passed to WebViewActivity as the "title" and
                // "url" extras.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "资费说明");
                intent.putExtra("url", "http://wap.provider.example/explain.html");
                gotoActivity(intent);
                break;
            case R.id.setshowcall:
                gotoActivity(DisplayActivity.class);
                break;
            case R.id.setfamilymobile: // 家庭号码
                gotoActivity(FamilyPhoneActivity.class);
                break;
            case R.id.setvip:
                gotoActivity(VipActivity.class); // VIP会员
                break;
            case R.id.setrank: // 积分排行
                gotoActivity(RankActivity.class);
                break;
            case R.id.problemsnotice:
                gotoActivity(HelpActivity.class); // 问题帮助
                break;
            case R.id.feedback: // 意见反馈
                Intent intentf = new Intent("android.intent.action.VIEW");
                // The query carries a fixed product id, the app's version name and the account id,
                // and the page is opened with ACTION_VIEW outside the app.
                String urlfeedback = "http://support.provider.example:8080/feedback/list.action?feedback.productId=kc"
                        + "&feedback.clientVer=" + Tools.getVersionName(SettingActivity.this)
                        + "&feedback.uid=" + UserData.getInstance().kcid
                        + "&feedback.info=aboutkcandroid";
                intentf.setData(Uri.parse(urlfeedback));
                startActivity(intentf);
                break;
            case R.id.setuprage: // 升级
                // Network availability is checked before any progress dialog is shown or event
                // started.
                if (!Tools.isNetworkAvailable()) {
                    CommDialog.checkNet(SettingActivity.this);
                    return;
                }
                updateAction();
                break;
            case R.id.setAbout: // 关于
                gotoActivity(AboutActivity.class);
                break;
            case R.id.logout: // 退出
                logoutAction();
                break;
        }
    }

    private void logoutAction() {
        final BaseDialog dialog = new BaseDialog(
                SettingActivity.this);
        dialog.setTitle("温馨提示");
        dialog.setMessage("退出当前账号吗？");
        // The event is opened when the dialog is built and committed with "success" or "cancel" by
        // whichever button is pressed.
        createUEvent("logout", "normal");
        dialog.setPositiveButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clears the in-memory session: password and package list nulled, login flag off,
                // balance back to "0.00"; the stored "password" preference is removed as well.
                UserData.getInstance().noticeId = 2;
                UserData.getInstance().password = null;
                UserData.getInstance().isLogin = false;
                UserData.getInstance().balance = "0.00";
                UserData.getInstance().packagelist = null;

                getDefaultPreferences().edit().remove("password").commit();
                NotifiManager.cancelAll(SettingActivity.this); // 取消所有已弹出的通知消息
                // LoginActivity is started before MainTabActivity and this screen are finished.
                gotoActivity(LoginActivity.class);
                finishActivity(MainTabActivity.class);
                finish();
                commitUEvent("success");
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                commitUEvent("cancel");
            }
        });
        dialog.show();
    }

    private void updateAction() {
        showProgressDialog("", "正在检测版本, 请稍候...", true, true);
        createUEvent("update", "normal");
        // doInBackground runs the request off the main thread; onPostExecute then handles the
        // reply on the main thread, where dialogs can be shown.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                ContentValues attr = new ContentValues();
                attr.put("packageName", getPackageName());
                // Sends the "upgrade" action with the package name; the result is treated as a
                // JSONObject below.
                return NetTools.getInstance().requestAction(
                        "upgrade", attr);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgressDialog();
                // version stays null until getInt succeeds, so the committed event reads "null"
                // for a failed connection or a missing version key.
                Object version = null;
                JSONObject json = (JSONObject) result;
                // A null result means the request failed. A missing key in the JSON shows the
                // busy message and still commits the event.
                try {
                    if (result != null) {
                        version = json.getInt("version");
                        Tools.checkNewVersion(json.getInt("version"),
                                json.getString("downUrl"),
                                json.getString("description"), false,
                                SettingActivity.this);
                    } else {
                        showDialog("温馨提示", "与服务器连接失败, 请检查网络!");
                    }
                    commitUEvent("" + version);
                } catch (Exception e) {
                    // Example: a reply with version 12 but no downUrl sets version to 12, then
                    // getString throws, so the busy dialog shows and "12" is committed.
                    showDialog("温馨提示", "系统繁忙(886), 请稍后再试!");
                    commitUEvent("" + version);
                }
            }
        }.execute();
    }
}
