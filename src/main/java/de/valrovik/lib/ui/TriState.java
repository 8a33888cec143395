/*
 * A button that moves between Off, On and Indeterminate on each click and draws a drawable whose
 * level is the state's ordinal. The click order comes from a sequence attribute fixed at
 * construction. applyState stores the new state, updates the drawable level and calls the
 * listener, guarding against re-entry. Once a drawable is set, the view is measured from its
 * intrinsic size, and the drawable is drawn at the left edge over the normal button content.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import app.resources.DrawableRes;
import app.resources.StyleableIds;

/**
 * Tristate button.
 */
public class TriState extends Button {

    /**
     * State change listener.
     */
    public interface OnStateChangeListener {

        /**
         * State changed event.
         *
         * @param triState Tristate.
         * @param newState New state.
         */
        void onStateChanged(TriState triState, State newState);
    }

    /**
     * Tri state.
     */
    public enum State {

        /** Off. */
        Off,

        /** On. */
        On,

        /** Indeterminate. */
        Indeterminate;
    }

    /**
     * Each value names an order used by nextState; the two Toggle values differ only in where
     * Indeterminate leads.
     */
    private enum Sequence {
        ToggleOnOff,
        ToggleOffOn,
        CycleIndeterminateOnOff,
        CycleIndeterminateOffOn;
    }

    private static final State DEFAULT_STATE = State.Off;
    private static final Sequence DEFAULT_SEQUENCE = Sequence.ToggleOnOff;
    private final Sequence sequence;
    private State state;
    private OnStateChangeListener stateChangeListener;
    private Drawable buttonDrawable;
    /**
     * Set while the listener runs, so a setState call from inside onStateChanged updates the state
     * without a nested notification.
     */
    private boolean notifying;

    public TriState(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriState(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.TriState, defStyle, 0);
        // Both attributes are read as ordinals into Sequence and State, so the attribute enum
        // values must follow these declaration orders.
        int sq = typedArray.getInt(StyleableIds.TriState_sequence, DEFAULT_SEQUENCE.ordinal());
        int si = typedArray.getInt(StyleableIds.TriState_state, DEFAULT_STATE.ordinal());
        Drawable drawable = getResources().getDrawable(DrawableRes.btn_tristate);
        sequence = Sequence.values()[sq];
        state = State.values()[si];
        if (drawable != null) {
            // Runs after state is assigned because setButtonDrawable uses state.ordinal() as the
            // drawable level.
            setButtonDrawable(drawable);
        }
        typedArray.recycle();
    }

