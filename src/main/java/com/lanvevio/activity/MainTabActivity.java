/*
 * Hosts the app's four main screens (keypad, contacts, recharge, user center) as TabHost tabs and
 * keeps a row of tab buttons, a sliding selection indicator and the keypad show/hide icons in step
 * with the current tab. When UserData.findActionBar is set, the custom tab bar is hidden and the
 * same tabs are driven through ActionBar tabs and an ActionMode. Those are built and called by
 * reflection, with this activity acting as a dynamic proxy for the listener interfaces. A single
 * broadcast receiver handles tab switches, keypad state, message-count updates and download
 * completion. Tab order (0 keypad, 1 contacts, 2 recharge, 3 center) is shared by MAIN_TABS,
 * tabButtons, setupIntent and the ActionBar tabs, so it must stay the same in all four.
 */
package com.lanvevio.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevio.helper.MessageHelper;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.utils.DownloadUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * main 主TAB 容器类
 */
@SuppressLint("NewApi")
public class MainTabActivity extends TabActivity implements
        InvocationHandler {
    /**
     * Assigned in setupIntent, which runs during onCreate; slideTab and the click listener use it
     * and need it set before they are called.
     */
    private TabHost mHost;
    public static final String TAG_KEYPAD = "KeypadActivity";
    public static final String TAG_CONTACTS = "ContactsActivity";
    public static final String TAG_CENTER = "UserCenterActivity";
    public static final String TAG_RECHARGE = "RechargeActivity";

    /**
     * isMainTab searches this array, and its order matches the tab indexes used throughout.
     */
    public static final String[] MAIN_TABS = { TAG_KEYPAD, TAG_CONTACTS, TAG_RECHARGE,TAG_CENTER };

    private Intent keypadIntent, contactsIntent, rechargeIntent, centerIntent;
    private View keypadIconShowView, keypadIconHiddenView;
    private TextView msgCount;
    /**
     * Holds the view id of the selected tab button, not an index; the click listener compares
     * clicked ids against it to detect a repeat click.
     */
    private int currentSelected = R.id.button1;
    /**
     * Indexes 0 to 3 line up with the TabHost tabs; the fourth tab uses button6.
     */
    private View[] tabButtons;
    private ImageView selectedView;
    private RelativeLayout rlVideoChat;
    private static final int MENU_CALL_ID = 1;
    private static final int MENU_ADD_CONTACT_ID = 2;

    private static final String SHOWVIDEOCHAT = "main.showvideochattab";
    /**
     * Passed to setSelectedView in initButtons; nothing in this class assigns it, so there it
     * keeps its default 0.
     */
    private int isShowVideoTab;

    /**
     * Held as plain Object and reached only through reflection; actionBar stays null unless the
     * findMethod branch of onCreate runs, which slideTab checks before using it.
     */
    private Object proxyHandler, actionBar, actionMode;
    /**
     * Copied from UserData at creation; it picks between the custom tab bar and the ActionBar
     * tabs, and it also decides the options menu.
     */
    private boolean findMethod;
    /**
     * Set only after both registerReceiver calls, so onDestroy unregisters only a receiver that
     * was actually registered, for example not after the early return to the splash screen.
     */
    private boolean init;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the login check, so the activity is tracked even when it closes right
        // away; onDestroy always removes it.
        BaseActivity.addActvity(this);
        if (!UserData.getInstance().isLogin) {
            gotoSplash();
            return;
        }

        findMethod = UserData.getInstance().findActionBar;

        // Without the ActionBar path, setUiOptions is called by reflection with 0 and the title
        // bar is dropped; if the method is missing, the exception is only printed and the no-title
        // request still runs.
        if (!findMethod) {
            try {
                Method setUiOptions = getWindow().getClass()
                        .getMethod("setUiOptions", int.class);
                setUiOptions.invoke(getWindow(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.layout_tab_main);
        // 创建各个TAB
        Intent inkeypad = new Intent(this, KeypadActivity.class);
        // Passes the launching intent's "first" extra on to the keypad screen, as null if it is
        // absent.
        inkeypad.putExtra("first", getIntent().getStringExtra("first"));
        keypadIntent = inkeypad;

        contactsIntent = new Intent(this, ContactsActivity.class);
        rechargeIntent = new Intent(this, RechargeActivity.class);
        centerIntent = new Intent(this, UserCenterActivity.class);

        // initButtons must run before setupIntent only because both use views from
        // layout_tab_main, which setContentView has just inflated.
        initButtons();
        setupIntent();
        IntentFilter filter = new IntentFilter("com.okboo.keypad.number");
        filter.addAction("com.okboo.keypad.state");
        filter.addAction("com.okboo.downloadReceiver");
        filter.addAction("com.lanvevio.slide.tab");
        filter.addAction("cn.bobo.notice.center");
        filter.addAction("cn.bobo.notice.pop");
        // The app's own actions come only from senders holding its signature permission (the app
        // itself); the download manager's completion comes from the system.
        registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        // The same receiver object is registered a second time; one unregisterReceiver call in
        // onDestroy removes it from both filters.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        init = true;

        // On the ActionBar path the custom bar is hidden and three ActionBar tabs are added for
        // positions 0 to 2; any reflective failure stops the rest of the setup, and the exception
        // is only printed.
        if (findMethod) {
            try {
                getTabWidget().setVisibility(View.GONE);
                findViewById(R.id.tabbar).setVisibility(View.GONE);

                // A proxy is needed because both interfaces are loaded by name; every call on them
                // reaches invoke below.
                Class<?>[] interfaces = {
                        Class.forName("android.app.ActionBar$TabListener"),
                        Class.forName("android.view.ActionMode$Callback") };
                proxyHandler = Proxy.newProxyInstance(getClass()
                        .getClassLoader(), interfaces, this);

                actionBar = BaseActivity.getActionBarObject(this);

                Method setNavigationMode = actionBar.getClass().getMethod(
                        "setNavigationMode", int.class);
                setNavigationMode.invoke(actionBar,
                        ActionBar.NAVIGATION_MODE_TABS);

                Object tabKeypad = addTab2ActionBar(0);

                Method setCustomView = tabKeypad.getClass().getMethod(
                        "setCustomView", int.class);
                // The keypad tab gets a custom view in place of an icon, which is why
                // addTab2ActionBar is given 0 for it.
                setCustomView.invoke(tabKeypad, R.layout.layout_tab_keypad_item);
                addTab2ActionBar(R.drawable.ic_tab_contact_selector);
                addTab2ActionBar(R.drawable.ic_tab_recharge_selector);

                Method getCustomView = tabKeypad.getClass().getMethod(
                        "getCustomView");
                View customView = (View) getCustomView.invoke(tabKeypad);
                // Replaces the icon views that initButtons found in the tab bar, so later
                // keypadShow calls toggle the icons inside the ActionBar tab.
                keypadIconShowView = customView
                        .findViewById(R.id.tab_dial_imb_new);
                keypadIconHiddenView = customView
                        .findViewById(R.id.tab_dial_hidden_imb_new);

                customView.setSelected(true);

                SmartBarUtils.setActionBarTabsShowAtBottom(actionBar, true);
                SmartBarUtils.setActionModeHeaderHidden(actionBar, false);

                Method setDisplayOptions = actionBar.getClass().getMethod(
                        "setDisplayOptions", int.class);
                setDisplayOptions.invoke(actionBar, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a tab through ActionBar.newTab, attaches proxyHandler as its listener, sets an icon
     * only when resId is not 0, then adds it; tabs get positions in call order, so calls must
     * follow the tab order.
     */
    private Object addTab2ActionBar(int resId) throws Exception {
        Class<?> clazz = Class.forName("android.app.ActionBar$TabListener");
        Method newTab = actionBar.getClass().getMethod("newTab");
        Object tab = newTab.invoke(actionBar);

        Method setListener = tab.getClass()
                .getMethod("setTabListener", clazz);
        setListener.invoke(tab, proxyHandler);
        if (resId != 0) {
            Method setIcon = tab.getClass().getMethod("setIcon", int.class);
            setIcon.invoke(tab, resId);
        }
        Method addTab = actionBar.getClass().getMethod("addTab",
                Class.forName("android.app.ActionBar$Tab"));
        addTab.invoke(actionBar, tab);
        return tab;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseActivity.removeActivity(this);
        // Skipped when onCreate returned early for a logged-out user, since the receiver was never
        // registered then.
        if (init) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any dialog that MessageHelper holds can appear each time the
        // activity comes to the front.
        MessageHelper.getInstance().showDialog(this);
    }

    // 跳转到闪屏页面
    private void gotoSplash() {
        // Calling finish right after startActivity closes this activity, so logged-out users end
        // up on the splash screen only.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    private void initButtons() {
        // rlVideoChat shares tabClickListener, but its id matches no case in the switch, so a
        // click on it changes currentSelected without switching the TabHost tab.
        rlVideoChat = (RelativeLayout) findViewById(R.id.rlVideoChat);
        rlVideoChat.setOnClickListener(tabClickListener);
        msgCount = (TextView) findViewById(R.id.tv_center_msg_count);
        keypadIconShowView = findViewById(R.id.tab_dial_imb_new);
        keypadIconHiddenView = findViewById(R.id.tab_dial_hidden_imb_new);
        selectedView = (ImageView) findViewById(R.id.tab_selected);
        // Sizes the indicator before any slide; with the default 0 the 0.25 width is used.
        setSelectedView(isShowVideoTab);
        tabButtons = new View[4];
        tabButtons[0] = findViewById(R.id.button1);
        tabButtons[1] = findViewById(R.id.button2);
        tabButtons[2] = findViewById(R.id.button3);
        tabButtons[3] = findViewById(R.id.button6);

        for (View b : tabButtons) {
            b.setOnClickListener(tabClickListener);
            // Only button1 starts selected, in line with the initial currentSelected.
            b.setSelected(b.getId() == R.id.button1);
        }
        // 默认显示键盘按钮
        keypadShow(true);
    }

    /**
     * Indicator width in pixels, the step slideToTab moves for each tab index; it is recomputed
     * only by setSelectedView.
     */
    private float width;

    private void setSelectedView(int isShowTab) {
        // The fraction passed to Tools.getWindowsWidth is 0.2 when isShowTab is 1 and 0.25
        // otherwise; this width sets both the indicator size and how far it slides per tab.
        if (isShowTab == 1) {
            width = Tools.getWindowsWidth(0.2);
        } else {
            width = Tools.getWindowsWidth(0.25);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width,
                FrameLayout.LayoutParams.MATCH_PARENT);
        selectedView.setLayoutParams(lp);
    }

    /**
     * Swaps the two keypad icons and sends a state broadcast; this activity's own receiver gets
     * that broadcast and applies the same state again, since it does not check the "from" extra.
     */
    private void keypadShow(boolean show) {
        isKeypadShow = show;
        if (show) {
            keypadIconShowView.setVisibility(View.GONE);
            keypadIconHiddenView.setVisibility(View.VISIBLE);
            callViewShowAuto();
        } else {
            keypadIconShowView.setVisibility(View.VISIBLE);
            keypadIconHiddenView.setVisibility(View.GONE);
            callViewShow(false);
        }
        Intent intent = new Intent("com.okboo.keypad.state");
        intent.putExtra("state", show);
        intent.putExtra("from", "MainTabActivity");
        sendBroadcast(intent);
    }

    private void callViewShow(boolean show) {
    }

    private void callViewShowAuto() {
        if (keypadNumber != null && keypadNumber.length() > 0) {
        }
    }

    private void setupIntent() {
        // Tabs are added in the shared order 0 to 3, so setCurrentTab(position) in onTabSelected
        // picks the matching screen.
        mHost = this.getTabHost();

        // 加入TAB标签对应内容
        mHost.addTab(buildTabSpec(TAG_KEYPAD, R.string.app_name,
                R.drawable.icon, keypadIntent));
        mHost.addTab(buildTabSpec(TAG_CONTACTS, R.string.app_name,
                R.drawable.icon, contactsIntent));
        mHost.addTab(buildTabSpec(TAG_RECHARGE, R.string.app_name,
                R.drawable.icon, rechargeIntent));
        mHost.addTab(buildTabSpec(TAG_CENTER, R.string.app_name,
                R.drawable.icon, centerIntent));

    }

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
        // Every indicator uses the same label and icon; what the user sees comes from the custom
        // buttons or the ActionBar tabs, not from this indicator.
        return mHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
                .setContent(content);
    }

    // 切换TAB标签
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "tab" extra holding one of the TAG_ constants switches tabs; intents without it leave
        // the current tab unchanged.
        String tab = intent.getStringExtra("tab");
        if (tab != null) {
            slideTab(tab);
        }
    }

    /**
     * 判断当前activity是否在TAB中
     * 
     * @param activityName
     */
    public static boolean isMainTab(String activityName) {
        // Exact, case-sensitive match on the simple class-name tags; null or an unknown name gives
        // false.
        boolean ret = false;
        for (String tab : MAIN_TABS) {
            if (tab.equals(activityName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Latest number reported by a keypad-number broadcast; the action-mode call and add-contact
     * items read it.
     */
    private String keypadNumber = "";

    /**
     * Tracks whether the keypad is open; repeat clicks and reselecting tab 0 flip it through
     * keypadShow.
     */
    private boolean isKeypadShow = true;
    /**
     * Written only by onTabSelected, from the ActionBar tab position.
     */
    private int curTabPosition = 0;

    // 根据传入的tag选中对应选项
    private void slideTab(String tab) {
        // If the tag matches none of the four constants, tabindex stays 0 and no button changes,
        // so the indicator slides to position 0 while the buttons keep their old selection.
        int tabindex = 0;
        if (tab.equals(TAG_KEYPAD)) {
            tabindex = 0;
            for (View b : tabButtons) {
                currentSelected = R.id.button1;
                b.setSelected(b.getId() == R.id.button1);
            }
        }
        if (tab.equals(TAG_CONTACTS)) {
            tabindex = 1;
            currentSelected = R.id.button2;
            for (View b : tabButtons) {
                b.setSelected(b.getId() == R.id.button2);
            }
        }
        if (tab.equals(TAG_RECHARGE)) {
            tabindex = 2;
            currentSelected = R.id.button3;
            for (View b : tabButtons) {
                b.setSelected(b.getId() == R.id.button3);
            }
        }
        if (tab.equals(TAG_CENTER)) {
            tabindex = 3;
            currentSelected = R.id.button6;
            for (View b : tabButtons) {
                b.setSelected(b.getId() == R.id.button6);
            }
        }
        // The indicator, the TabHost and, when present, the ActionBar selection are all moved, so
        // the three views of the current tab stay in agreement.
        slideToTab(tabindex);
        mHost.setCurrentTabByTag(tab);

        // Writes the chosen tag back into the activity's own intent, so later getIntent calls see
        // the last requested tab.
        getIntent().putExtra("tab", tab);
        
        try {
            if (actionBar != null) {
                Method setSelectedNavigationItem = actionBar.getClass().getMethod("setSelectedNavigationItem", int.class);
                setSelectedNavigationItem.invoke(actionBar, tabindex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 重复点击时处理逻辑
            if (v.getId() == currentSelected) {
                if (currentSelected == R.id.button1) {
                    keypadShow(!isKeypadShow);
                }
                return;
            }

            int curindex = 0;
            switch (v.getId()) {
            case R.id.button1:
                curindex = 0;
                mHost.setCurrentTabByTag(TAG_KEYPAD);
                keypadShow(true);
                break;
            case R.id.button2:
                curindex = 1;
                mHost.setCurrentTabByTag(TAG_CONTACTS);
                break;
            case R.id.button3:
                curindex = 2;
                mHost.setCurrentTabByTag(TAG_RECHARGE);
                break;
            case R.id.button6:
                curindex = 3;
                mHost.setCurrentTabByTag(TAG_CENTER);
                msgCount.setVisibility(View.GONE);
                break;
            }

            currentSelected = v.getId();

            // Leaving the keypad tab calls callViewShow(false); returning to it goes through
            // keypadShow(true) in the switch above.
            if (currentSelected != R.id.button1) {// 非第一个TAB按钮点击
                callViewShow(false);
            }
            for (View b : tabButtons) {
                b.setSelected(b.getId() == v.getId());
            }

            slideToTab(curindex);
        }
    };

    /**
     * Index the indicator currently sits at; each slide starts from here so consecutive animations
     * join up.
     */
    int beforeindex = 0;

    private void slideToTab(int curindex) {
        // Example: with width 270, moving from index 1 to 3 animates x from 270 to 810;
        // setFillAfter keeps the indicator at 810 after the 300 ms animation.
        Animation am = new TranslateAnimation(beforeindex * width, curindex
                * width, 0, 0);
        am.setDuration(300);
        am.setFillAfter(true);
        selectedView.startAnimation(am);
        beforeindex = curindex;
    }

    /**
     * Starts at most one action mode, with proxyHandler as the callback, by calling
     * startActionMode on this activity through reflection; actionMode stays set until
     * onDestroyActionMode clears it.
     */
    public void startActionMode() {
        if (actionMode == null) {
            try {
                Class<?> clazz = Class.forName("android.view.ActionMode$Callback");
                Method startActionMode = this.getClass().getMethod("startActionMode", clazz);
                actionMode = startActionMode.invoke(MainTabActivity.this, proxyHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does not clear actionMode itself; finishing the mode leads to onDestroyActionMode, which
     * resets the field.
     */
    public void stopActionMode() {
        if (actionMode != null) {
            try {
                Method finish = actionMode.getClass().getMethod("finish");
                finish.invoke(actionMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.okboo.keypad.number".equals(intent.getAction())) {
            	// The "keypadshow" extra defaults to true; false closes the keypad and leaves
            	// keypadNumber unchanged.
            	boolean showkeypad = intent.getBooleanExtra("keypadshow", true);
            	if(showkeypad){
                keypadNumber = intent.getStringExtra("number");
                if (keypadNumber != null) {
                    callViewShowAuto();
                }
            	}else{
            		keypadShow(false);
            	}
            } else if ("com.okboo.keypad.state".equals(intent.getAction())) {
                // Sets only the icons and isKeypadShow, without sending a new broadcast, so
                // receiving this action does not start a broadcast loop.
                boolean show = intent.getBooleanExtra("state",false);
                isKeypadShow = show;
                if (show) {
                    keypadIconShowView.setVisibility(View.GONE);
                    keypadIconHiddenView.setVisibility(View.VISIBLE);
                    callViewShowAuto();
                } else {
                    keypadIconShowView.setVisibility(View.VISIBLE);
                    keypadIconHiddenView.setVisibility(View.GONE);
                    callViewShow(false);
                }
            } else if ("com.okboo.downloadReceiver".equals(intent.getAction())) {
            } else if ("com.lanvevio.slide.tab".equals(intent.getAction())) {
                // 如果没有传入值 不进行切换
                String tab = intent.getStringExtra("tab");
                // A slide request without a tag is ignored.
                if (tab == null) {
                    return;
                }
                slideTab(tab);
            } else if ("cn.bobo.notice.center"
                    .equals(intent.getAction())) {
                // Both notice actions refresh the badge and then let MessageHelper show its dialog
                // on this activity.
                updateMessageCount();
                MessageHelper.getInstance().showDialog(MainTabActivity.this);
            } else if ("cn.bobo.notice.pop".equals(intent
                    .getAction())) {
                updateMessageCount();
                MessageHelper.getInstance().showDialog(MainTabActivity.this);
            }

            // Checked separately from the chain above; only completion of the download whose id
            // DownloadUtil stored opens DialogAct, and a missing id extra reads as 0.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
                    .getAction())) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (DownloadUtil.getInstace().getDownloadId(
                        MainTabActivity.this) == downloadId) {
                    Intent it = new Intent("com.okboo.downloadReceiver");
                    it.setClass(MainTabActivity.this, DialogAct.class);
                    startActivity(it);
                }
            }
        }
    };

    private void updateMessageCount() {
        if (msgCount != null) {
            // Unread count for the current user's kcid under "center"; 0 hides the badge, and any
            // other value is shown as its decimal text.
            int count = MessageHelper.getInstance().queryUnreadCount(
                    UserData.getInstance().kcid, "center");
            if (count == 0) {
                msgCount.setVisibility(View.GONE);
            } else {
                msgCount.setVisibility(View.VISIBLE);
                msgCount.setText(count + "");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        // Only the ActionBar path inflates menu_more; otherwise the default TabActivity menu
        // behaviour applies.
        if (findMethod) {
            getMenuInflater().inflate(R.menu.menu_more, menu);
            ret = true;
        } else {
            ret = super.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_more1:
            startActivity(new Intent(this, UserCenterActivity.class));
            break;
        }
        // Closes the menu after any item, including ones that match no case, before the default
        // handling runs.
        closeOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    public void onTabReselected(Object tab, Object fragmentTransaction) {
        try {
            Method getPosition = tab.getClass().getMethod("getPosition");
            int position = (Integer) getPosition.invoke(tab);
            // Reselecting position 0 toggles the keypad, like a repeat click on button1; any other
            // position ends the action mode.
            if (position == 0) {
                keypadShow(!isKeypadShow);
            } else {
                stopActionMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    public void onTabSelected(Object tab, Object fragmentTransaction) {
        try {
            Method getPosition = tab.getClass().getMethod("getPosition");
            int position = (Integer) getPosition.invoke(tab);
            TabHost tabHost = this.getTabHost();
            curTabPosition = position;
            // ActionBar positions map straight to TabHost indexes, so selecting position 0 also
            // reopens the keypad.
            tabHost.setCurrentTab(position);
            if (curTabPosition == 0) {
                keypadShow(true);
            } else {
                stopActionMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTabUnselected(Object tab, Object fragmentTransaction) {
    }

    /**
     * Called through the proxy when startActionMode succeeds; if the reflective ActionBar calls
     * fail, the two menu items are still added.
     */
    public boolean onCreateActionMode(Object actionMode, Menu menu) {
        try {
            SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
            SmartBarUtils.setActionModeHeaderHidden(actionBar, true);
            
            Method setDisplayOptions = actionBar.getClass().getMethod("setDisplayOptions", int.class);
            setDisplayOptions.invoke(actionBar, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The items are titled "Call" and "Add to contacts" in Chinese; their ids are what
        // onActionItemClicked switches on.
        menu.add(0, MENU_CALL_ID, 0, "呼叫")
                .setIcon(R.drawable.ic_call);
        menu.add(0, MENU_ADD_CONTACT_ID, 0, "添加至联系人")
                .setIcon(R.drawable.ic_add_contactbar); 

        return true;
    }

    public boolean onActionItemClicked(Object actionmode, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_CALL_ID:
            // Example by length: "123456" (6) shows a format-error toast, "12345678" (8) or 7
            // digits asks for an area code, and 11 digits starts CallingActivity with the number
            // as "phone".
            if (keypadNumber.length() < 7) {
                Toast.makeText(MainTabActivity.this, "号码格式错误",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (keypadNumber.length() == 8 || keypadNumber.length() == 7) {
                    Toast.makeText(MainTabActivity.this, "固话前请加拨区号",
                            Toast.LENGTH_SHORT).show();
                } else {
                	Intent intent = new Intent(this, CallingActivity.class);
                    intent.putExtra("phone", keypadNumber);
                    startActivity(intent);
                }
            }
            break;
        case MENU_ADD_CONTACT_ID:
            Tools.addContact(MainTabActivity.this, keypadNumber, "");
            break;
        }
        return true;
    }

    public void onDestroyActionMode(Object actionmode) {
        // Clearing the field lets the next startActionMode call open a new mode.
        actionMode = null;
    }

    public boolean onPrepareActionMode(Object actionmode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // Dispatches by method name only, for both proxied interfaces; boolean results are boxed
        // for the proxy, and any other name, such as onTabUnselected, returns null.
        String name = method.getName();
        if ("onPrepareActionMode".equals(name)) {
            return onPrepareActionMode(args[0], (Menu) args[1]);
        } else if ("onDestroyActionMode".equals(name)) {
            onDestroyActionMode(args[0]);
        } else if ("onActionItemClicked".equals(name)) {
            return onActionItemClicked(args[0], (MenuItem) args[1]);
        } else if ("onCreateActionMode".equals(name)) {
            return onCreateActionMode(args[0], (Menu) args[1]);
        } else if ("onTabReselected".equals(name)) {
            onTabReselected(args[0], args[1]);
        } else if ("onTabSelected".equals(name)) {
            onTabSelected(args[0], args[1]);
        }
        return null;
    }

    private void queryIsShowVideoTab(final String phone) {
        // Runs the "sysInit" request in the background, with the phone as both uid and phone, then
        // handles the JSON result on the post-execute callback.
        AsyncHttp.Handler handler = new AsyncHttp.Handler() {

            @Override
            public Object doInBackground() {
                ContentValues attr = new ContentValues();
                attr.put("uid", phone);
                attr.put("phone", phone);
                return NetTools.getInstance().requestAction("sysInit", attr);
            }

            @Override
            public void onPostExecute(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    if (json != null) {
                        // A p2pVideo of 1 shows the video-chat entry and stores 1 under
                        // SHOWVIDEOCHAT; any other value hides it and stores 0. A missing key
                        // throws a JSONException before any change is made, and it is caught
                        // below.
                        if (json.getInt("p2pVideo") == 1) {
                            rlVideoChat.setVisibility(View.VISIBLE);
                            Tools.getDefaultPreferences(MainTabActivity.this).edit().putInt(SHOWVIDEOCHAT, 1).commit();
                        } else {
                            rlVideoChat.setVisibility(View.GONE);
                            Tools.getDefaultPreferences(MainTabActivity.this).edit().putInt(SHOWVIDEOCHAT, 0).commit();
                        }
                        // Resizes the indicator to match the visible entries: 1 gives the 0.2
                        // fraction and anything else gives 0.25.
                        setSelectedView(json.getInt("p2pVideo"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new AsyncHttp(MainTabActivity.this, handler).execute();
    }

}
