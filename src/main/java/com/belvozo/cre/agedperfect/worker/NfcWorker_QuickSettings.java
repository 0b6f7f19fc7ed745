/*
 * Reads the tag's configuration blocks, overlays the values entered in the quick settings
 * fragment, writes the blocks back to the tag and reports the written Memory to the listener. The
 * read comes first so that each block written back starts from the tag's current contents.
 */
package com.belvozo.cre.agedperfect.worker;

import android.app.Activity;

import com.belvozo.cre.agedperfect.ISO15693.NfcIso15693Tag;
import com.belvozo.cre.agedperfect.NLM001X.Block;
import com.belvozo.cre.agedperfect.NLM001X.Memory;
import com.belvozo.cre.agedperfect.gui.FragmentQuickSettings;

public class NfcWorker_QuickSettings extends IWorker {
    private NfcListener listener;
    private FragmentQuickSettings fragment;

    public NfcWorker_QuickSettings(Activity activity, FragmentQuickSettings fragment) {
        this.listener = (NfcListener) activity;
        this.nfcCallback = listener;
        this.fragment = fragment;
    }

    @Override
    public void setup() throws Exception {
        NfcIso15693Tag.getInstance().connect();

        // skip block 15
        Memory memory = new Memory();
        for (int i = 0; i < 18; i++)
            if (i != 15)
                memory.setRegister(new Block(i, NfcIso15693Tag.getInstance().readSingleBlock(i)));

        // The fragment's frequency is scaled by 1000 before conversion, so for example 2 becomes
        // 2000.
        int f_gd = fragment.getFrequency() * 1000;
        int f_pwm = Memory.frequencyToFreqReg(f_gd);
        // The duty cycle register is computed from the already converted PWM register value, so
        // the frequency must be converted first.
        int dutyCycleReg = Memory.dutyCycleToDutyCycleReg(fragment.getDutyCycle(), f_pwm);
        memory.writeDutyCycleIMax(dutyCycleReg);
        memory.writePwmFrequency(f_pwm);
        Memory.Monotony monotony = fragment.getRisingMonotony();
        memory.writeMonotony(monotony);
        memory.writeOperatingTime(fragment.getOperatingHours());
        memory.writeOnOffCount(fragment.getOnOffCount());

        final int[] percent_dc = fragment.getDutyCycleTable();
        final int[] t_clo = fragment.getDutyCycleTimeTable();
        // Both fragment tables need at least 8 entries, or indexing throws
        // ArrayIndexOutOfBoundsException. Each percentage is converted with the same monotony
        // written above.
        for (int i = 0; i < 8; i++) {
            memory.writeCloDutyCycle(i, Memory.percentToCloDutyCycleReg(percent_dc[i], monotony));
            memory.writeCloTime(i, Memory.cloTimeToCloTimeReg(t_clo[i]));
        }

        // do not overwrite block 15
        for (int i = 0; i < 18; i++) {
            // Blocks are written one at a time, so a failed write leaves the earlier blocks
            // already written and skips onWriteMemory.
            if (i != 15) {
                byte[] data = memory.getRegister(i).getData();
                NfcIso15693Tag.getInstance().writeSingleBlock(i, data);
            }
        }

        listener.onWriteMemory(memory);
    }

    @Override
    public void termination() throws Exception {
        // do nothing...
    }
}
