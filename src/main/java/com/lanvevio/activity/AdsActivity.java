/*
 * Base screen that loads ads through UpdateADS and shows them either as a rotating image strip or
 * as a list of text rows. A subclass calls initAdsView, which records the mode and starts a
 * download. UpdateADS reports back to mHandler with message 3, and the handler builds the views
 * for the recorded mode. If no usable ads come back, the default view stays visible. In image mode
 * a self-reposting runnable flips slides and moves the selected dot until the activity is
 * destroyed. A tapped ad opens the screen named in its tag.
 */
package com.lanvevio.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvevio.helper.UpdateADS;
import com.lanvevio.utils.Tools;
import com.jalritor.R;

import java.util.ArrayList;
import java.util.List;

public class AdsActivity extends BaseActivity {
    private static final String THIS_FILE = "AdsActivity";
    private String page = this.getClass().getSimpleName();
    private UpdateADS ua;

    private LinearLayout dotView;
    private ViewFlipper vffree;
    private ImageView[] ivs;
    private ImageView[] dots;

    /**
     * Index of the visible slide; it must follow the flipper's position so that the right dot is
     * selected.
     */
    private int currIndex = 0;

    /**
     * 当前广告的模式
     */
    private int adsMode = ADS_MODE_IMAGE;

    /**
     * 默认广告
     */
    private View defaultAdsImageView;
    private View defaultAdsTextView;

    /**
     * 广告
     */
    private View adsView;

    private LinearLayout adsTextView;

