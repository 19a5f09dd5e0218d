/*
 * An overlay placed next to an anchor view that slides open to show exit, quality and download
 * buttons, plus a quality sub-panel with high and low choices. mState drives the panel: toggle
 * opens the menu and enters STATE_MENU only once the slide finishes, the quality button switches
 * to STATE_QUALITY, and slideIn shrinks the layout the state selects, then hides everything and
 * returns to STATE_DEFAULT. The animations are handler loops that change margins and widths in dp
 * steps every DELAY_TIME ms. Each button click is forwarded to one optional listener and then
 * closes the panel.
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.selvilix.streaming.R;
import cn.selvilix.streaming.data.Quality;
import cn.selvilix.streaming.util.UIHelper;

public class ControlPannel extends FrameLayout {
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_QUALITY = 2;

    /**
     * The delay in milliseconds between animation steps, passed to postDelayed.
     */
    private static final int DELAY_TIME = 5;

    private FrameLayout mLayoutMenu;
    private FrameLayout mLayoutQuality;

    private Button mExitButton;
    private Button mQualityButton;
    private Button mDownloadButton;
    private Button mHighQualityButton;
    private Button mLowQualityButton;

    private OnControlPannelClickListener mOnControlPannelClickListener;
    /**
     * Because the change to STATE_MENU happens only when slideOut completes, the state is still
     * STATE_DEFAULT during the opening animation.
     */
    private int mState = STATE_DEFAULT;

    public ControlPannel(Context context) {
        this(context, null);
    }

    public ControlPannel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlPannel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dianyun_controlpanel, this);

        this.mLayoutMenu = findViewById(R.id.layout_menu);
        this.mLayoutQuality = findViewById(R.id.layout_quality);

        this.mExitButton = findViewById(R.id.btn_exit);
        this.mQualityButton = findViewById(R.id.btn_quality);
        this.mDownloadButton = findViewById(R.id.btn_download);
        this.mHighQualityButton = findViewById(R.id.btn_high_quality);
        this.mLowQualityButton = findViewById(R.id.btn_low_quality);

        this.mExitButton.setOnClickListener(mOnClickExitListener);
        this.mQualityButton.setOnClickListener(mOnClickQualityListener);
        this.mDownloadButton.setOnClickListener(mOnClickDownloadListener);
        this.mHighQualityButton.setOnClickListener(mOnClickHighQualityListener);
        this.mLowQualityButton.setOnClickListener(mOnClickLowQualityListener);

        // Tapping the panel outside its buttons closes it.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                slideIn();
            }
        });
    }

    public void hideDownloadButton() {
        this.mDownloadButton.setVisibility(View.GONE);
    }

    /**
     * view is the anchor the menu is placed beside. From STATE_DEFAULT this opens the menu; from
     * any other state it closes. Before the quality sub-panel can be shown, the text colours mark
     * whichever option Quality.option() currently reports.
     */
    public void toggle(final View view) {
        if (mState == STATE_DEFAULT) {
            setVisibility(View.VISIBLE);
            mLayoutMenu.setVisibility(View.VISIBLE);
            mLayoutQuality.setVisibility(View.INVISIBLE);
            setLayoutParams(view);

            slideOut(mLayoutMenu, new Runnable() {

                @Override
                public void run() {
                    mState = STATE_MENU;
                }
            });

            //Quality
            mQualityButton.setText("画质");
            if (Quality.option() == Quality.QualityOptions.QualityOptionHigh.getIndex()) {
                mHighQualityButton.setTextColor(0xff3abaea);
                mLowQualityButton.setTextColor(0xff666666);
            }else {
                mHighQualityButton.setTextColor(0xff666666);
                mLowQualityButton.setTextColor(0xff3abaea);
            }
        } else {
            slideIn();
        }

    }

    /**
     * The side is chosen by comparing the view's horizontal centre with half the screen width. For
     * example, on a 1080 px screen an anchor spanning 100 to 200 has centre 150, which is below
     * 540, so it counts as left.
     */
    private boolean viewAtLeft(View view) {
        int screenWidth = UIHelper.getScreenWidth(getContext());
        int centerX = (view.getLeft() + view.getRight())/2;
        return centerX < screenWidth/2;
    }

    /**
     * Resets everything to the closed geometry before opening. The menu is 37dp wide and aligned
     * to the anchor's top. Button margins are reset to 0 so that slideOut's increments start from
     * zero. The 87dp quality panel starts 10dp past the anchor's right edge when on the left, or
     * ends 10dp before its left edge when on the right. Example at 2 px per dp with a right-side
     * anchor whose left is 900: pos 880, width 174, leftMargin 706.
     */
    private void setLayoutParams(View view) {
        FrameLayout.LayoutParams params;
        boolean isLeft = viewAtLeft(view);
        int pos = 0;
        if(isLeft){
            pos = view.getRight() + UIHelper.dip2px(getContext(), 10);
        }else{
            pos = view.getLeft() - UIHelper.dip2px(getContext(), 10);
        }

        params = (FrameLayout.LayoutParams) mLayoutMenu.getLayoutParams();
        params.width = UIHelper.dip2px(getContext(), 37);
        params.leftMargin = isLeft ? view.getLeft() + UIHelper.dip2px(getContext(), 10) :
                                             view.getLeft() + UIHelper.dip2px(getContext(), 4);
        params.topMargin = view.getTop();
        mLayoutMenu.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mQualityButton.getLayoutParams();
        params.leftMargin = 0;
        mQualityButton.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mDownloadButton.getLayoutParams();
        params.leftMargin = 0;
        mDownloadButton.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mLayoutQuality.getLayoutParams();
        params.width = UIHelper.dip2px(getContext(), 87);
        params.leftMargin = isLeft ? pos : pos - params.width;
        params.topMargin = view.getTop();
        mLayoutQuality.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mLowQualityButton.getLayoutParams();
        params.leftMargin = UIHelper.dip2px(getContext(), 50);
        mLowQualityButton.setLayoutParams(params);
    }

    /**
     * Each step widens the layout by 10dp and moves its left margin +5dp on the left or −15dp on
     * the right, so on the right it grows leftward. It also shifts the quality button by 5dp and
     * the download button by 10dp. From 37dp the layout reaches 137dp after ten steps, leaving the
     * buttons 50dp and 100dp over, and then runs the completion.
     */
    private void slideOut(final View view, final Runnable runnable) {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                FrameLayout.LayoutParams params;
                boolean isLeft = viewAtLeft(view);
                params = (LayoutParams) view.getLayoutParams();
                if(isLeft){
                    params.leftMargin += UIHelper.dip2px(getContext(), 5);
                }else{
                    params.leftMargin -= UIHelper.dip2px(getContext(), 15);
                }
                params.width += UIHelper.dip2px(getContext(), 10);
                view.setLayoutParams(params);

                FrameLayout.LayoutParams btnParams = (LayoutParams) mQualityButton.getLayoutParams();
                btnParams.leftMargin += UIHelper.dip2px(getContext(), 5);
                mQualityButton.setLayoutParams(btnParams);

                btnParams = (LayoutParams) mDownloadButton.getLayoutParams();
                btnParams.leftMargin += UIHelper.dip2px(getContext(), 10);
                mDownloadButton.setLayoutParams(btnParams);

                // The loop stops on the first step where the width is no longer below 137dp. The
                // completion runnable runs only at that point.
                if(params.width < UIHelper.dip2px(getContext(), 137)) {
                    getHandler().postDelayed(this, DELAY_TIME);
                } else if(runnable != null) {
                    runnable.run();
                }
            }
        }, DELAY_TIME);
    }

    /**
     * In STATE_MENU the menu layout shrinks; in any other state the quality layout is used. After
     * the animation, both layouts and the panel are GONE and the state is back to default.
     */
    private void slideIn() {
        slideIn(mState == STATE_MENU ? mLayoutMenu : mLayoutQuality, new Runnable() {

            @Override
            public void run() {
                setVisibility(View.GONE);
                mLayoutMenu.setVisibility(View.GONE);
                mLayoutQuality.setVisibility(View.GONE);
                mState = STATE_DEFAULT;
            }
        });
    }

    /**
     * In the menu state each step undoes one slideOut step: margin −5dp or +15dp, width −10dp, and
     * both buttons moved back. Ten steps therefore return 137dp to 37dp with the button margins
     * back at 0. In the quality state the 87dp panel shrinks 5dp per step and the low-quality
     * button moves back 5dp, which also takes ten steps to reach 37dp.
     */
    private void slideIn(final View view, final Runnable runnable) {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LayoutParams params;
                LayoutParams btnParams;
                boolean isLeft = viewAtLeft(view);
                params = (LayoutParams) view.getLayoutParams();
                if(isLeft){
                    params.leftMargin -= UIHelper.dip2px(getContext(), 5);
                }

                if(mState == STATE_MENU) {
                    if(!isLeft){
                        params.leftMargin += UIHelper.dip2px(getContext(), 15);
                    }
                    params.width -= UIHelper.dip2px(getContext(), 10);

                    btnParams = (LayoutParams) mDownloadButton.getLayoutParams();
                    btnParams.leftMargin -= UIHelper.dip2px(getContext(), 10);
                    mDownloadButton.setLayoutParams(btnParams);

                    btnParams = (LayoutParams) mQualityButton.getLayoutParams();
                    btnParams.leftMargin -= UIHelper.dip2px(getContext(), 5);
                    mQualityButton.setLayoutParams(btnParams);
                } else if(mState == STATE_QUALITY) {
                    if(!isLeft){
                        params.leftMargin += UIHelper.dip2px(getContext(), 10);
                    }
                    params.width -= UIHelper.dip2px(getContext(), 5);

                    btnParams = (LayoutParams) mLowQualityButton.getLayoutParams();
                    btnParams.leftMargin -= UIHelper.dip2px(getContext(), 5);
                    mLowQualityButton.setLayoutParams(btnParams);
                }

                view.setLayoutParams(params);
                if(params.width > UIHelper.dip2px(getContext(), 37)) {
                    // If the view has no handler, for example once it is detached, the loop ends
                    // without running the completion.
                    if(getHandler() != null){
                        getHandler().postDelayed(this, DELAY_TIME);
                    }
                } else if(runnable != null) {
                    runnable.run();
                }

            }
        }, DELAY_TIME);
    }

    private OnClickListener mOnClickExitListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mOnControlPannelClickListener != null) {
                mOnControlPannelClickListener.onClickExit();
            }
            slideIn();
        }
    };

    /**
     * Acts only while the menu is fully open. It swaps the menu for the quality panel without
     * animation, and a later slideIn then shrinks the quality panel.
     */
    private OnClickListener mOnClickQualityListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mState == STATE_MENU) {
                mLayoutMenu.setVisibility(View.GONE);
                mLayoutQuality.setVisibility(View.VISIBLE);
                mState = STATE_QUALITY;
            }
        }
    };

    private OnClickListener mOnClickDownloadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mOnControlPannelClickListener != null) {
                mOnControlPannelClickListener.onClickDownload();
            }
            slideIn();
        }
    };

    private OnClickListener mOnClickHighQualityListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mOnControlPannelClickListener != null) {
                mOnControlPannelClickListener.onClickHighQuality();
            }
            slideIn();
        }
    };

    private OnClickListener mOnClickLowQualityListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mOnControlPannelClickListener != null) {
                mOnControlPannelClickListener.onClickLowQuality();
            }
            slideIn();
        }
    };

    public void setOnControlPannelClickListener(OnControlPannelClickListener listener) {
        this.mOnControlPannelClickListener = listener;
    }

    /**
     * Each callback runs on the click's thread before the closing animation starts.
     */
    public interface OnControlPannelClickListener {
        void onClickExit();
        void onClickDownload();
        void onClickHighQuality();
        void onClickLowQuality();
    }
}
