package ctrip.android.ar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ctrip.android.ar.utils.TargetNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Radar in the corner of the AR screen. Each target is a dot at its bearing (0 = north,
 * clockwise) and length in px from the centre; the radar turns with the phone's heading so that
 * straight ahead is up.
 */
public class CtripRaderView extends View {
    private List<TargetNode> nodes = new ArrayList<TargetNode>();
    private float azimuth = 0;
    private Paint circlePaint;
    private Paint linePaint;
    private Paint nodePaint;

    public CtripRaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.parseColor("#99099fde"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nodePaint.setColor(Color.parseColor("#ff6600"));
        nodePaint.setStyle(Paint.Style.FILL);
    }

    public void initNodes(List<TargetNode> targetNodes) {
        nodes = targetNodes != null ? targetNodes : new ArrayList<TargetNode>();
        invalidate();
    }

    /**
     * Turns the radar to the heading azimuth (degrees). The second argument is not used.
     */
    public void setData(float azimuth, int pitch) {
        this.azimuth = azimuth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawCircle(cx, cy, radius * 2 / 3, circlePaint);
        canvas.drawCircle(cx, cy, radius / 3, circlePaint);
        // The sweep line points straight ahead.
        canvas.drawLine(cx, cy, cx, cy - radius, linePaint);
        for (TargetNode node : nodes) {
            double angle = Math.toRadians(node.degree - azimuth);
            float x = (float) (cx + node.length * Math.sin(angle));
            float y = (float) (cy - node.length * Math.cos(angle));
            canvas.drawCircle(x, y, 4 * getResources().getDisplayMetrics().density, nodePaint);
        }
    }
}