    /**
     * 这个是广告的OnClickListener，Tag里面写界面类名
     */
    private View.OnClickListener adsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String action = (String) v.getTag();
            if (action.equals("RechargeActivity") || action.equals("ShopActivity")) {
                action = "MainTabActivity";
            }
            AdsActivity.slideActivity(AdsActivity.this, action, 2);
            createUEvent("ads", page);
            commitUEvent("0");
        }
    };

    /**
     * Reposts itself before advancing, so it keeps running every 3000 ms until removed. The index
     * wraps with the slide count: with 3 ads it goes 0, 1, 2, 0.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mHandler.postDelayed(this, 3000);
            currIndex = (currIndex + 1) % ivs.length;
            vffree.showNext();
            for (int i = 0; i < dots.length; i++) {
                dots[i].setSelected(currIndex == i);
            }
        }
    };



    public static final int ADS_MODE_IMAGE = 0x0001;
    public static final int ADS_MODE_TEXT = 0x0002;

    public void initAdsView() {
        initAdsView(ADS_MODE_IMAGE, null);
    }

    /**
     * adsMode is stored here and read later by the handler, so the last call decides how the
     * downloaded ads are shown.
     */
    public synchronized void initAdsView(int mode, View v) {
        adsMode = mode;
        if (mode == ADS_MODE_IMAGE) {
            initImageView();
        } else if (mode == ADS_MODE_TEXT) {
            initTextView(v);
        }
    }

    /**
     * Does nothing unless the layout has both the default image and the ad container. The
     * container is hidden, so the default image shows until ads arrive.
     */
    private void initImageView() {
        defaultAdsImageView = findViewById(R.id.iv_ads_default);
        adsView = findViewById(R.id.adsView);

        if (defaultAdsImageView != null && adsView != null) {
            adsView.setVisibility(View.GONE);
            vffree = (ViewFlipper) findViewById(R.id.vffree);
            dotView = (LinearLayout) findViewById(R.id.dotView);
            ua = new UpdateADS(this, mHandler, page);
            ua.updateADS();
        }
    }

    /**
     * With a view v, the ad views are looked up inside v and ads are requested under the
     * "RechargeYear" key. Without v, they are looked up in this activity and requested under the
     * class name.
     */
    private void initTextView(View v) {
        if (v != null) {
            defaultAdsTextView = v.findViewById(R.id.iv_ads_text_default);
            adsTextView = (LinearLayout) v.findViewById(R.id.llyt_ads_text_view);
            if (defaultAdsTextView != null && adsTextView != null) {
                adsTextView.setVisibility(View.GONE);
                ua = new UpdateADS(this, mHandler, "RechargeYear");
                ua.updateADS();
            }
        } else {
            defaultAdsTextView = findViewById(R.id.iv_ads_text_default);
            adsTextView = (LinearLayout) findViewById(R.id.llyt_ads_text_view);
            if (defaultAdsTextView != null && adsTextView != null) {
                adsTextView.setVisibility(View.GONE);
                ua = new UpdateADS(this, mHandler, page);
                ua.updateADS();
            }
        }
    }

    /**
     * Requires an earlier initAdsView that created ua; otherwise ua is still null.
     */
    protected void updateAds() {
        ua.updateADS();
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 3:
                if (adsMode == ADS_MODE_IMAGE) {
                    showAdsImageView();
                } else if (adsMode == ADS_MODE_TEXT) {
                    showAdsTextView();
                }
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Keeps only ads with a non-empty title. With none, the method returns and the default text
     * view stays shown.
     */
    private void showAdsTextView() {
        List<AdsData> list = new ArrayList<AdsData>();
        for (int i = 0; i < ua.getAdsCount(); i++) {
            String title = ua.getTitle(i);
            String action = ua.getAction(i);
            if (!TextUtils.isEmpty(title)) {
                AdsData ad = new AdsData();
                ad.title = title;
                ad.action = action;
                list.add(ad);
            }
        }

        // 暂时没有广告
        if (list.size() == 0) {
            return;
        }

        defaultAdsTextView.setVisibility(View.GONE);
        adsTextView.setVisibility(View.VISIBLE);
        adsTextView.removeAllViews();

        for (int i = 0; i < list.size(); i++) {
            AdsData ad = list.get(i);
            View v = LinearLayout.inflate(this, R.layout.include_special_view, null);
            TextView titleTextView = (TextView) v.findViewById(R.id.tv_title);
            titleTextView.setText(ad.title);
            v.setTag(ad.action);
            v.setOnClickListener(adsListener);
            adsTextView.addView(v);
        }
    }

    /**
     * Keeps only ads whose scaled bitmap is not null. With none, the method returns and the
     * default image stays shown.
     */
    private void showAdsImageView() {
        List<AdsData> list = new ArrayList<AdsData>();
        for (int i = 0; i < ua.getAdsCount(); i++) {
            AdsData ad = new AdsData();
            ad.bitmap = zoomImg(ua.getBitmap(i));
            ad.action = ua.getAction(i);
            if (ad.bitmap != null) {
                list.add(ad);
            }
        }

        // 暂时没有广告
        if (list.size() == 0) {
            return;
        }

        defaultAdsImageView.setVisibility(View.GONE);
        adsView.setVisibility(View.VISIBLE);

        View viewfliper = findViewById(R.id.linfliper);
        // Uses the same width and height that zoomImg scales each bitmap to, so every slide fills
        // the box.
        int width = Tools.getWindowsWidth(1.0);
        int height = Tools.getWindowsWidth(0.25);
        viewfliper.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        vffree.removeAllViews();
        dotView.removeAllViews();
        // Stops any running rotation before the rebuild, so repeated downloads never run two loops
        // over the new arrays.
        mHandler.removeCallbacks(runnable);

        ivs = new ImageView[list.size()];
        dots = new ImageView[list.size()];
        float s, ss = 0;
        for (int i = 0; i < ivs.length; i++) {
            AdsData ad = list.get(i);

            // ViewFlipper
            ivs[i] = new ImageView(this);
            ivs[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ivs[i].setImageBitmap(ad.bitmap);
            ivs[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivs[i].setTag(ad.action);
            vffree.addView(ivs[i]);
            ivs[i].setOnClickListener(adsListener);

            // 点
            dots[i] = new ImageView(this);
            dots[i].setImageResource(R.drawable.index_select);
            dots[i].setPadding(5, 5, 5, 5);
            dotView.addView(dots[i]);

            float w = ad.bitmap.getWidth();
            float h = ad.bitmap.getHeight();
            s = h / w;
            ss = Math.max(ss, s);
        }
        // The rebuilt flipper shows its first slide again, so the index starts there too.
        currIndex = 0;
        dots[0].setSelected(true);

        // With one ad there is nothing to flip: the rotation is not started and the single dot is
        // hidden.
        if (list.size() > 1) {
            // The first flip comes after 1000 ms; after that the runnable reposts itself every
            // 3000 ms.
            mHandler.postDelayed(runnable, 1000);
        } else {
            for (int i = 0; i < dots.length; i++) {
                dots[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text mode fills title and action; image mode fills bitmap and action.
     */
    private class AdsData {
        Bitmap bitmap;
        String title;
        String action;
    }

    /**
     * Stretches the bitmap to the strip size on each axis independently, without keeping the
     * aspect ratio. For example, an 800x400 image and a 1080x270 target give scales of 1.35 and
     * 0.675.
     */
    public Bitmap zoomImg(Bitmap bm) {
        if (bm == null) {
            return null;
        } else {
            int newWidth = Tools.getWindowsWidth(1.0);
            int newHeight = Tools.getWindowsWidth(0.25);
            // 获得图片的宽高
            int width = bm.getWidth();
            int height = bm.getHeight();
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        }
    }

}
