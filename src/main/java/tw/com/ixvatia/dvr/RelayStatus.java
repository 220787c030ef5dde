/*
 * Wraps a relay reply buffer that callers set directly. Only its first four bytes are read, and
 * only once at least 32 are present.
 */
package tw.com.ixvatia.dvr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RelayStatus {
	public byte[] data;
	public RelayStatus(){
		this.data = null;
	}
	/**
	 * Returns 0 for null data or fewer than 32 bytes; otherwise the first little-endian int.
	 */
	public int getRelayBits(){
		if(this.data==null || this.data.length<32)
			return 0;
		ByteBuffer bb = ByteBuffer.wrap(this.data);
		bb.clear();
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt(0);
	}
}
