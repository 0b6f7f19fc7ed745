/*
 * Runs an NFC job as a Runnable in two phases, setup then termination, each wrapped in its own try
 * block so that termination still runs after setup fails. Any exception from either phase is
 * printed and reported to the listener as a tag disconnect.
 */
package com.belvozo.cre.agedperfect.worker;

import com.belvozo.cre.agedperfect.NLM001X.Memory;

public abstract class IWorker implements Runnable {
    /**
     * Subclasses must assign this before run is called, because both catch blocks call it.
     */
    protected NfcListener nfcCallback;

    @Override
    public void run() {
        try {
            setup();
        } catch (Exception e) {
            nfcCallback.onTagDisconnected();
            e.printStackTrace();
        }
        try {
            termination();
        } catch (Exception e) {
            nfcCallback.onTagDisconnected();
            e.printStackTrace();
        }
    }

    public abstract void setup() throws Exception;
    public abstract void termination() throws Exception;

    public interface NfcListener {
        void onTagDisconnected();
        void onReadMemory(Memory memory);
        void onWriteMemory(Memory memory);
    }
}
