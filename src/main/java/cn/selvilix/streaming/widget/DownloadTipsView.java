/*
 * Shows a small tip bubble with a close button, placed beside a chosen view like a callout. Both
 * this view and the target view must sit in a FrameLayout, because show casts both layout params
 * to FrameLayout.LayoutParams and positions the bubble through its margins. show picks one of four
 * backgrounds and an offset. The choice depends on which half of the screen holds the target's
 * center, and on whether there is room above it.
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.selvilix.streaming.R;
import cn.selvilix.streaming.util.UIHelper;

public class DownloadTipsView extends LinearLayout {

    private ImageButton mCloseButton;

    public DownloadTipsView(Context context) {
        this(context, null);
    }

    public DownloadTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dianyun_download_tips_view, this);
        mCloseButton = findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the view, so a later show call reuses the same inflated
                // instance.
                setVisibility(View.GONE);
            }
        });
    }

    public void show(View v) {
        int width = getResources().getDimensionPixelSize(R.dimen.download_tips_width);
        int height = getResources().getDimensionPixelSize(R.dimen.download_tips_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.download_tips_padding);
        FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (viewAtLeft(v)) {//点击的View在屏幕左半部分
            // The bubble goes above only when the target's top margin exceeds the bubble height.
            // For example, with height 120, padding 10 and topMargin 200, the bubble's top margin
            // becomes 200 - 120 + 10 = 90.
            if (vParams.topMargin > height) {
                setBackgroundResource(R.drawable.dialog_bg_left_top);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                // The bubble's left edge starts at the target's horizontal center plus padding, so
                // it extends to the right.
                params.leftMargin = (v.getLeft() + v.getRight()) / 2 + padding;
                params.topMargin = vParams.topMargin - height + padding;
            } else {
                setBackgroundResource(R.drawable.dialog_bg_left_bottom);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.leftMargin = (v.getLeft() + v.getRight()) / 2 + padding;
                // The bubble is placed below the target and overlaps its bottom edge by the
                // padding.
                params.topMargin = vParams.topMargin + vParams.height - padding;
            }
        } else {//点击的View在屏幕右半部分
            if (vParams.topMargin > height) {
                setBackgroundResource(R.drawable.dialog_bg_right_top);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                // The bubble's right edge ends padding before the target's center. With center
                // 900, width 300 and padding 10, leftMargin is 900 - 300 - 10 = 590.
                params.leftMargin = (v.getLeft() + v.getRight()) / 2 - width - padding;
                params.topMargin = vParams.topMargin - height + padding;
            } else {
                setBackgroundResource(R.drawable.dialog_bg_right_bottom);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.leftMargin = (v.getLeft() + v.getRight()) / 2 - width - padding;
                params.topMargin = vParams.topMargin + vParams.height - padding;
            }
        }
        // The margins were changed in place on the existing params object, so a layout pass is
        // requested to apply them.
        requestLayout();
        setVisibility(VISIBLE);
    }

    private boolean viewAtLeft(View v) {
        int width = UIHelper.getScreenWidth(getContext());
        int centerX = (v.getLeft() + v.getRight()) / 2;
        // A center exactly at half the screen width counts as the right half.
        return centerX < width / 2;
    }
}
