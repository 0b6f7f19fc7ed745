/*
 * Reads the tag's configuration registers into a Memory snapshot and hands it to the activity's
 * listener through onReadMemory. Termination does nothing.
 */
package com.belvozo.cre.agedperfect.worker;

import android.app.Activity;

import com.belvozo.cre.agedperfect.ISO15693.NfcIso15693Tag;
import com.belvozo.cre.agedperfect.NLM001X.Block;
import com.belvozo.cre.agedperfect.NLM001X.Memory;

public class NfcWorker_MemoryLayout extends IWorker {
    private NfcListener listener;

    public NfcWorker_MemoryLayout(Activity activity) {
        // The activity must implement NfcListener, otherwise this cast throws ClassCastException;
        // the same object also becomes the base class's failure callback.
        this.listener = (NfcListener) activity;
        this.nfcCallback = listener;
    }

    public void setup() throws Exception {
        NfcIso15693Tag.getInstance().connect();

        Memory memory = new Memory();

        // Reads blocks 0 through 17 except block 15, so register 15 is never filled by this loop.
        for (int i = 0; i < 18; i++)
            if (i != 15)
                memory.setRegister(new Block(i, NfcIso15693Tag.getInstance().readSingleBlock(i)));

        // NLM0010: fill the first two bytes of block 0 and blocks 1 and 2 with 0xFF
        if (NfcIso15693Tag.getInstance().getVersion().equals(NfcIso15693Tag.Version.NLM0010)) {
            memory.getRegister(0).setByte((byte) 0xFF, 0);
            memory.getRegister(0).setByte((byte) 0xFF, 1);
            memory.setRegister(new Block(1, 0xFFFFFFFF));
            memory.setRegister(new Block(2, 0xFFFFFFFF));
        }

        // Only reached if the connect and every read succeed; any failure goes to
        // onTagDisconnected instead.
        listener.onReadMemory(memory);
    }

    @Override
    public void termination() throws Exception {
        // do nothing...
    }
}
