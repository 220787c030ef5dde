/*
 * Reads fields from a file-header frame held as a byte array. setData stores the array, and each
 * getter checks, in this order, that category names HMPacketFileHeader, that data was set, and
 * that the type key is known, then reads a fixed offset. Only the byte keys P3F2 to P3F5 and the
 * short key P3F1 exist, so getInt and getLong always throw. DefaultValue is never returned; an
 * unknown key throws IllegalArgumentException.
 */
package tw.com.ixvatia.dvr;

public final class FileHeaderPacket implements DataReader {
	private byte[] data;
	public FileHeaderPacket(){
		data = null;
	}
	
	@Override
	public void setData(Object data){
		this.data = (byte[])data;
	}
	
	@Override
	public byte getByte(String category, String type, byte DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketFileHeader.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		
		// The four byte keys map in order to offsets 12 through 15.
		if(type.equals("P3F2")){
			return data[12];
		}else if(type.equals("P3F3")){
			return data[13];
		}else if(type.equals("P3F4")){
			return data[14];
		}else if(type.equals("P3F5")){
			return data[15];
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}

	@Override
	public int getInt(String category, String type, int DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
		
	}
	
	@Override
	public short getShort(String category, String type, short DefaultValue){
		if(!category.equals(DvrPacket.PacketType.HMPacketFileHeader.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		
		if(type.equals("P3F1")){
			// little-endian 16-bit value at offset 8
			int i= ((((int)data[9]) << 8) & 0x0000FF00)
				| (((int)data[8])& 0x000000FF);
			// The cast keeps the sign bit: bytes 0x34, 0x12 give 0x1234 (4660), while 0xFF, 0xFF
			// give -1.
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
