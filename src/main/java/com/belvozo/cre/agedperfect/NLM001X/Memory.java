/*
 * Keeps a local image of tag memory blocks keyed by address, and packs and unpacks the settings
 * stored in them. Callers fill it with setRegister, then read or change fields. Writes change the
 * stored Block objects in place, so getRegister or getKeys afterward yield the updated bytes.
 * Block 0 is shared by the I-max duty cycle and the high bits of the CLO duty cycles, and block 9
 * by the on/off count and part of the operating time. Static helpers convert between register
 * values and user units, and apply the single-bit-correcting code used for operating time.
 */
package com.belvozo.cre.agedperfect.NLM001X;

import java.util.Enumeration;
import java.util.Hashtable;

public class Memory {

	private Hashtable<Integer, Block> memory = new Hashtable<Integer, Block>();
	
	public enum Monotony{RISING,FALLING}
	
	
	public Block getRegister(int address){
		return memory.get(address);
	}
	
	public void setRegister(Block block){
		memory.put(block.getAddress(), block);
	}
	
	public Enumeration<Integer> getKeys(){
		return memory.keys();
	}

	public final static Integer ADDR_DUTY_CYCLE_IMAX = 0x00;
	public final static Integer ADDR_DUTY_CYCLE_CLO = ADDR_DUTY_CYCLE_IMAX;
	public final static Integer ADDR_DUTY_CYCLE_5TO8 = 0x01;
	public final static Integer ADDR_DUTY_CYCLE_1TO4 = 0x02;
	
	public final static Integer ADDR_ACCESS_CODE2 = 0x03;
	public final static Integer ADDR_ON_OFF_COUNT = 0x09;
	public final static Integer ADDR_OPERATING_TIME = 0x0A;
	public final static Integer ADDR_PWM_PERIOD_IMAX = 0x0B;
	public final static Integer ADDR_PWM_PERIOD = ADDR_PWM_PERIOD_IMAX;
	public final static Integer ADDR_ACCESS_CODE1 = 0x0C;
	
	/**
	 * This one shared instance is thrown whenever a required block is absent.
	 */
	public final static Exception EXCEPTION_NO_DAT = new Exception("No data available");
	
	
	public int readDutyCycleIMax() throws Exception{
		if(!memory.containsKey(ADDR_DUTY_CYCLE_IMAX)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_DUTY_CYCLE_IMAX);
		// This is a 16-bit value with byte 3 high and byte 2 low, so bytes 0x01 and 0x2C give 300.
		return ( ((block.getByte(3)<<8)&0xFF00) | (block.getByte(2)&0xFF) );
	}

	public void writeDutyCycleIMax(int dutyCycle) throws Exception{
		if(!memory.containsKey(ADDR_DUTY_CYCLE_IMAX)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_DUTY_CYCLE_IMAX);
		// Only bytes 2 and 3 change, so bytes 0 and 1 of this block keep the CLO high bits.
		block.setByte((byte)((dutyCycle>>>8) & 0xFF),3);
		block.setByte((byte)( dutyCycle      & 0xFF),2);
		memory.put(ADDR_DUTY_CYCLE_IMAX, block);
	}

	public void writeMonotony(Monotony monotony) throws Exception{
		if(!memory.containsKey(ADDR_PWM_PERIOD)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_PWM_PERIOD);
		// Bit 7 of byte 3 of the PWM period block is the monotony flag: it is clear for RISING and
		// set for FALLING.
		if(monotony.equals(Monotony.RISING)){
			block.setByte((byte)(block.getByte(3)&0x7F),3);
		}else{
			block.setByte((byte)(block.getByte(3)|0x80),3);
		}
	}
	
	public Monotony readMonotony() throws Exception{
		if(!memory.containsKey(ADDR_PWM_PERIOD)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_PWM_PERIOD);
		if((block.getByte(3)&0x80)==0){
			return Monotony.RISING;
		}else{
			return Monotony.FALLING;
		}
	}
	
