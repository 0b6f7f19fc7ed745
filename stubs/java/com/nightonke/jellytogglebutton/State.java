/*
 * Stand-in for the JellyToggleButton library's state: see JellyToggleButton.
 */
package com.nightonke.jellytogglebutton;

public enum State {
    LEFT, RIGHT
}
