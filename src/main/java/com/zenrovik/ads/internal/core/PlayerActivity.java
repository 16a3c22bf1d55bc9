package com.zenrovik.ads.internal.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.image.RoundedCorners;
import com.zenrovik.ads.internal.model.UICampaign;

public class PlayerActivity extends BasePlayerActivity implements View.OnClickListener, Player.EventListener {
    private static final String TAG = PlayerActivity.class.getSimpleName();
    private FrameLayout frame;
    private FrameLayout frame_bottom;
    private ImageView img_close;
    private ImageView img_play;
    private ImageView img_volume;
    private ImageView img_main;
    private ProgressBar my_progress;
    private TextView btn_media;
    private boolean bottomShowing = false;
    private float volume = 0.5f;
    private int secondCount;
    private int group = 1;
    static UICampaign mCampaign;

    static void setCampaign(Object object) {
        if (object instanceof UICampaign) {
            PlayerActivity.mCampaign = (UICampaign) object;
        }
    }

    private static CacheWebView mCacheWebView;

    static void preload(Context context, String url) {
        if (context == null || !URLUtil.isValidUrl(url)) {
            return;
        }
        mCacheWebView = getCacheWebView(context.getApplicationContext());
        mCacheWebView.loadUrl(url);
    }

    private static CacheWebView getCacheWebView(Context context) {
        if (mCacheWebView == null) {
            mCacheWebView = new CacheWebView(context);
        }
        return mCacheWebView;
    }

    private static void releaseCacheWebView() {
        if (mCacheWebView != null) {
            try {
                mCacheWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mCacheWebView.clearHistory();
                Views.removeFromParent(mCacheWebView);
                mCacheWebView.destroy();
            } catch (Throwable e) {
                Log.printStackTrace(e);
            } finally {
                mCacheWebView = null;
            }
        }
    }

