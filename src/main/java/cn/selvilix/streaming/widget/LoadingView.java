/*
 * 加载遮罩，显示一个旋转的加载图标，并每 3 秒轮换一条公告。轮换在构造时的 init 中启动，与旋转动画一起在 onDetachedFromWindow 中停止。因为只在 init
 * 中启动，所以再次 attach 时不会重新开始轮换。
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selvilix.streaming.R;

public class LoadingView extends RelativeLayout {

    // 公告信息
    private static final int[] ANNOUNCEMENT_TEXTS = new int[] {
            R.string.announcement01, R.string.announcement02, R.string.announcement03
    };

    private ImageView mProgress;
    private TextView mAnnouncement;
    /**
     * 下一条要显示的公告下标，显示完最后一条后回到 0。
     */
    private int mTextIndex = 0;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dianyun_loading_view, this);

        mProgress = findViewById(R.id.shutter_progressbar);
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.dianyun_loading_rotate);
        operatingAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        mProgress.startAnimation(operatingAnim);

        mAnnouncement = findViewById(R.id.tv_announcement);

        // 第一次切换延迟 3 秒执行，在此之前显示的是布局自带的文字。
        postDelayed(mUpdateRunnable, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // 停止加载图标的旋转动画。
        mProgress.clearAnimation();
        // Ends the announcement loop after detach.
        removeCallbacks(mUpdateRunnable);
        super.onDetachedFromWindow();
    }

    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // 后置自增：先显示当前下标的公告再前进。共 3 条时显示顺序为 0、1、2、0……
            mAnnouncement.setText(ANNOUNCEMENT_TEXTS[mTextIndex++]);
            if (mTextIndex == ANNOUNCEMENT_TEXTS.length) {
                mTextIndex = 0;
            }
            // 每次执行都重新投递自己以维持循环，直到在 detach 时被移除。
            postDelayed(mUpdateRunnable, 3000);
        }
    };
}
