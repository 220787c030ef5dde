/*
 * Holds a raw byte array and returns its second byte, or 0 when no array is set.
 */
package tw.com.ixvatia.dvr;

public class PacketFlags {
	public byte[] data;
	public PacketFlags(){
		this.data = null;
	}
	public byte getSecondByte(){
		if(this.data==null)
			return 0;
		return this.data[1];
	}
}
