package com.belvozo.cre.agedperfect.ISO15693;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.nfc.StandInNlmTag;

@RunWith(RobolectricTestRunner.class)
public class NfcIso15693TagTest {
    private static final byte[] UID = {1, 2, 3, 4, 5, (byte) 0xB9, 0x05, (byte) 0xE0};

    @Test
    public void commandFramesCarryFlagsCommandUidAndData() {
        assertArrayEquals(new byte[] {0x02, 0x21, 7, 1, 2, 3, 4},
                new NfcIso15693Command((byte) 0x21, new byte[] {7, 1, 2, 3, 4}).toByteArray());
        assertArrayEquals(new byte[] {0x22, 0x20, 1, 2, 3, 4, 5, (byte) 0xB9, 0x05, (byte) 0xE0, 9},
                new NfcIso15693Command((byte) 0x20, new byte[] {9}).setAddressed(UID).toByteArray());
    }

    @Test
    public void recognisesTheFourSuffixes() {
        String[] suffixes = {"B005E0", "B105E0", "B805E0", "B905E0"};
        NfcIso15693Tag.Version[] versions = {NfcIso15693Tag.Version.NLM0010, NfcIso15693Tag.Version.NLM0010,
                NfcIso15693Tag.Version.NLM0011, NfcIso15693Tag.Version.NLM0011};
        for (int i = 0; i < 4; i++) {
            byte[] uid = UID.clone();
            uid[5] = (byte) Integer.parseInt(suffixes[i].substring(0, 2), 16);
            assertTrue(NfcIso15693Tag.getInstance().setTag(new StandInNlmTag(uid, new byte[0][]).getTag()));
            assertEquals(versions[i], NfcIso15693Tag.getInstance().getVersion());
        }
        byte[] foreign = UID.clone();
        foreign[6] = 0x06;
        assertFalse(NfcIso15693Tag.getInstance().setTag(new StandInNlmTag(foreign, new byte[0][]).getTag()));
        assertEquals(NfcIso15693Tag.Version.UNKNOWN, NfcIso15693Tag.getInstance().getVersion());
    }

    @Test
    public void readsAndWritesBlocksAndTellsErrors() throws Exception {
        StandInNlmTag standIn = new StandInNlmTag(UID, new byte[][] {{1, 2, 3, 4}, {5, 6, 7, 8}});
        NfcIso15693Tag tag = NfcIso15693Tag.getInstance();
        tag.setTag(standIn.getTag());
        tag.connect();
        assertArrayEquals(new byte[] {5, 6, 7, 8}, tag.readSingleBlock(1));
        assertTrue(tag.writeSingleBlock(0, new byte[] {9, 10, 11, 12}));
        assertArrayEquals(new byte[] {9, 10, 11, 12}, standIn.getBlock(0));
        assertNull(tag.readSingleBlock(2));
        assertFalse(tag.writeSingleBlock(2, new byte[] {9, 10, 11, 12}));
    }
}
