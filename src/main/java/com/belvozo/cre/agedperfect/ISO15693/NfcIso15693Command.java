/*
 * Builds an ISO 15693 request frame: the flags byte, the command byte, in addressed mode the
 * 8-byte UID in the order Tag.getId() gives it (least significant byte first, as sent on the air),
 * then the command's data. Every frame asks for the high data rate.
 */
package com.belvozo.cre.agedperfect.ISO15693;

public class NfcIso15693Command {

	public final static byte FLAG_HIGH_DATA_RATE = 0x02;
	public final static byte FLAG_ADDRESSED = 0x20;

	private byte command;
	private byte[] data;
	private byte[] uid;

	public NfcIso15693Command(byte command, byte[] data){
		this.command = command;
		this.data = data;
	}

	public NfcIso15693Command setAddressed(byte[] uid){
		this.uid = uid;
		return this;
	}

	public byte[] toByteArray(){
		int uidLength = (uid == null ? 0 : uid.length);
		byte[] frame = new byte[2 + uidLength + data.length];
		frame[0] = (byte) (uid == null ? FLAG_HIGH_DATA_RATE : FLAG_HIGH_DATA_RATE | FLAG_ADDRESSED);
		frame[1] = command;
		if(uid != null){
			System.arraycopy(uid, 0, frame, 2, uidLength);
		}
		System.arraycopy(data, 0, frame, 2 + uidLength, data.length);
		return frame;
	}
}