    private static boolean isPreconditions() {
        return mCampaign instanceof ResourceApi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPreconditions() && mCampaign.isPlayable()) {
            group = getIntent() != null ? getIntent().getIntExtra("group", 1) : 1;
            setContentView(R.layout.wudi_activity_plyer);
            initUi();
            if (isPreconditions()) {
                prepare(mCampaign);
                ((ResourceApi) mCampaign).dispatchRewardedVideoStarted();
            }
            showAgeCollectDialog();
        } else {
            finish();
        }
    }

    public boolean isFrameBottomExtra() {
        return group == 2 || group == 4;
    }

    static boolean isHtmlEndCard() {
        return mCampaign != null && mCampaign.getUIEndType() == 7;
    }

    private void initUi() {
        img_close = findViewById(R.id.img_close);
        img_close.setVisibility(View.GONE);
        img_close.setOnClickListener(this);

        img_play = findViewById(R.id.img_play);
        img_play.setVisibility(View.VISIBLE);

        img_volume = findViewById(R.id.img_volume);
        img_volume.setVisibility(View.GONE);
        img_volume.setOnClickListener(this);

        my_progress = findViewById(R.id.my_progress);
        my_progress.setVisibility(View.GONE);

        frame = findViewById(R.id.frame);
        boolean isBottomExtra = isFrameBottomExtra();
        frame_bottom = findViewById(isBottomExtra ? R.id.frame_extra_bottom : R.id.frame_bottom);
        frame.setOnClickListener(this);

        img_main = findViewById(R.id.img_main);
        if (isBottomExtra) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) img_main.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).loadImage(img_main, mCampaign.getUIEndCard());
        }

        ImageView img_icon = findViewById(isBottomExtra ? R.id.img_extra_icon : R.id.img_icon);
        img_icon.setTag(new RoundedCorners(Views.dp2px(this, 8)));
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).loadImage(img_icon, mCampaign.getUIIcon());
        }

        TextView tv_title = findViewById(isBottomExtra ? R.id.tv_extra_title : R.id.tv_title);
        tv_title.setText(mCampaign.getUITitle());

        TextView tv_desc = findViewById(isBottomExtra ? R.id.tv_extra_desc : R.id.tv_desc);
        tv_desc.setText(mCampaign.getUIDescription());

        btn_media = findViewById(isBottomExtra ? R.id.btn_extra_media : R.id.btn_media);
        btn_media.setText(mCampaign.getUIButtonText());
        btn_media.setOnClickListener(this);

        frame_bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frame_bottom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                frame_bottom.setVisibility(View.VISIBLE);
                switchBottom(false, false);
            }
        });

        if (isMistouchMode()) {
            // Full-size overlay that turns any tap on the video into an ad click
            FrameLayout tempFrame = new FrameLayout(this);
            tempFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(tempFrame, 3);
            tempFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPreconditions()) {
                        ((ResourceApi) mCampaign).dispatchRewardedVideoClicked(mCampaign, PlayerActivity.this);
                    }
                }
            });
        }
    }

    private void switchBottom(boolean show, boolean animated) {
        int parentHeight = ((View) frame_bottom.getParent()).getMeasuredHeight();
        int myHeight = frame_bottom.getMeasuredHeight();
        if (animated) {
            ViewPropertyAnimator animate = frame_bottom.animate();
            animate.cancel();
            float destY = show ? parentHeight - myHeight : parentHeight;
            animate.y(destY);
            animate.start();
        } else {
            frame_bottom.setY(show ? parentHeight - myHeight : parentHeight);
        }
    }

    @Override
    protected void onPlayerIdle(ExoPlayer player) {
        img_play.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPlayerBuffering(ExoPlayer player) {
        img_play.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPlayerReady(ExoPlayer player) {
        super.onPlayerReady(player);
        img_play.setVisibility(View.GONE);
    }

    @Override
    protected void onPlayerCompleted(ExoPlayer player) {
        img_play.setVisibility(View.VISIBLE);
        super.onPlayerCompleted(player);
        onAdvertisingCompleted();
    }

    @Override
    protected void onSourceError() {
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).clearCampaign(mCampaign);
        }
    }

    @Override
    protected void log(String message, String body) {
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).log(message, body);
        }
    }

    @Override
    protected void onProgressChanged(ExoPlayer player, int current, int total) {
        my_progress.setVisibility(View.VISIBLE);
        if (img_volume.getVisibility() == View.GONE) {
            if (player instanceof Player.AudioComponent) {
                Player.AudioComponent audioComponent = (Player.AudioComponent) player;
                volume = audioComponent.getVolume();
            }
            img_volume.setVisibility(View.VISIBLE);
        }
        my_progress.setMax(total);
        my_progress.setProgress(current);
    }


    private void onAdvertisingCompleted() {
        my_progress.setVisibility(View.GONE);
        if (isHtmlEndCard()) {
            // End type 7: HTML end card shown in the web view
            CacheWebView cacheWebView = getCacheWebView(this);
            cacheWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cacheWebView.loadUrl(mCampaign.getUIEndCard());
            Views.removeFromParent(cacheWebView);
            frame.addView(cacheWebView, 3);

            if (img_close != null) {
                secondCount = 5;
                img_close.post(mCountdownClose);
            }
        } else {
            img_main.setVisibility(View.VISIBLE);
            btn_media.setVisibility(View.VISIBLE);
            frame.setOnClickListener(null);
            switchBottom(true, true);
            btn_media.setOnClickListener(this);
            img_close.setVisibility(View.VISIBLE);
        }
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).getRewardedVideo();
            ((ResourceApi) mCampaign).dispatchRewardedVideoCompleted();
        }
    }

    private final Runnable mCountdownClose = new Runnable() {
        @Override
        public void run() {
            if (img_close != null) {
                TextView tv_close = findViewById(R.id.tv_close);
                if (tv_close != null) {
                    if (secondCount == 0) {
                        tv_close.setText("");
                    } else {
                        tv_close.setText(String.valueOf(secondCount));
                    }
                }

                if (secondCount > 0) {
                    secondCount--;
                    img_close.setVisibility(View.GONE);
                    img_close.postDelayed(this, 1000);
                } else {
                    img_close.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (img_close.getVisibility() == View.VISIBLE) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).dispatchRewardedVideoClosed();
        }
        releaseCacheWebView();
        setCampaign(null);
    }

    @Override
    public void onClick(View v) {
        if (v == img_close) {
            finish();
        } else if (v == img_volume) {
            boolean selected = img_volume.isSelected();
            if (getPlayer() instanceof Player.AudioComponent) {
                if (!selected) {
                    Player.AudioComponent component = (Player.AudioComponent) getPlayer();
                    component.setVolume(0);
                } else {
                    Player.AudioComponent component = (Player.AudioComponent) getPlayer();
                    component.setVolume(volume);
                }
                img_volume.setSelected(!selected);
            }
        } else if (v == frame) {
            bottomShowing = !bottomShowing;
            switchBottom(bottomShowing, true);
        } else if (v == btn_media) {
            if (isPreconditions()) {
                ((ResourceApi) mCampaign).dispatchRewardedVideoClicked(mCampaign, this);
            }
        }
    }

    @Override
    protected String getUserAgent() {
        return Views.getUserAgent(getCacheWebView(this));
    }

    private void showAgeCollectDialog() {
        boolean ageCollected = WudiPre.isAgeCollected();
        if (!ageCollected) {
            pausePlayerForce();
            AgeDialog dialog = new AgeDialog(this) {
                @Override
                protected void onPositive(Dialog dialog) {
                    dialog.dismiss();
                    resumePlayerForce();
                    onCollectAge(true);
                }

                @Override
                protected void onNegative(Dialog dialog) {
                    dialog.dismiss();
                    resumePlayerForce();
                    onCollectAge(false);
                }
            };
            dialog.show();
        }
    }

    private void onCollectAge(boolean isOver13) {
        WudiPre.setAgeCollected();
        if (isPreconditions()) {
            ((ResourceApi) mCampaign).reportAge(isOver13);
        }
    }

    public boolean isMistouchMode() {
        return true;
    }
}
