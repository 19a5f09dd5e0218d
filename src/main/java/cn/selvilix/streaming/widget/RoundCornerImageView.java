/*
 * Clips every draw of the network image to a rounded rectangle that covers the whole view, with 8
 * dip corners.
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import cn.selvilix.streaming.util.UIHelper;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley's NetworkImageView with rounded corners.
 */
public class RoundCornerImageView extends NetworkImageView {
    private static final int RADIUS_DIP = 8;

    private Path mPath = new Path();
    private RectF mRect = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both the radius and the path are rebuilt on every draw from the current density and
        // size, so a resize needs no extra handling.
        float radius = UIHelper.dip2px(getContext(), RADIUS_DIP);
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // save and restore bracket the clip, so it limits only this view's own drawing.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
