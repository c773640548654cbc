/*
 * Tints a StateListDrawable by state: setStateColor maps a state attribute to a color, and on each
 * state change the first mapped state present in the new set, in insertion order, applies its
 * color as a SRC_ATOP filter, while no match clears the filter.
 */
package com.misalia.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class SelectorDrawable extends StateListDrawable {
    LinkedHashMap<Integer, Integer> mStateColorMap = new LinkedHashMap<Integer, Integer>();

    public void setStateColor(int state, int color) {
        mStateColorMap.put(state, color);
    }

    private void updateColor(int[] state) {
        if (mStateColorMap != null) {
            for (Iterator<Integer> iter = mStateColorMap.keySet().iterator(); iter.hasNext();) {
                Integer keyState = iter.next();
                for (int i = 0; i < state.length; i++) {
                    // keyState unboxes to int here, so values are compared rather than Integer
                    // identity.
                    if (keyState == state[i]) {
                        // first matching state in insertion order wins
                        setColorFilter(mStateColorMap.get(keyState), PorterDuff.Mode.SRC_ATOP);
                        return;
                    }
                }
            }
        }

        setColorFilter(null);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean stateful = super.onStateChange(states);

        updateColor(states);

        return stateful;
    }
}
