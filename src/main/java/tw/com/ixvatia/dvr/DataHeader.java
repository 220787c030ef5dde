/*
 * Serializes a 12-byte header into a caller's buffer in little-endian order: typeCode, seqNo, then
 * the low 32 bits of timeLow and of timeHigh, four bytes each.
 */
package tw.com.ixvatia.dvr;

public class DataHeader {
	public short typeCode;
	public short seqNo;
	public long timeLow;
    public long timeHigh;
	
	public void writeTo(byte[] buffer){
		// A buffer shorter than 12 bytes is left untouched, and no error is reported.
		if(buffer.length < 12)
			return;
		buffer[0] = (byte)(typeCode & 0xFF);
		buffer[1] = (byte)(typeCode>>8 & 0xFF);
		buffer[2] = (byte)(seqNo & 0xFF);
		buffer[3] = (byte)(seqNo>>8 & 0xFF);
		buffer[4] = (byte)(timeLow & 0xFF);
		buffer[5] = (byte)(timeLow>>8 & 0xFF);
		buffer[6] = (byte)(timeLow>>16 & 0xFF);
		buffer[7] = (byte)(timeLow>>24 & 0xFF);
		buffer[8] = (byte)(timeHigh & 0xFF);
		buffer[9] = (byte)(timeHigh>>8 & 0xFF);
		buffer[10] = (byte)(timeHigh>>16 & 0xFF);
		buffer[11] = (byte)(timeHigh>>24 & 0xFF);
	}
}
