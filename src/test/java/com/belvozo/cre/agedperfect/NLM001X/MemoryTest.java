package com.belvozo.cre.agedperfect.NLM001X;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MemoryTest {

    /** 18 blocks, each filled with a pattern that a missing mask would leak into. */
    private static Memory filledMemory() {
        Memory memory = new Memory();
        for (int b = 0; b < 18; b++)
            memory.setRegister(new Block(b, 0xA55AA55A));
        return memory;
    }

    @Test
    public void fieldsRoundTripAndLeaveTheFieldsThatShareTheirBlockAlone() throws Exception {
        Memory memory = filledMemory();
        memory.writeDutyCycleIMax(0x1234);
        memory.writePwmFrequency(0x7ABC);
        memory.writeMonotony(Memory.Monotony.FALLING);
        memory.writeOnOffCount(0xBEEF);
        memory.writeOperatingTime(102.5);
        for (int i = 0; i < 8; i++) {
            memory.writeCloDutyCycle(i, 7 + 8 * i);
            memory.writeCloTime(i, 15 - i);
        }

        assertEquals(0x1234, memory.readDutyCycleIMax());
        assertEquals(0x7ABC, memory.readPwmFrequency());
        assertEquals(Memory.Monotony.FALLING, memory.readMonotony());
        assertEquals(0xBEEF, memory.readOnOffCount());
        assertEquals(102.5, memory.readOperatingTime(), 0);
        for (int i = 0; i < 8; i++) {
            assertEquals(7 + 8 * i, memory.readCloDutyCycle(i));
            assertEquals(15 - i, memory.readCloTime(i));
        }

        memory.writeMonotony(Memory.Monotony.RISING);
        memory.writePwmFrequency(0x0123);
        assertEquals(Memory.Monotony.RISING, memory.readMonotony());
        assertEquals(0x0123, memory.readPwmFrequency());
        memory.writeMonotony(Memory.Monotony.FALLING);
        assertEquals(0x0123, memory.readPwmFrequency());
    }

    @Test
    public void operatingTimeMendsOneFlippedBitInEachNibble() throws Exception {
        for (int value = 0; value < 16; value++)
            for (int bit = 0; bit < 8; bit++)
                assertEquals(value, Memory.ecc_corr(Memory.ecc_gen(value) ^ (1 << bit)));

        Memory memory = filledMemory();
        memory.writeOperatingTime(5000.75);
        memory.getRegister(Memory.ADDR_OPERATING_TIME).getData()[1] ^= 0x20;
        memory.getRegister(Memory.ADDR_ON_OFF_COUNT).getData()[0] ^= 0x10;
        assertEquals(5000.75, memory.readOperatingTime(), 0);
    }

    @Test
    public void absentBlocksThrowOrReadAsZero() throws Exception {
        Memory memory = new Memory();
        try {
            memory.readDutyCycleIMax();
            fail();
        } catch (Exception e) {
            assertSame(Memory.EXCEPTION_NO_DAT, e);
        }
        try {
            memory.writeOperatingTime(1);
            fail();
        } catch (Exception e) {
            assertSame(Memory.EXCEPTION_NO_DAT, e);
        }
        memory.writeCloDutyCycle(5, 9);
        memory.writeCloTime(2, 9);
        assertEquals(0, memory.readCloDutyCycle(5));
        assertEquals(0, memory.readCloTime(2));
        try {
            filledMemory().readCloTime(8);
            fail();
        } catch (Exception e) {
            assertSame(Memory.EXCEPTION_NO_DAT, e);
        }
    }

    @Test
    public void conversionsMatchTheirInverses() throws Exception {
        assertEquals(1000, Memory.frequencyToFreqReg(27120));
        assertEquals(27120, Memory.freqRegToFrequency(1000));
        assertEquals(300, Memory.dutyCycleToDutyCycleReg(30, 1000));
        assertEquals(30, Memory.dutyCycleRegToDutyCycle(300, 1000));
        assertEquals(24576, Memory.tableTimeRegToTime(3));
        assertEquals(15, Memory.cloTimeToCloTimeReg(20));
        assertEquals(0, Memory.cloTimeToCloTimeReg(-3));

        // The CLO duty cycle is stored in 6 bits; each percent of a ramp's range comes back.
        Memory memory = filledMemory();
        for (Memory.Monotony monotony : Memory.Monotony.values()) {
            int low = (monotony == Memory.Monotony.RISING ? 50 : 0);
            for (int percent = low; percent <= low + 50; percent++) {
                memory.writeCloDutyCycle(6, Memory.percentToCloDutyCycleReg(percent, monotony));
                assertEquals(percent, Memory.cloDutyCycleRegToPercent(memory.readCloDutyCycle(6), monotony), 1);
            }
        }
    }

    @Test
    public void blockPacksIntsLittleEndian() {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, new Block(1, 0x12345678).getData());
        assertEquals(0x87654321, new Block(1, new byte[] {0x21, 0x43, 0x65, (byte) 0x87}).getIntData());
    }
}
