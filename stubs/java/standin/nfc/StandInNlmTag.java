/*
 * Stand-in for an NLM0010/NLM0011 ISO 15693 tag, the device this app talks to, which these
 * machines lack. getTag() gives a real android.nfc.Tag with the NfcV technology whose tag service
 * is this object: it holds a UID and a number of 4-byte blocks, and answers the request frames of
 * NfcIso15693Command. Read Single Block (0x20) gives 0x00 and the block's 4 bytes; Write Single
 * Block (0x21) stores 4 bytes and gives 0x00; a block it doesn't hold, or another command, gives
 * the error flag 0x01 and an error code. An addressed frame whose UID isn't its own gets no
 * answer: the tag is lost.
 */
package standin.nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class StandInNlmTag extends INfcTag.Default {
    private static final int FLAG_ADDRESSED = 0x20;
    private static final byte READ_SINGLE_BLOCK = 0x20;
    private static final byte WRITE_SINGLE_BLOCK = 0x21;
    private static final byte ERROR = 0x01;
    private static final byte ERROR_NOT_SUPPORTED = 0x01;
    private static final byte ERROR_BLOCK_NOT_AVAILABLE = 0x10;

    private final byte[] uid;
    private final byte[][] blocks;
    private final Tag tag;

    /** uid as Tag.getId() gives it; each block holds 4 bytes, byte 0 first. */
    public StandInNlmTag(byte[] uid, byte[][] blocks) {
        this.uid = uid;
        this.blocks = blocks;
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        tag = new Tag(uid, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 1, 0L, this);
        // Robolectric's NfcV.connect() only sets a flag, so the tag is connected here.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getBlock(int address) {
        return blocks[address];
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        int start = 2;
        if ((frame[0] & FLAG_ADDRESSED) != 0) {
            if (!Arrays.equals(Arrays.copyOfRange(frame, 2, 2 + uid.length), uid))
                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            start += uid.length;
        }
        if (frame[1] != READ_SINGLE_BLOCK && frame[1] != WRITE_SINGLE_BLOCK)
            return answer(ERROR, ERROR_NOT_SUPPORTED);
        int block = frame[start] & 0xFF;
        if (block >= blocks.length)
            return answer(ERROR, ERROR_BLOCK_NOT_AVAILABLE);
        if (frame[1] == WRITE_SINGLE_BLOCK) {
            blocks[block] = Arrays.copyOfRange(frame, start + 1, start + 5);
            return answer((byte) 0);
        }
        return answer((byte) 0, blocks[block][0], blocks[block][1], blocks[block][2], blocks[block][3]);
    }

    private static TransceiveResult answer(byte... bytes) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, bytes);
    }
}
