/*
 * Compound view that shows progress along a route or track: a kind label, a direction label and a
 * distance or off-track text, inflated from btn_progress into itself. The kind and length labels
 * get fixed widths wide enough for their longest possible texts, so switching between the setters
 * does not shift the layout. Clicks on the inflated child are forwarded to this view's own click
 * handling.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

public class ProgressButton extends RelativeLayout implements View.OnClickListener {

    private final TextView kindView;
    private final TextView dirView;
    private final TextView lengthView;

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, LayoutRes.btn_progress, this);

        kindView = findViewById(IdRes.progressKind);
        dirView = findViewById(IdRes.progressDir);
        lengthView = findViewById(IdRes.progressLen);

        // Widths are fixed once at construction from the current resources; the length column is
        // sized for a sample distance string and both off texts.
        fixedWidth(kindView, this.getResources().getString(StringIds.progressTrack),
                this.getResources().getString(StringIds.progressRoute));
        fixedWidth(lengthView, "99.99km",
                this.getResources().getString(StringIds.progressOffTrack),
                this.getResources().getString(StringIds.progressOffRoute));

        // The inflated child takes the touches; onClick passes each on as a click of this view, so
        // listeners set on ProgressButton fire.
        getChildAt(0).setOnClickListener(this);
    }


    private int measureText(Paint paint, String text) {
        Rect bounds = new Rect();
        // Uses the glyph bounds width, which can be narrower than the advance width.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    private int maxTextWidth(Paint paint, String... texts) {
        int max = 0;
        for (String text : texts) {
            max = Math.max(max, measureText(paint, text));
        }

        // One digit width is added as a margin, e.g. 120 px widest text plus 8 px for the digit
        // gives 128 px.
        max += measureText(paint, "1");

        return max;
    }

    private void fixedWidth(TextView view, String... texts) {
        TextPaint paint = view.getPaint();
        // The width stays as laid out when the view has no paint or no layout params.
        if (paint != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = maxTextWidth(paint, texts);
                view.setLayoutParams(params);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    public void setTrackNoMatch(boolean backwards) {
        kindView.setText(StringIds.progressTrack);
        dirView.setText(directionText(backwards, false));
        lengthView.setText(StringIds.progressOffTrack);
        // The direction is always non-multi here, since no match exists.
        dirView.setVisibility(VISIBLE);
    }

    /**
     * Picks one of four string ids from direction and whether several matches exist.
     */
    private int directionText(boolean backwards, boolean multimatch) {
        if (backwards) {
            return (multimatch ? StringIds.progressBackwardMulti : StringIds.progressBackward);
        } else {
            return (multimatch ? StringIds.progressForwardMulti : StringIds.progressForward);
        }
    }

    public void setRouteMatch(double distance) {
        kindView.setText(StringIds.progressRoute);
        lengthView.setText(DistanceFormatter.formatDistanceAuto(distance, lengthView.getContext()));
        // INVISIBLE keeps the direction's space so the other labels stay put; hide uses GONE to
        // free the whole button's space.
        dirView.setVisibility(INVISIBLE);
    }

    public void setTrackMatch(boolean backwards, boolean multimatch, double distance) {
        kindView.setText(StringIds.progressTrack);
        dirView.setText(directionText(backwards, multimatch));
        lengthView.setText(DistanceFormatter.formatDistanceAuto(distance, lengthView.getContext()));
        dirView.setVisibility(VISIBLE);
    }

    public boolean isDisplayed() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        this.performClick();
    }
}
