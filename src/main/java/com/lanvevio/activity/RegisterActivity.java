/*
 * Registers a new account by phone number: the user types a phone number, asks for an SMS code,
 * then submits the code and a password. A TextWatcher reformats the phone field as it is typed and
 * keeps the number without spaces in phone, which both the code request and registration check.
 * Requesting a code starts a Timer whose task posts to mHandler, so the button countdown is drawn
 * on the main thread. Results of registration arrive through the overridden callbacks below, which
 * show errors, sign in, or return to LoginActivity.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseRLActivity implements View.OnClickListener {
    /**
     * Kept in the default preferences and read as true until a registration is submitted; while it
     * is true the ads view stays hidden.
     */
    private static final String PREFS_FIRST_REGIST = "com.wjt.first.regist";
    private EditText etVerify, etPassword;
    private Button btnVerify, btnRegist;
    private EditText phoneEditText;
    /**
     * Last text the watcher wrote into the phone field, compared in afterTextChanged to tell the
     * watcher's own setText apart from a user edit.
     */
    private String temp = "non";
    private String verify = "", password = "";
    private String phone;
    private Timer timer = null;
    private TimerTask task = null;
    private static final int TIMECONT = 180;
    /**
     * Decremented on the Timer thread and read on the main thread by updateTextView; startTimer
     * and stopTimer both reset it to TIMECONT, one tick per second.
     */
    private int count = TIMECONT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);
        init();
        setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
        findViewById(R.id.adsView).setVisibility(View.GONE);
        // The ads view is shown only when the flag is already false, that is after an earlier
        // registration was submitted from this screen.
        if (!getDefaultPreferences().getBoolean(PREFS_FIRST_REGIST, true)) {
            findViewById(R.id.adsView).setVisibility(View.VISIBLE);
            initAdsView();
        }
    }

    private void init() {
        setCustomTitle("拨拨网络电话");
        etVerify = (EditText) findViewById(R.id.etVerify);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnVerify = (Button) findViewById(R.id.btnVerifyCode);
        btnVerify.setOnClickListener(this);

        phoneEditText = (EditText) findViewById(R.id.user_register_phone);
        btnRegist = (Button) findViewById(R.id.user_register);
        btnRegist.setOnClickListener(this);
        phone = Tools.getDevicePhone(RegisterActivity.this);

        // The watcher is attached only after this setText, so the prefilled device number is
        // formatted here directly and temp keeps its starting value.
        phoneEditText.setText(Tools.phoneSubsection(phone));
        phoneEditText.setSelection(phoneEditText.length());

        phoneEditText.addTextChangedListener(watcher);
        CheckBox cbAgree = (CheckBox) findViewById(R.id.LicenceView);
        // Unchecking the licence box disables phone entry and the register button; the code button
        // is not affected.
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                phoneEditText.setEnabled(isChecked);
                btnRegist.setEnabled(isChecked);
                btnRegist.setTextColor(isChecked ? Color.WHITE : Color.GRAY);
            }
        });

        findViewById(R.id.LicenceTempView).setOnClickListener(this);

        TextView tvLogin = (TextView) findViewById(R.id.tv_login);
        tvLogin.setText(Html.fromHtml(getResources().getString(R.string.registlogin)));
        tvLogin.setOnClickListener(this);
        // Without the canLogin extra the default false hides the link to the login screen.
        Boolean canLogin = getIntent().getBooleanExtra("canLogin", false);
        if (!canLogin) tvLogin.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.LicenceTempView: // 条款
                startActivity(new Intent(RegisterActivity.this, BoBoTreatyActivity.class));
                overridePendingTransition(R.anim.activity_up_in,R.anim.activity_normal);
                break;
            case R.id.user_register: // 注册按钮
                // Checks stop at the first failure, in this order: phone format, empty code, empty
                // password, length 6 to 15, Utils.judgeNum, network. A 5-character password passes
                // the empty check but fails the length test.
                String verify = etVerify.getText().toString();
                String password = etPassword.getText().toString();
                Tools.hidekeypad(phoneEditText);
                if (!Utils.isPhoneNumber(phone)) {
                    phoneEditText.setError(getString(R.string.register_phone_error));
                    phoneEditText.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(verify)) {
                    showToast(R.string.register_verify_null);
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    showToast(R.string.register_password_null);
                    return;
                }

                if (password.length() < 6 || password.length() > 15) {
                    showToast(R.string.register_password_length);
                    return;
                }

                if (!Utils.judgeNum(password)) {
                    showToast(R.string.register_password_wrong);
                    return;
                }
                if (!Tools.isNetworkAvailable()) {
                    CommDialog.checkNet(this);
                    return;
                }

                showProgressDialog("", "正在注册帐号...", true, false);
                autoRegistAction(phone, System.currentTimeMillis(), password, verify);
                // Written right after autoRegistAction is called, not in a result callback, so any
                // submitted attempt shows the ads view next time.
                getDefaultPreferences().edit().putBoolean(PREFS_FIRST_REGIST, false).commit();
                break;
            case R.id.btnVerifyCode: // 获取验证码
                getSmsVerify();
                break;
            case R.id.tv_login: // 登录按钮
                finish();
                gotoActivity(LoginActivity.class);
                break;
        }
    }

    @Override
    protected void onRegistFaild(String result) {
        dismissProgressDialog();
        showDialog("提示", result);
    }

    @Override
    protected void onRegistFaild(String phone, boolean regist) {
        dismissProgressDialog();
        if (regist) {
            String tips = "您已经是拨拨用户, 请使用账号密码登录!";
            final BaseDialog dialog = new BaseDialog(RegisterActivity.this);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.comm_pro);
            dialog.setMessage(tips);
            dialog.setNeutralButton("知道了", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                    gotoActivity(LoginActivity.class);
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onSmsReceiver(String username, String password, String loginModel) {
        dismissProgressDialog();
        loginAction(username, password, loginModel);
    }

    @Override
    protected void onLoginFaild(String result) {
        closeAllActivity();
        gotoActivity(LoginActivity.class);
    }

    @Override
    protected void onSmsTimeout() {
        // The toast tells the user the account was created and to watch for the confirmation SMS,
        // while they are sent to the login screen.
        closeAllActivity();
        gotoActivity(LoginActivity.class);
        showToast("注册成功, 请留意成功注册短信");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so no task keeps posting to mHandler after the screen is gone.
        stopTimer();
    }

    TextWatcher watcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            // The setText below re-enters this method; on that pass the text equals temp, so only
            // the cursor and phone are updated and the recursion ends. Spaces are stripped first
            // so separators are placed afresh on each edit.
            if (!temp.equals(s.toString())) {
                temp = Tools.phoneSubsection(s.toString().replaceAll(" ", ""));
                phoneEditText.setText(temp);
            }
            phoneEditText.setSelection(temp.length());
            // phone gets the number without the display spaces; validation and both requests read
            // it.
            phone = temp.replaceAll(" ", "");
        }
    };

    private void getSmsVerify() {
        Tools.hidekeypad(phoneEditText);
        if (!Utils.isPhoneNumber(phone)) {
            phoneEditText.setError(getString(R.string.register_phone_error));
            phoneEditText.requestFocus();
            return;
        }

        if (!Tools.isNetworkAvailable()) {
            CommDialog.checkNet(RegisterActivity.this);
            return;
        }
        // The countdown starts before the request is sent, so the button is locked even if the
        // request later fails.
        startTimer();
        Rebind.getSMSVerify(phone, System.currentTimeMillis(), mRebindListener);
    }

    private void startTimer() {
        count = TIMECONT;
        btnVerify.setClickable(false);
        if (timer == null) {
            timer = new Timer();
        }
        // stopTimer nulls both fields, so each countdown gets a new Timer and TimerTask; a
        // cancelled TimerTask cannot be scheduled again.
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    count--;
                    // The task runs on the Timer's background thread, so it only posts message 1;
                    // the view changes happen in mHandler on the main thread.
                    mHandler.sendEmptyMessage(1);
                }
            };
        }
        if (timer != null && task != null) {
            timer.schedule(task, 1000, 1000);
        }
    }

    /**
     * Built with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that creates the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateTextView();
                    break;

                default:
                    break;
            }
        }
    };

    private void updateTextView() {
        // Example: after the first tick count is 179 and the button shows 179 followed by the
        // repeat text; when count reaches 0 the button is restored and the timer stopped.
        if (count != 0) {
            btnVerify.setBackgroundResource(R.drawable.btn_press);
            btnVerify.setText(count + getResources().getString(R.string.register_verify_repeat));
            btnVerify.setClickable(false);
        } else {
            btnVerify.setBackgroundResource(R.drawable.btn_getverify);
            btnVerify.setText(getResources().getString(R.string.register_verify_get));
            btnVerify.setClickable(true);
            stopTimer();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }

        count = TIMECONT;
    }

    /**
     * Callbacks for Rebind.getSMSVerify: onStart and onFinish bracket the request with a
     * cancelable progress dialog, onFailed shows the reason, and onGetSmsSuccess confirms the code
     * was sent.
     */
    private Rebind.RebindListener mRebindListener = new Rebind.RebindListener() {

        @Override
        public void onGetOldPhoneCodeSuccess() {
            super.onGetOldPhoneCodeSuccess();
        }

        @Override
        public void onCheckOldPhoneCodeSuccess() {
            super.onCheckOldPhoneCodeSuccess();
        }

        @Override
        public void onStart() {
            showProgressDialog("", getString(R.string.progress_msg_waitting), true, true);
            super.onStart();
        }

        @Override
        public void onFailed(String reason) {
            showToast(reason);
            super.onFailed(reason);
        }

        @Override
        public void onFinish() {
            dismissProgressDialog();
            super.onFinish();
        }

        @Override
        public void onGetSmsSuccess() {
            super.onGetSmsSuccess();
            showToast(R.string.rebind_toast_code_send);
        }
    };
}
