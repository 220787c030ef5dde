/*
 * Reads a job-finish frame stored by setData. Bytes 8 to 15 hold a 16-bit field (P5F1), two single
 * bytes (P5F2, P5F3) and a 32-bit field (P5F4), all little-endian and without overlap. Each getter
 * checks, in the same order, that category is HMPacketJobFinish, that data is set, and that the
 * key belongs to that getter's width. Any failure throws, and DefaultValue is never used; getLong
 * always throws.
 */
package tw.com.ixvatia.dvr;

public final class JobFinishPacket implements DataReader {
	private byte[] data;
	public JobFinishPacket(){
		data = null;
	}
	
	@Override
	public void setData(Object data){
		this.data = (byte[])data;
	}
	
	@Override
	public byte getByte(String category, String type, byte DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketJobFinish.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		// Keys resolve by width, so asking getByte for P5F4 throws even though that key exists for
		// getInt.
		if(type.equals("P5F2")){
			return data[10];
		}else if(type.equals("P5F3")){
			return data[11];
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}

	@Override
	public int getInt(String category, String type, int DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketJobFinish.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		
		
		if(type.equals("P5F4")){
			// For example, bytes 12..15 = 10 27 00 00 give 0x2710, which is 10000.
			int i= ((((int)data[15]) << 24) & 0xFF000000)
					| ((((int)data[14]) << 16) & 0x00FF0000)
					| ((((int)data[13]) << 8) & 0x0000FF00)
					| (((int)data[12])& 0x000000FF);
			return i;
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}
	@Override
	public short getShort(String category, String type, short DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketJobFinish.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		if(type.equals("P5F1")){
			int i= ((((int)data[9]) << 8) & 0x0000FF00)
					| (((int)data[8])& 0x000000FF);
			// Bytes 8 and 9 are read as a signed short, so 0x00, 0x80 gives -32768.
			return (short) i;
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}
	@Override
	public long getLong(String category, String type, long DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
	}

	@Override
	protected void finalize(){
		data = null;
	}
}
