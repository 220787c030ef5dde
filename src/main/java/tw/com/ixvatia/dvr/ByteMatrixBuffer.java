/*
 * Wraps a byte array as a ByteBuffer for filling and reads single bytes from a per-channel table
 * through getByte.
 */
package tw.com.ixvatia.dvr;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteMatrixBuffer {

	public ByteBuffer buffer;
	
	private byte data[] = null; 
	
	
	public ByteMatrixBuffer( int len )
	{
		this.data = new byte[len];
		// The ByteBuffer shares the same array, so bytes put through buffer are the bytes getByte
		// reads.
		this.buffer = ByteBuffer.wrap( this.data );
		((Buffer) this.buffer).clear();
	
	}
		
	public byte getByte( int chanel, int objectCount, int preType )
	{
		byte result = 0;
		
		//chanel 0..5 , objectCount 0..15, preType 0..3
		if(( this.data == null ) || (chanel > 5)|| (objectCount > 15))
		{
			return result;
		}

		if(data.length < 392)
		{
			return result;
		}
		
		// Offset is chanel*64 + 4 + objectCount*4 + preType: chanel 2, objectCount 3, preType 1
		// reads index 145. The largest index, 387, is below the 392-byte minimum checked above. A
		// preType outside 0..3 matches no case and returns 0.
		switch( preType )
		{
			case 0:
					result = this.data[(chanel*64) + 4 + (objectCount*4)];
					break;
			case 1:
					result = this.data[(chanel*64) + 4 + (objectCount*4) + 1];
					break;
			case 2:
					result = this.data[(chanel*64) + 4 + (objectCount*4) + 2];
					break;
			case 3:
					result = this.data[(chanel*64) + 4 + (objectCount*4) + 3];
					break;
	
		}
		
		return result;
		
	}

	
}
