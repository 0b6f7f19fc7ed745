/*
 * Base of the two screens that MainActivity switches between. Each shows a tag memory through
 * setMemoryContent, which the activity calls on the screen in front after every read.
 */
package com.belvozo.cre.agedperfect.gui;

import android.support.v4.app.Fragment;

import com.belvozo.cre.agedperfect.NLM001X.Memory;

public abstract class IFragment extends Fragment
{
	public abstract void setMemoryContent(Memory mem);
}