	public void writePwmFrequency(int frequency) throws Exception{
		if(!memory.containsKey(ADDR_PWM_PERIOD)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_PWM_PERIOD);
		// Keeps the monotony bit and stores 15 bits. For example, 0x1234 puts 0x12 under the flag
		// in byte 3 and 0x34 in byte 2; bit 15 of frequency is dropped.
		block.setByte((byte)((block.getByte(3)&0x80)|((frequency>>>8)&0x7F)),3);
		block.setByte((byte)( frequency      & 0xFF),2);
		memory.put(ADDR_PWM_PERIOD, block);
	}

	public int readPwmFrequency() throws Exception{
		if(!memory.containsKey(ADDR_PWM_PERIOD)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_PWM_PERIOD);
		return ( ((block.getByte(3)<<8)&0x7F00) | (block.getByte(2)&0xFF) );
	}
	
	/**
	 * Stores a 6-bit value for channel 0 to 7 in two places. The low nibble goes in the upper
	 * nibble of byte number of block 2 (channels 0-3) or block 1 (channels 4-7). Bits 5..4 go in
	 * the 2-bit field at bit number*2 of byte 0 or byte 1 of block 0. Missing blocks make it
	 * return silently, and a number of 8 or more throws.
	 */
	public void writeCloDutyCycle(int number, int dutyCycle) throws Exception{
		if(number<4){
			if(!memory.containsKey(ADDR_DUTY_CYCLE_1TO4) || !memory.containsKey(ADDR_DUTY_CYCLE_CLO)){
				return;
			}
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_1TO4);
			Block blockPAD = memory.get(ADDR_DUTY_CYCLE_CLO);

			blockDAT.setByte((byte)( (( dutyCycle & 0xF) << 4 ) | ( blockDAT.getByte( number )&0xF)),number);
			if( (number*2-4) > (-1) ){
				// Clears the channel's 2-bit field, then shifts bits 5..4 into it. For number 3
				// and 0x2A, 0x20<<2 sets bits 7..6.
				blockPAD.setByte((byte)( ( ~(3<<(number*2)) & blockPAD.getByte(0) ) | (( dutyCycle & 0x30) << (number*2-4)) ),0);			
			}else{
				// For number 0 or 1 the shift count is negative, so bits move right instead.
				// Number 1 with 0x2A puts 0x20>>>2 = 0x08 in bits 3..2.
				blockPAD.setByte((byte)( ( ~(3<<(number*2)) & blockPAD.getByte(0) ) | (( dutyCycle & 0x30) >>> -(number*2-4)) ),0);							
			}
			return;
		}else if(number<8){
			// Rebasing to 0..3 lets the same byte and bit positions serve the second bank.
			number -= 4;
			if(!memory.containsKey(ADDR_DUTY_CYCLE_5TO8) || !memory.containsKey(ADDR_DUTY_CYCLE_CLO)){
				return;
			}
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_5TO8);
			Block blockPAD = memory.get(ADDR_DUTY_CYCLE_CLO);
			
