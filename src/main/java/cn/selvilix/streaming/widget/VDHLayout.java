/*
 * Builds its two children in code during construction: a logo ImageView at child index 0, placed
 * 100 dip from the top, and a hidden DownloadTipsView at index 1. The logo's single touch listener
 * both drags the logo, by rewriting its left and top margins, and detects taps. A tap looks up the
 * control panel anywhere in the view's root and toggles it.
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.selvilix.streaming.R;
import cn.selvilix.streaming.util.UIHelper;

/**
 * The float container over the video: a logo that can be dragged anywhere in it, whose place is
 * kept in its margins. A tap on the logo toggles the control panel next to it.
 */
public class VDHLayout extends FrameLayout {
    private static final int LOGO_SIZE_DIP = 48;
    private static final int LOGO_TOP_DIP = 100;

    private ImageView mLogo;
    private DownloadTipsView mDownloadTipsView;
    private int mTouchSlop;

    public VDHLayout(Context context) {
        this(context, null);
    }

    public VDHLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VDHLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The system touch slop separates a tap from a drag: once the finger moves beyond it, the
        // gesture becomes a drag.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mLogo = new ImageView(getContext());
        mLogo.setImageResource(R.drawable.dianyun_logo);
        int size = UIHelper.dip2px(getContext(), LOGO_SIZE_DIP);
        LayoutParams params = new LayoutParams(size, size);
        params.topMargin = UIHelper.dip2px(getContext(), LOGO_TOP_DIP);
        // The order of adding fixes the child indexes, with the logo at 0 and the tips at 1, which
        // other code uses to find them.
        addView(mLogo, params);
        mLogo.setOnTouchListener(mDragListener);

        mDownloadTipsView = new DownloadTipsView(getContext());
        mDownloadTipsView.setVisibility(View.GONE);
        addView(mDownloadTipsView, new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.download_tips_width),
                getResources().getDimensionPixelSize(R.dimen.download_tips_height)));
    }

    /**
     * Shows the download tips beside the logo.
     */
    public void showDownloadTips() {
        mDownloadTipsView.show(mLogo);
    }

    private void onLogoClick() {
        // The panel is found through the root view, so it can sit anywhere in the window; when
        // there is none, a tap does nothing.
        ControlPannel pannel = getRootView().findViewById(R.id.dianyun_control_pannel);
        if (pannel != null) {
            pannel.toggle(mLogo);
        }
    }

    private OnTouchListener mDragListener = new OnTouchListener() {
        private float mDownX;
        private float mDownY;
        private int mDownLeft;
        private int mDownTop;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the logo moves under the finger, which
                // would shift any coordinates taken relative to the view.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDownLeft = params.leftMargin;
                mDownTop = params.topMargin;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Once past the slop, the gesture stays a drag until the next down, and the tips
                // are hidden.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    mDownloadTipsView.setVisibility(View.GONE);
                }
                if (mDragging) {
                    // The new margins are the start margins plus the finger's travel, clamped to
                    // keep the logo inside: with a container 1080 wide and a logo 144 wide, the
                    // left margin stays within 0..936.
                    params.leftMargin = clamp(mDownLeft + (int) dx, getWidth() - v.getWidth());
                    params.topMargin = clamp(mDownTop + (int) dy, getHeight() - v.getHeight());
                    v.setLayoutParams(params);
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up with no drag before it counts as a tap.
                if (!mDragging) {
                    onLogoClick();
                }
                break;
            default:
                break;
            }
            return true;
        }
    };

    private static int clamp(int value, int max) {
        // A negative max, when the logo is larger than the container, is raised to 0, which pins
        // the logo at 0.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }
}
