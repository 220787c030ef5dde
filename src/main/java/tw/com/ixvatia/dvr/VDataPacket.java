/*
 * Reads the fields of a video-data frame stored by setData. These are four single bytes at offsets
 * 8 to 11, a 24-bit field at 12 to 14, and two 32-bit fields at 16 to 19 and 20 to 23, all
 * little-endian. getByte and getInt first check for category HMPacketVData and that data is set;
 * getShort always throws. P7F7 can be read both as an int and as a long.
 */
package tw.com.ixvatia.dvr;

public final class VDataPacket implements DataReader {
	private byte[] data;
	public VDataPacket(){
		data = null;
	}
	
	@Override
	public void setData(Object data){
		this.data = (byte[])data;
	}
	
	@Override
	public byte getByte(String category, String type, byte DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketVData.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}		
		
		// Key P7F8 maps to offset 11, right after P7F3, so key numbers do not follow offset order.
		if(type.equals("P7F1")){
			return data[8];
		}else if(type.equals("P7F2")){
			return data[9];
		}else if(type.equals("P7F3")){
			return data[10];
		}else if(type.equals("P7F8")){
			return data[11];
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}

	@Override
	public int getInt(String category, String type, int DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketVData.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		
		// With only three bytes the result is never negative and ranges from 0 to 16777215; bytes
		// FF FF FF give 16777215.
		if(type.equals("P7F4")){
			// 24-bit little-endian value
			int i= ((((int)data[14]) << 16) & 0x00FF0000)
					| ((((int)data[13]) << 8) & 0x0000FF00)
					| (((int)data[12])& 0x000000FF);
			return i;
		}else if(type.equals("P7F6")){
			int i= ((((int)data[19]) << 24) & 0xFF000000)
					| ((((int)data[18]) << 16) & 0x00FF0000)
					| ((((int)data[17]) << 8) & 0x0000FF00)
					| (((int)data[16])& 0x000000FF);
			return i;
		}else if(type.equals("P7F7")){
			int i= ((((int)data[23]) << 24) & 0xFF000000)
					| ((((int)data[22]) << 16) & 0x00FF0000)
					| ((((int)data[21]) << 8) & 0x0000FF00)
					| (((int)data[20])& 0x000000FF);
			return i;
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}
	@Override
	public short getShort(String category, String type, short DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
	}
	@Override
	public long getLong(String category, String type, long DefaultValue) {
		// Only the key is checked here; category and whether data is set are not.
		if(!type.equals("P7F7")){
			throw new IllegalArgumentException("Command not exist!");
		}
		// 32-bit value, sign-extended to long
		int i=  ((((int)data[23]) << 24) & 0xFF000000)
					| ((((int)data[22]) << 16) & 0x00FF0000)
					| ((((int)data[21]) << 8) & 0x0000FF00)
					| (((int)data[20]) & 0x000000FF);
		// Bytes 20..23 = FF FF FF FF therefore give -1L, not 4294967295.
		return i;
	}
	
	@Override
	protected void finalize() {  
		data = null;
    } 
}
