/*
 * Shows a tag memory of 18 four-byte blocks as a grid of 72 text fields, each holding one byte as
 * two hex digits. When the view is built, each field is bound to a fixed array slot, highest block
 * and byte first. The grid is then filled from the memory held by MainActivity, or every field is
 * set to a dash if there is none. setMemoryContent walks the memory's block keys and turns each
 * block and byte pair into an array slot.
 */
package com.belvozo.cre.agedperfect.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvozo.cre.agedperfect.NLM001X.Block;
import com.belvozo.cre.agedperfect.NLM001X.Memory;
import com.belvozo.cre.agedperfect.R;

import java.util.Enumeration;

public class FragmentMemoryLayout extends IFragment {
	public static final String TITLE = "Memory Layout";
	/**
	 * Prints two uppercase hex digits; a negative byte prints as its unsigned value, so -1 shows
	 * as "FF".
	 */
	public static final String FORMAT_HEX = "%02X";
	public static final String NO_DATA = "-";

	/**
	 * Holds 18 blocks of 4 bytes, so 72 fields. Slot 0 is block 0x11 byte 3 and slot 71 is block
	 * 0x00 byte 0; writeMemoryTextField relies on this order.
	 */
	private EditText[] edittextMemory = new EditText[18 * 4];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu, so the menu would not be
		// cleared for this screen.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_memory_layout,
				container, false);

		// Slots are filled from block 0x11 down to 0x00 and from byte 3 down to 0 within each
		// block. A change here must keep the index formula in writeMemoryTextField true.
		edittextMemory[0] = (EditText) view.findViewById(R.id.H0X11_3);
		edittextMemory[1] = (EditText) view.findViewById(R.id.H0X11_2);
		edittextMemory[2] = (EditText) view.findViewById(R.id.H0X11_1);
		edittextMemory[3] = (EditText) view.findViewById(R.id.H0X11_0);
		edittextMemory[4] = (EditText) view.findViewById(R.id.H0X10_3);
		edittextMemory[5] = (EditText) view.findViewById(R.id.H0X10_2);
		edittextMemory[6] = (EditText) view.findViewById(R.id.H0X10_1);
		edittextMemory[7] = (EditText) view.findViewById(R.id.H0X10_0);
		edittextMemory[8] = (EditText) view.findViewById(R.id.H0X0F_3);
		edittextMemory[9] = (EditText) view.findViewById(R.id.H0X0F_2);
		edittextMemory[10] = (EditText) view.findViewById(R.id.H0X0F_1);
		edittextMemory[11] = (EditText) view.findViewById(R.id.H0X0F_0);
		edittextMemory[12] = (EditText) view.findViewById(R.id.H0X0E_3);
		edittextMemory[13] = (EditText) view.findViewById(R.id.H0X0E_2);
		edittextMemory[14] = (EditText) view.findViewById(R.id.H0X0E_1);
		edittextMemory[15] = (EditText) view.findViewById(R.id.H0X0E_0);
		edittextMemory[16] = (EditText) view.findViewById(R.id.H0X0D_3);
		edittextMemory[17] = (EditText) view.findViewById(R.id.H0X0D_2);
		edittextMemory[18] = (EditText) view.findViewById(R.id.H0X0D_1);
		edittextMemory[19] = (EditText) view.findViewById(R.id.H0X0D_0);
		edittextMemory[20] = (EditText) view.findViewById(R.id.H0X0C_3);
		edittextMemory[21] = (EditText) view.findViewById(R.id.H0X0C_2);
		edittextMemory[22] = (EditText) view.findViewById(R.id.H0X0C_1);
		edittextMemory[23] = (EditText) view.findViewById(R.id.H0X0C_0);
		edittextMemory[24] = (EditText) view.findViewById(R.id.H0X0B_3);
		edittextMemory[25] = (EditText) view.findViewById(R.id.H0X0B_2);
		edittextMemory[26] = (EditText) view.findViewById(R.id.H0X0B_1);
		edittextMemory[27] = (EditText) view.findViewById(R.id.H0X0B_0);
		edittextMemory[28] = (EditText) view.findViewById(R.id.H0X0A_3);
		edittextMemory[29] = (EditText) view.findViewById(R.id.H0X0A_2);
		edittextMemory[30] = (EditText) view.findViewById(R.id.H0X0A_1);
		edittextMemory[31] = (EditText) view.findViewById(R.id.H0X0A_0);
		edittextMemory[32] = (EditText) view.findViewById(R.id.H0X09_3);
		edittextMemory[33] = (EditText) view.findViewById(R.id.H0X09_2);
		edittextMemory[34] = (EditText) view.findViewById(R.id.H0X09_1);
		edittextMemory[35] = (EditText) view.findViewById(R.id.H0X09_0);
		edittextMemory[36] = (EditText) view.findViewById(R.id.H0X08_3);
		edittextMemory[37] = (EditText) view.findViewById(R.id.H0X08_2);
		edittextMemory[38] = (EditText) view.findViewById(R.id.H0X08_1);
		edittextMemory[39] = (EditText) view.findViewById(R.id.H0X08_0);
		edittextMemory[40] = (EditText) view.findViewById(R.id.H0X07_3);
		edittextMemory[41] = (EditText) view.findViewById(R.id.H0X07_2);
		edittextMemory[42] = (EditText) view.findViewById(R.id.H0X07_1);
		edittextMemory[43] = (EditText) view.findViewById(R.id.H0X07_0);
		edittextMemory[44] = (EditText) view.findViewById(R.id.H0X06_3);
		edittextMemory[45] = (EditText) view.findViewById(R.id.H0X06_2);
		edittextMemory[46] = (EditText) view.findViewById(R.id.H0X06_1);
		edittextMemory[47] = (EditText) view.findViewById(R.id.H0X06_0);
		edittextMemory[48] = (EditText) view.findViewById(R.id.H0X05_3);
		edittextMemory[49] = (EditText) view.findViewById(R.id.H0X05_2);
		edittextMemory[50] = (EditText) view.findViewById(R.id.H0X05_1);
		edittextMemory[51] = (EditText) view.findViewById(R.id.H0X05_0);
		edittextMemory[52] = (EditText) view.findViewById(R.id.H0X04_3);
		edittextMemory[53] = (EditText) view.findViewById(R.id.H0X04_2);
		edittextMemory[54] = (EditText) view.findViewById(R.id.H0X04_1);
		edittextMemory[55] = (EditText) view.findViewById(R.id.H0X04_0);
		edittextMemory[56] = (EditText) view.findViewById(R.id.H0X03_3);
		edittextMemory[57] = (EditText) view.findViewById(R.id.H0X03_2);
		edittextMemory[58] = (EditText) view.findViewById(R.id.H0X03_1);
		edittextMemory[59] = (EditText) view.findViewById(R.id.H0X03_0);
		edittextMemory[60] = (EditText) view.findViewById(R.id.H0X02_3);
		edittextMemory[61] = (EditText) view.findViewById(R.id.H0X02_2);
		edittextMemory[62] = (EditText) view.findViewById(R.id.H0X02_1);
		edittextMemory[63] = (EditText) view.findViewById(R.id.H0X02_0);
		edittextMemory[64] = (EditText) view.findViewById(R.id.H0X01_3);
		edittextMemory[65] = (EditText) view.findViewById(R.id.H0X01_2);
		edittextMemory[66] = (EditText) view.findViewById(R.id.H0X01_1);
		edittextMemory[67] = (EditText) view.findViewById(R.id.H0X01_0);
		edittextMemory[68] = (EditText) view.findViewById(R.id.H0X00_3);
		edittextMemory[69] = (EditText) view.findViewById(R.id.H0X00_2);
		edittextMemory[70] = (EditText) view.findViewById(R.id.H0X00_1);
		edittextMemory[71] = (EditText) view.findViewById(R.id.H0X00_0);

		// getMem() is read once for the test and again for the fill. If no memory has been read
		// yet, every field shows NO_DATA.
		if (MainActivity.getMem() != null) {
			setMemoryContent(MainActivity.getMem());
		}
		else {
			setDefaultMemoryContent();
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		// Removes any items already added to the shared menu, so this screen shows no options.
		menu.clear();
	}

	/**
	 * Needs onCreateView to have filled every slot first; an empty slot would throw a
	 * NullPointerException when its text is set.
	 */
	public void setDefaultMemoryContent() {
		for (EditText edittext : edittextMemory) {
			edittext.setText(NO_DATA);
		}
	}

	@Override
	public void setMemoryContent(Memory mem) {
		Block reg;
		int key;
		Enumeration<Integer> keys = mem.getKeys();

		// Only blocks present in the memory are written. Fields for missing blocks keep whatever
		// text they had, for example the dashes from setDefaultMemoryContent.
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			reg = mem.getRegister(key);

			// Block keys must lie in 0..17, or the computed slot falls outside the 72-field array.
			// Bytes 0 to 3 of each block are written individually.
			writeMemoryTextField(key, 0, reg.getByte(0));
			writeMemoryTextField(key, 1, reg.getByte(1));
			writeMemoryTextField(key, 2, reg.getByte(2));
			writeMemoryTextField(key, 3, reg.getByte(3));
		}
	}

	/**
	 * Text fields are ordered from the highest block and byte down to block 0, byte 0.
	 */
	private void writeMemoryTextField(int blockAddress, int byteNumber, byte value) {
		// The slot is 71 - block * 4 - byte. For block 0x11 (17), byte 3 this gives 71 - 68 - 3 =
		// 0. For block 0, byte 0 it gives 71, and for block 2, byte 1 it gives 62, which matches
		// the order set up in onCreateView.
		edittextMemory[71 - blockAddress * 4 - byteNumber].setText(String.format(FORMAT_HEX, value));
	}

}