    /**
     * For AT_MOST, the desired size is capped at the parent limit, for example desired 48 with
     * limit 40 gives 40; EXACTLY returns the parent size; UNSPECIFIED returns the desired size.
     */
    private int measureDimension(final int measureSpecification, final int size) {
        int mode = View.MeasureSpec.getMode(measureSpecification);
        int actual = View.MeasureSpec.getSize(measureSpecification);
        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                return Math.min(actual, size);

            case View.MeasureSpec.EXACTLY:
                return actual;

            case View.MeasureSpec.UNSPECIFIED:
            default:
                return size;
        }
    }

    /**
     * Traced per sequence: CycleIndeterminateOnOff goes Off, Indeterminate, On, Off;
     * CycleIndeterminateOffOn goes On, Indeterminate, Off, On; ToggleOnOff flips On and Off and
     * moves Indeterminate to On; ToggleOffOn is the same but moves Indeterminate to Off.
     */
    private State nextState(final State currentState) {
        switch (currentState) {
            case On:
                switch (sequence) {
                    case ToggleOnOff:
                    case ToggleOffOn:
                    case CycleIndeterminateOnOff:
                        return State.Off;

                    case CycleIndeterminateOffOn:
                        return State.Indeterminate;

                    default:
                        return currentState;
                }

            case Off:
                switch (sequence) {
                    case ToggleOnOff:
                    case ToggleOffOn:
                    case CycleIndeterminateOffOn:
                        return State.On;

                    case CycleIndeterminateOnOff:
                        return State.Indeterminate;

                    default:
                        return currentState;
                }

            case Indeterminate:
                switch (sequence) {
                    case ToggleOnOff:
                    case CycleIndeterminateOnOff:
                        return State.On;

                    case ToggleOffOn:
                    case CycleIndeterminateOffOn:
                        return State.Off;

                    default:
                        return currentState;
                }

            default:
                return currentState;
        }
    }

    private void applyState(final State newState) {
        state = newState;
        // The level equals the ordinal: Off 0, On 1, Indeterminate 2.
        buttonDrawable.setLevel(newState.ordinal());
        // The listener is called even when the new state equals the old one.
        if (stateChangeListener != null && !notifying) {
            notifying = true;
            stateChangeListener.onStateChanged(this, newState);
            notifying = false;
        }
    }

    /**
     * Cycles state.
     */
    public void cycleState() {
        applyState(nextState(state));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            // Pressed, focused and similar states are forwarded, so the drawable can show them.
            int[] myDrawableState = getDrawableState();
            buttonDrawable.setState(myDrawableState);
            invalidate();
        }
    }

    /**
     * Gets state.
     *
     * @return State.
     */
    public State getState() {
        return state;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            int gravity = getGravity();
            // Only vertical gravity is applied; for example, a height of 60 and a drawable of 40
            // with CENTER_VERTICAL gives y = 10, while any other vertical gravity than BOTTOM or
            // CENTER_VERTICAL draws at the top.
            int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int height = buttonDrawable.getIntrinsicHeight();
            int y = 0;
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;

                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;

                default:
                    y = 0;
                    break;
            }
            int buttonWidth = buttonDrawable.getIntrinsicWidth();
            int buttonLeft = 0;
            int buttonRight = buttonLeft + buttonWidth;
            buttonDrawable.setBounds(buttonLeft, y, buttonRight, y + height);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int desiredWidth;
        final int desiredHeight;
        // no drawable then toggle button may be used as normal one
        if (buttonDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            // With a drawable, the size is the drawable's intrinsic size resolved against the
            // parent's specs, and the text is not measured.
            desiredWidth = buttonDrawable.getIntrinsicWidth();
            desiredHeight = buttonDrawable.getIntrinsicHeight();
            final int width = measureDimension(widthMeasureSpec, desiredWidth);
            final int height = measureDimension(heightMeasureSpec, desiredHeight);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The tri-state value is not added to the saved state; only Button's own state is kept.
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public boolean performClick() {
        // cycleState runs before super.performClick, so an OnClickListener already sees the new
        // state.
        cycleState();
        return super.performClick();
    }

    /**
     * Sets button drawable.
     *
     * @param drawable Drawable.
     */
    public void setButtonDrawable(final Drawable drawable) {
        if (drawable != null) {
            // The old drawable's callback is cleared and its pending work unscheduled, so it no
            // longer invalidates this view.
            if (buttonDrawable != null) {
                buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            drawable.setCallback(this);
            drawable.setState(getDrawableState());
            drawable.setLevel(state.ordinal());
            drawable.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = drawable;
            // The minimum height is raised to the drawable's height.
            setMinHeight(drawable.getIntrinsicHeight());
        }
        // A null drawable leaves the current one in place; a drawable-state refresh is still
        // requested.
        refreshDrawableState();
    }

    /**
     * Sets state change listener.
     *
     * @param stateChangeListener Listener.
     */
    public void setOnStateChangeListener(final OnStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Sets state.
     *
     * @param state State.
     */
    public void setState(final State state) {
        // Takes the same path as a click, so the listener is notified.
        applyState(state);
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Lets the button drawable's invalidate and scheduling calls reach this view.
        return super.verifyDrawable(who) || who == buttonDrawable;
    }
}
