/*
 * Listens to device orientation angles from Android and, for each known reading, asks a fixed list
 * of matchers in turn whether the step from the previous reading to this one counts as a change.
 * The first matcher that accepts causes one callback to the registered listener and ends the
 * search. The previous angle is the only state carried between events, and it is replaced after
 * every known reading whether or not a matcher fired.
 */
package com.tencent.jasmine.camera.core.orientation;

import android.content.Context;
import android.view.OrientationEventListener;

import com.tencent.jasmine.camera.core.orientation.matcher.LL2P;
import com.tencent.jasmine.camera.core.orientation.matcher.LL2RL;
import com.tencent.jasmine.camera.core.orientation.matcher.ModeMatcher;
import com.tencent.jasmine.camera.core.orientation.matcher.P2LL;
import com.tencent.jasmine.camera.core.orientation.matcher.P2RL;
import com.tencent.jasmine.camera.core.orientation.matcher.RL2LL;
import com.tencent.jasmine.camera.core.orientation.matcher.RL2P;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrientationListenerImpl extends OrientationEventListener {
    public static final int THRETHOLD_300 = 300;
    public static final int THRETHOLD_240 = 240;
    public static final int THRETHOLD_120 = 120;
    public static final int THRETHOLD_60 = 60;


    private static final Logger logger = LoggerFactory.getLogger(OrientationListenerImpl.class);

    private OrientationChangedListener orientationChangedListener;

    /**
     * Starts at 0, so the very first reading is judged as a move away from 0.
     */
    private int lastOrientation = 0;

    /**
     * Checked in this order, and the loop stops at the first match, so one reading sends at most
     * one callback even if several matchers would accept it.
     */
    private ArrayList<ModeMatcher> matchers = new ArrayList<ModeMatcher>() {{
        add(new LL2P());
        add(new LL2RL());
        add(new P2LL());
        add(new P2RL());
        add(new RL2LL());
        add(new RL2P());
    }};


    public OrientationListenerImpl(Context context) {
        super(context);
    }

    public void setOrientationChangedListener(OrientationChangedListener orientationChangedListener) {
        this.orientationChangedListener = orientationChangedListener;
    }

    /**
     * @param newOrientation 角度范围：0~360
     */
    @Override
    public void onOrientationChanged(int newOrientation) {
        // A device lying flat has no orientation; the last real angle stays the baseline.
        if (newOrientation == ORIENTATION_UNKNOWN) {
            return;
        }
        for (ModeMatcher matcher : matchers) {
            if (matcher.onMatch(lastOrientation, newOrientation)) {
                logger.debug("Orientaion changed: " + lastOrientation + "->" + newOrientation);
                // With no listener set, a match is only logged.
                if (orientationChangedListener != null) {
                    orientationChangedListener.onOrientationChanged();
                }
                break;
            }
        }
        // Updated on every known event, matched or not, so each crossing is judged against the
        // preceding real reading.
        lastOrientation = newOrientation;
    }
}
