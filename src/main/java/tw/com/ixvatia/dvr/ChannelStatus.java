/*
 * Decodes per-channel states from status bytes read as little-endian 32-bit words, with channel n
 * as bit n of each word. A clear bit in word 3 gives -2, then a set bit in word 2 gives -1, and
 * otherwise the door or lock word gives 1 or 0. For channel 2 (mask 4) with words {4,0,0,4},
 * getDoorState returns 1.
 */
package tw.com.ixvatia.dvr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ChannelStatus {
	public byte[] data = null;
	public int getDoorState(int channle){
		ByteBuffer bbuffer = ByteBuffer.wrap(this.data); 
		bbuffer.order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer ibuffer = bbuffer.asIntBuffer();
		// data must hold at least 16 bytes, or reading array[3] throws.
		int[] array = new int[ibuffer.remaining()];
		ibuffer.get(array);
		int result = 0;
		int mask = 0;
		// Java uses only the low five bits of the shift count, so channel 32 tests the same bit as
		// channel 0.
		mask = 1<<channle;
		if((array[3]&mask)==0)
			result = -2;
		else if((array[2]&mask)!=0)
			result = -1;
		else if((array[0] & mask)!=0)
			result = 1;
		else
			result = 0;
		return result;
	}
	/**
	 * Same rules as getDoorState, but 1 or 0 comes from word 1.
	 */
	public int getLockState(int channel){
		ByteBuffer bbuffer = ByteBuffer.wrap(this.data); 
		bbuffer.order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer ibuffer = bbuffer.asIntBuffer();
		int[] array = new int[ibuffer.remaining()];
		ibuffer.get(array);
		int result = 0;
		int mask = 1<<channel;
		if((array[3]&mask)==0)
			result = -2;
		else if((array[2]&mask)!=0)
			result = -1;
		else if((array[1] & mask)!=0)
			result = 1;
		else
			result = 0;
		return result;
	}
}
