/*
 * A horizontal slider: the caption view from scroll_bar is moved along the view by its left
 * margin, and its position is a rate from 0 to 1. Touch events turn the pointer x into that rate,
 * centring the caption under the finger. setCaptionPosition clamps the rate, moves the caption and
 * notifies the OnChangeListener. setViewsWidth sizes the caption as a share of the view and only
 * works after layout, because before layout getWidth() returns 0.
 */
package net.raltenix.midi_looper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.raltenix.midi_looper.R;

public class ScrollBarView extends RelativeLayout {

    private TextView caption;
    /**
     * Distance the caption's left edge can travel: view width minus caption width. Touch handling
     * and setCaptionPosition both use it.
     */
    private float usableWidth = 0;

    /**
     * Current rate, kept within 0 to 1 by setCaptionPosition.
     */
    private float captionPosition = 0;

    /**
     * Caption width in pixels, set by setViewsWidth; 0 until then.
     */
    private int captionWidth = 0;

    public interface OnChangeListener {
        void OnChange(float rate);
    }

    private OnChangeListener listener;

    public ScrollBarView(Context context, AttributeSet attrs) {

        super(context, attrs);

        inflate(context, R.layout.scroll_bar, this);

        // get drawable from the attributes related to different styles
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollBarView, 0, 0);
        // Index 0 is the first attribute of the ScrollBarView styleable; it is null when the
        // layout sets none.
        Drawable drawable = a.getDrawable(0);
        a.recycle();

        caption = findViewById(R.id.caption);
        caption.setText("");

        if (drawable != null) {
            caption.setBackground(drawable);
        } else {
            // Fallback background when no drawable is given: a faint translucent black.
            caption.setBackgroundColor(Color.parseColor("#22000000"));
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Volcano", "Volcano ScrollBarView::dispatchKeyEvent() event: " + event.toString() + ", width: " + getWidth());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Recomputed on every touch so that any size change since setViewsWidth counts. Example:
        // width 500 and caption 100 give usableWidth 400, and a touch at x 250 gives (250 - 50) /
        // 400 = 0.5.
        usableWidth = this.getWidth() - (float) captionWidth;
        float newPos = (event.getX() - (float) captionWidth / 2f) / usableWidth;
        setCaptionPosition(newPos);

        // Every touch action, including down, move and up, repositions the caption before normal
        // dispatch continues.
        return super.dispatchTouchEvent(event);

    }

    public float getCaptionPosition() {
        return captionPosition;
    }

    public void setCaptionPosition(float pos) {

        if (pos < 0f)
            captionPosition = 0f;
        else if (pos > 1f)
            captionPosition = 1f;
        else
            captionPosition = pos;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) caption.getLayoutParams();
        // Pixel margin, truncated; rate 0.5 of 400 gives 200.
        lp.leftMargin = (int) (usableWidth * captionPosition);
        caption.setLayoutParams(lp);

        // Fires on every call, even when the clamped rate has not changed.
        if (listener != null)
            listener.OnChange(captionPosition);

    }

    // click listeners are intentionally ignored
    @Override
    public void setOnClickListener(OnClickListener v) {
    }

    public void setOnChange(OnChangeListener rateChangeListener) {
        // A clickable view returns true from onTouchEvent, so it keeps receiving the move events
        // of a drag.
        if (!isClickable())
            setClickable(true);

        listener = rateChangeListener;
    }

    public void setViewsWidth(int captionsSize, int imageSize) {

        // An imageSize of zero or less is ignored, which avoids dividing by zero.
        if (imageSize > 0) {

            // The caption takes the share captionsSize / imageSize of the view; e.g. width 800
            // with 200 of 1000 gives 160 pixels.
            captionWidth = (int) ((float) this.getWidth() * ((float) captionsSize / (float) imageSize));
            usableWidth = (float) this.getWidth() - (float) captionWidth;
            caption.setWidth(captionWidth);
            // Re-applies the current rate so the margin matches the new usableWidth, and notifies
            // the listener.
            setCaptionPosition(captionPosition);

        }

    }
}