			blockDAT.setByte((byte)( (( dutyCycle & 0xF) << 4 ) | ( blockDAT.getByte( number )&0xF)),number);
			if( (number*2-4) > (-1) ){
				blockPAD.setByte((byte)( ( ~(3<<(number*2)) & blockPAD.getByte(1) ) | (( dutyCycle & 0x30) << (number*2-4)) ),1);
			}else{
				blockPAD.setByte((byte)( ( ~(3<<(number*2)) & blockPAD.getByte(1) ) | (( dutyCycle & 0x30) >>> -(number*2-4)) ),1);
			}
			return;
		}
		throw EXCEPTION_NO_DAT;
	}

	public int readCloDutyCycle(int number) throws Exception{
		if(number<4){
			if(!memory.containsKey(ADDR_DUTY_CYCLE_1TO4) || !memory.containsKey(ADDR_DUTY_CYCLE_CLO)){
				// Absent blocks read as 0 rather than throwing.
				return 0;
			}
			int dutyCycle;
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_1TO4);
			Block blockPAD = memory.get(ADDR_DUTY_CYCLE_CLO);
			
			// Moves the channel's 2-bit field up to bits 5..4. For number 1 with bits 3..2 of byte
			// 0 set to 10, 0x08<<2 gives 0x20; an upper nibble of 0xA in byte 1 then makes the
			// result 0x2A.
			if( (4-number*2) > (-1) ){
				dutyCycle = ( (( blockPAD.getByte(0) & ( 3<<(number*2) ) )<<(4-number*2)) & 0x30);
			}else{
				dutyCycle = ( (( blockPAD.getByte(0) & ( 3<<(number*2) ) )>>>-(4-number*2)) & 0x30);				
			}
			// The >>4 sign-extends the byte, which is why the 0xF mask is needed.
			return (dutyCycle | ( (blockDAT.getByte( number ) >> 4) &0xF ));
		}else if(number<8){
			number -= 4;
			if(!memory.containsKey(ADDR_DUTY_CYCLE_5TO8) || !memory.containsKey(ADDR_DUTY_CYCLE_CLO)){
				return 0;
			}
			int dutyCycle;
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_5TO8);
			Block blockPAD = memory.get(ADDR_DUTY_CYCLE_CLO);
			
			if( (4-number*2) > (-1) ){
				dutyCycle = ( (( blockPAD.getByte(1) & ( 3<<(number*2) ) )<<(4-number*2)) & 0x30);
			}else{
				dutyCycle = ( (( blockPAD.getByte(1) & ( 3<<(number*2) ) )>>>-(4-number*2)) & 0x30);				
			}
			return (dutyCycle | ( (blockDAT.getByte( number ) >> 4) &0xF ));
		}
		throw EXCEPTION_NO_DAT;
	}
	
	public void writeCloTime(int number, int time) throws Exception{
		if(number<4){
			if(!memory.containsKey(ADDR_DUTY_CYCLE_1TO4)){
				return;
			}
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_1TO4);
			// The CLO time is the low nibble of the same byte whose upper nibble holds the duty
			// cycle's low bits, so that upper nibble is kept. time is cut to 4 bits.
			blockDAT.setByte((byte)( ( blockDAT.getByte(number) & 0xF0 ) | (time & 0xF) ),number);
		}else if(number<8){
			number -= 4;
			if(!memory.containsKey(ADDR_DUTY_CYCLE_5TO8)){
				return;
			}
			Block blockDAT = memory.get(ADDR_DUTY_CYCLE_5TO8);
			blockDAT.setByte((byte)( ( blockDAT.getByte(number) & 0xF0 ) | (time & 0xF) ),number);
		}else{
			throw EXCEPTION_NO_DAT;			
		}
	}

	public int readCloTime(int number) throws Exception{
		if(number<4){
			if(!memory.containsKey(ADDR_DUTY_CYCLE_1TO4)){
				return 0;
			}
			return memory.get(ADDR_DUTY_CYCLE_1TO4).getByte(number) & 0xF;
		}else if(number<8){
			number -= 4;
			if(!memory.containsKey(ADDR_DUTY_CYCLE_5TO8)){
				return 0;
			}
			return memory.get(ADDR_DUTY_CYCLE_5TO8).getByte(number) & 0xF;
		}else{
			throw EXCEPTION_NO_DAT;			
		}
	}

	public int readOnOffCount() throws Exception{
		if(!memory.containsKey(ADDR_ON_OFF_COUNT)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_ON_OFF_COUNT);
		// Bytes 0 and 1 of this block belong to the operating time, so only bytes 2 and 3 carry
		// the count.
		return ( ((block.getByte(3)<<8)&0xFF00) | (block.getByte(2)&0xFF) );
	}
	
	public void writeOnOffCount(int number) throws Exception{
		if(!memory.containsKey(ADDR_ON_OFF_COUNT)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_ON_OFF_COUNT);
		block.setByte((byte)( number & 0xFF),2);
		block.setByte((byte)( (number>>8) & 0xFF),3);
	}
	
	public double readOperatingTime() throws Exception{
		if(!memory.containsKey(ADDR_OPERATING_TIME) || !memory.containsKey(ADDR_ON_OFF_COUNT)){
			throw EXCEPTION_NO_DAT;
		}
		Block block = memory.get(ADDR_OPERATING_TIME);
		Block blockPad = memory.get(ADDR_ON_OFF_COUNT);
		//bits 7..6: hours modulo 4, bits 5..0: minutes
		int rest = (ecc_corr(blockPad.getByte(1)&0xFF) << 4) | ecc_corr(blockPad.getByte(0)&0xFF);
		//hours divided by 4
		int hours = (ecc_corr(block.getByte(3)&0xFF) << 12) | (ecc_corr(block.getByte(2)&0xFF) << 8) 
				  | (ecc_corr(block.getByte(1)&0xFF) << 4);
		// Hour nibbles decoding to 25 with rest 0x9E give 25*4 + 2 hours plus 30/60, which is
		// 102.5.
		double time = (hours | ecc_corr(block.getByte(0)&0xFF))*4 + (rest>>>6);
		time += (rest&0x3F)/60.0;
		return time;
	}

	public void writeOperatingTime(double time) throws Exception{
		if(!memory.containsKey(ADDR_OPERATING_TIME) || !memory.containsKey(ADDR_ON_OFF_COUNT)){
			throw EXCEPTION_NO_DAT;
		}
		
		int Hours = (int) time ;
		// Minutes are truncated, not rounded, so 102.51 hours gives 30.
		int Min = (int) ((time - (int) time)*60.0d);
		// An input of 102.5 gives (102&3)<<6 | 30 = 0x9E. Hours/4 = 25 is then stored as nibbles
		// 9, 1, 0, 0.
		int rest = (Hours&0x3) << 6 | (Min&0xFF);

		Hours /= 4; 
		Block blockPad = memory.get(ADDR_ON_OFF_COUNT);
		blockPad.setByte( (byte) ecc_gen(rest&0xF), 0);
		blockPad.setByte( (byte) ecc_gen((rest>>4)&0xF), 1);

		Block block = memory.get(ADDR_OPERATING_TIME);
		block.setByte( (byte) ecc_gen(Hours&0xF), 0);
		block.setByte( (byte) ecc_gen((Hours>>>4)&0xF), 1);
		block.setByte( (byte) ecc_gen((Hours>>>8)&0xF), 2);
		block.setByte( (byte) ecc_gen((Hours>>>12)&0xF), 3);
	}
	
	
	//converts the PWM period register value to a frequency
	public static int freqRegToFrequency(int freq_reg){
		// freq_reg 1000 gives 27120, and frequencyToFreqReg maps 27120 back to 1000.
		return (int) Math.round( 27120.0/freq_reg * 1000d);
	}
	
	public static int frequencyToFreqReg(int frequency){
		return (int) Math.round(2.712e+7/frequency);
	}
	
	public static int dutyCycleToDutyCycleReg(int dutyCycle, int freq_reg){
		// Gives a percent of the period register: 30 with freq_reg 1000 gives 300, and
		// dutyCycleRegToDutyCycle turns 300 back into 30.
		return (int) Math.round((double)freq_reg*dutyCycle/100d);
	}
	
	public static int dutyCycleRegToDutyCycle(int dutyCycle_reg, int freq_reg){
		return (int) Math.round(dutyCycle_reg*100d/freq_reg);
	}

	public static int cloDutyCycleRegToPercent(int cloDutyCycleReg, Monotony monotony){
		// RISING maps 0 upward from 50: 32 gives round(25.0)+50 = 75, and 63 or more gives 100.
		// FALLING goes downward instead: 32 gives 25, and 63 or more gives 0.
		if(monotony.equals(Monotony.RISING)){
			if(cloDutyCycleReg>=63){
				return 100;
			}
			return (int)(Math.round(cloDutyCycleReg*0.78125)+50);	
		}else{
			if(cloDutyCycleReg>=63){
				return 0;
			}
			return (int)(50-Math.round(cloDutyCycleReg*0.78125));	
		}
	}

	public static int percentToCloDutyCycleReg(double cloDutyCycle, Monotony monotony){
		if(monotony.equals(Monotony.RISING)){
			// RISING caps the input at 99, so the result is at most round(126.72) = 127, and 50
			// gives 64. FALLING returns 0x3F for inputs under 1; otherwise it gives 64 minus the
			// scaled value, so 25 gives 32.
			if(cloDutyCycle>99){
				cloDutyCycle=99;
			}
			return (int)Math.round((cloDutyCycle)*1.28d);
		}else{
			if(cloDutyCycle<1){
				return 0x3F;
			}
			return (int)(64 - Math.round((cloDutyCycle)*1.28d));
		}
	}
	
	public static int cloTimeToCloTimeReg(int time){
		// Clamps to 0..15, the width of the nibble that writeCloTime stores.
		if(time>15){
			time=15;
		}else if(time<0){
			time=0;		
		}
		return time;
	}
	
	public static int ecc_corr(int bits){
		int data = 0;
		int syndrom = 0;
				
		// Three parity checks over bits 7..1 form the syndrome, and bit 0 is ignored. Syndromes 3,
		// 5, 6 and 7 flip the matching data bit. Syndromes 1, 2 and 4 mean a parity bit was hit,
		// so the data is left alone.
		syndrom |= ((((bits >>> 7) ^ (bits >>> 5) ^ (bits >>> 3) ^ (bits >>> 1)) & 1) << 0);
		syndrom |= ((((bits >>> 6) ^ (bits >>> 5) ^ (bits >>> 4) ^ (bits >>> 7)) & 1) << 2);
		syndrom |= ((((bits >>> 7) ^ (bits >>> 6) ^ (bits >>> 3) ^ (bits >>> 2)) & 1) << 1);
		
		//data bits are stored in bits 7..5 and bit 3
		data |= ((bits >>> 4) & 8) | ((bits >>> 4) & 4) | ((bits >>> 4) & 2) | ((bits >>> 3) & 1);
		// ecc_gen(0xA) is 0xA4. Flipping bit 7 gives 0x24, whose data bits read 0x2 and whose
		// syndrome is 7, so bit 3 is flipped back to give 0xA.
		if(syndrom==3){ //corruption in data bit A
			data^=1;
		}else if(syndrom==5){ //corruption in data bit B
			data^=2;
		}else if(syndrom==6){ //corruption in data bit C
			data^=4;
		}else if(syndrom==7){ //corruption in data bit D
			data^=8;
		}
		return data&0xF;
	}
	
	public static int ecc_gen(int bits){
		int data = 0;
		
		// Data bit 0 goes to bit 3 and bits 3..1 go to bits 7..5, then parity bits 4, 2 and 1 are
		// added in that order. 0xA becomes 0xA0 and then 0xA4, and bit 0 is always 0.
		data |= ((bits & 1)<<3) | ((bits & 0xE)<<4);
		data |= ((((data >>> 6) ^ (data >>> 5) ^ (data >>> 4) ^ (data >>> 7)) & 1) << 4);
		data |= ((((data >>> 2) ^ (data >>> 7) ^ (data >>> 3) ^ (data >>> 6)) & 1) << 2);		
		data |= ((((data >>> 1) ^ (data >>> 7) ^ (data >>> 3) ^ (data >>> 5)) & 1) << 1);
		return (data&0xFE);
	}
	
	//converts a table time register value to a time
	public static int tableTimeRegToTime(int value){
		// A value of 3 gives 24576.
		return (value*8192);
	}
}
