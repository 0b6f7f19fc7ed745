/*
 * Holds one 4-byte tag memory block with its address, converting between the bytes and a
 * little-endian int.
 */
package com.belvozo.cre.agedperfect.NLM001X;

public class Block {
	private int address;
	private byte[] data = new byte[4];
	
	public Block(int address, int dataInit){
		this.address = address;
		//little endian format
		data[0] = (byte) (dataInit & 0xFF);
		data[1] = (byte) ((dataInit>>8) & 0xFF);
		data[2] = (byte) ((dataInit>>16) & 0xFF);
		data[3] = (byte) ((dataInit>>24) & 0xFF);
	}
	
	/**
	 * data needs at least four bytes; only the first four are copied.
	 */
	public Block(int address, byte[] data){
		this.address = address;
		this.data[0] = data[0];
		this.data[1] = data[1];
		this.data[2] = data[2];
		this.data[3] = data[3];
	}
	
	public int getAddress(){
		return address;
	}
	
	/**
	 * Returns the internal array, so changes made through it alter this block.
	 */
	public byte[] getData(){
		return data;
	}
	
	public byte getByte(int index){
		return data[index];
	}
	
	public byte setByte(byte data, int index){
		this.data[index]=data;
		return data;
	}
	
	public int getIntData(){
		// The masks undo sign extension of each byte, so bytes {0x78,0x56,0x34,0x12} give
		// 0x12345678.
		int i3 = (data[3] << 24) & 0xFF000000;
		int i2 = (data[2] << 16) & 0x00FF0000;
		int i1 = (data[1] << 8) & 0x0000FF00;
		int i0 = data[0] & 0x000000FF;
		return (i3|i2|i1|i0);
	}
	
}
