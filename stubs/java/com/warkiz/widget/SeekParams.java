/*
 * Stand-in for the IndicatorSeekBar library's change event: the bar that changed, and whether the
 * user moved it.
 */
package com.warkiz.widget;

public class SeekParams {
    public final IndicatorSeekBar seekBar;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, boolean fromUser) {
        this.seekBar = seekBar;
        this.fromUser = fromUser;
    }
}
