/*
 * Wraps Android's NfcV technology for one ISO 15693 tag at a time, through a single shared
 * instance. setTag must run first: it binds the NfcV handle, stores the tag UID as bytes and as
 * upper-case hex, and reports whether the UID ends with one of four known suffixes. connect,
 * close, getTag and isConnected pass straight to that handle. The block read and write methods
 * send commands addressed with the stored UID.
 */
package com.belvozo.cre.agedperfect.ISO15693;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import java.io.IOException;

import org.apache.commons.codec.binary.Hex;

public class NfcIso15693Tag implements TagTechnology{
	
	private NfcV nfcv;
	public final static String UID_NLM0010 = "B005E0";
	public final static String UID_NLM00102 = "B105E0";
	public final static String UID_NLM0011 = "B805E0";
	public final static String UID_NLM00112 = "B905E0";
	
	public enum Version {NLM0011, NLM0010, UNKNOWN};

	private byte[] uid;
	private String suid;
	
	//holder pattern:
	private static final class InstanceHolder{
		static final NfcIso15693Tag INSTANCE = new NfcIso15693Tag();
	}
	
	private NfcIso15693Tag(){

	}
	
	public static NfcIso15693Tag getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	public String getUID(){
		return suid;
	}
	
	/**
	 * Matches on the suffix of the hex UID stored by setTag. Two suffixes map to each version, and
	 * anything else is UNKNOWN.
	 */
	public Version getVersion(){
		if(suid.endsWith(UID_NLM0011)){
			return Version.NLM0011;
		}else if(suid.endsWith(UID_NLM0010)){
			return Version.NLM0010;
		}else if(suid.endsWith(UID_NLM00112)){
			return Version.NLM0011;
		}else if(suid.endsWith(UID_NLM00102)){
			return Version.NLM0010;
		}
		return Version.UNKNOWN;
	}
	
	@Override
	public void connect() throws IOException {
		nfcv.connect();
	}

	@Override
	public void close() throws IOException {
		nfcv.close();
	}

	// Android's hidden TagTechnology.reconnect, which the SDK classes that this builds on declare.
	public void reconnect() throws IOException {
		nfcv.reconnect();
	}

	public boolean setTag(Tag tag){
		nfcv = NfcV.get(tag);
		if(tag==null || nfcv == null){
			return false;
		}
		
		uid = tag.getId();
		// Upper-casing lets the suffix checks match the upper-case constants.
		suid = new String(Hex.encodeHex(uid)).toUpperCase();
		
		return (suid.endsWith(UID_NLM0010) || suid.endsWith(UID_NLM0011) || suid.endsWith(UID_NLM00112) || suid.endsWith(UID_NLM00102));
	}
	
	@Override
	public Tag getTag() {
		return nfcv.getTag();
	}

	@Override
	public boolean isConnected() {
		return nfcv.isConnected();
	}

	public byte[] readSingleBlock(int block) throws IOException{
		// Only the low 8 bits of block become the block-number byte, so block 256 is sent as 0.
		byte[] data = {(byte) block};
		//0x20: ISO 15693 Read Single Block
		byte[] result = (nfcv.transceive(new NfcIso15693Command((byte) 0x20, data).setAddressed(uid).toByteArray()));
		// The first response byte is the ISO 15693 flags byte, and 0 means success. The remaining
		// bytes are the block contents; an error flag or a flags-only reply gives null.
		if(result.length>1 && result[0]==0x00){
			byte[] real_value = new byte[result.length-1];
			System.arraycopy(result, 1, real_value, 0, real_value.length);
			return real_value;
		}
		return null;
	}
	
	public boolean writeSingleBlock(int block, byte[] data) throws IOException{
		// The payload is the block number followed by all of data; block 5 with four bytes gives
		// five bytes starting 0x05.
		byte[] payload = new byte[data.length+1];
		payload[0] = (byte) block;
		System.arraycopy(data, 0, payload, 1, data.length);
		//0x21: ISO 15693 Write Single Block
		byte[] result = (nfcv.transceive(new NfcIso15693Command((byte) 0x21, payload).setAddressed(uid).toByteArray()));
		return (result.length==1 && result[0]==0x00);
	}
	
}
