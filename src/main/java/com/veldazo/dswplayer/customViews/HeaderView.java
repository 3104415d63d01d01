/*
 * Inflates the header layout and tracks whether the activity's instructions are expanded. A tap on
 * the header flips that state, swaps the arrow icon and reports the new state to the callback, but
 * only while the arrow is visible, which isInstructionsEmpty controls. The view itself hides
 * nothing; showing or hiding the content is left to the callback. The title, background colour and
 * stage icon are set separately through their setters.
 */
package com.veldazo.dswplayer.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.veldazo.dswplayer.R;

/**
 * The activity header of an interaction: stage icon, activity title and the arrow that shows or
 * hides the title and instructions below it.
 */
public class HeaderView extends LinearLayout {

    public interface Callbacks {
        void titleClicked(boolean isExpanded);
    }

    /**
     * May stay null; a tap then still flips the state and the arrow.
     */
    @Nullable
    private Callbacks callback;
    /**
     * Kept next to the TextView so the title can be read back as a plain string.
     */
    private String activityTitle = "";
    /**
     * Starts expanded, so the first tap reports false.
     */
    private boolean isExpanded = true;
    private final TextView titleView;
    private final ImageView stageIcon;
    private final ImageView expandIcon;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.header_view_dsw, this, true);
        titleView = findViewById(R.id.headerTitle);
        stageIcon = findViewById(R.id.stageIcon);
        expandIcon = findViewById(R.id.expandIcon);
        findViewById(R.id.headerContainer).setOnClickListener(v -> {
            // A hidden arrow means there are no instructions, so taps are ignored and the state is
            // left unchanged.
            if (expandIcon.getVisibility() != View.VISIBLE) {
                return;
            }
            isExpanded = !isExpanded;
            // The collapse icon shows while expanded and the expand icon while collapsed.
            expandIcon.setImageResource(isExpanded ? R.drawable.ic_collapse_dsw : R.drawable.ic_expand_dsw);
            if (callback != null) {
                callback.titleClicked(isExpanded);
            }
        });
    }

    @Nullable
    public Callbacks getCallback() {
        return callback;
    }

    public void setCallback(@Nullable Callbacks callback) {
        this.callback = callback;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public void setActivityTitle(String title) {
        activityTitle = title;
        titleView.setText(title);
    }

    public void setStageHeader(int color) {
        // Takes a colour value, not a resource id.
        findViewById(R.id.headerContainer).setBackgroundColor(color);
    }

    public void setStageIcon(String stage) {
        int icon;
        // The match is exact and case-sensitive: any other value, such as "Threshold" or an
        // unknown stage, gets the survival icon.
        switch (stage) {
            case "threshold":
                icon = R.drawable.ic_stage_threshold;
                break;
            case "milestone":
                icon = R.drawable.ic_stage_milestone;
                break;
            case "upperWaystage":
                icon = R.drawable.ic_stage_upper_waystage;
                break;
            case "waystage":
                icon = R.drawable.ic_stage_waystage;
                break;
            case "mastery":
                icon = R.drawable.ic_stage_mastery;
                break;
            default:
                icon = R.drawable.ic_stage_survival;
                break;
        }
        stageIcon.setImageResource(icon);
        // The raw stage string also serves as the icon's accessibility label.
        stageIcon.setContentDescription(stage);
    }

    /** Without instructions there is nothing to show or hide, so the arrow goes. */
    public void isInstructionsEmpty(boolean isEmpty) {
        expandIcon.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
