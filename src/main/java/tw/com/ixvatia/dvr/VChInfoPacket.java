/*
 * Reads a channel-info frame stored by setData, whose only fields are the single bytes at offsets
 * 8 (P6F1) and 9 (P6F2). getByte checks that category is HMPacketVChInfo and that data is set
 * before resolving the key; every other getter always throws IllegalArgumentException.
 */
package tw.com.ixvatia.dvr;

public final class VChInfoPacket implements DataReader {
	private byte[] data;
	public VChInfoPacket(){
		data = null;
	}
	
	@Override
	public void setData(Object data){
		this.data = (byte[])data;
	}
	
	@Override
	public byte getByte(String category, String type, byte DefaultValue) {
		if(!category.equals(DvrPacket.PacketType.HMPacketVChInfo.toString())){
			throw new IllegalArgumentException("Type not match!");
		}
		if(data == null){
			throw new NullPointerException("Data not exist!");
		}
		
		if(type.equals("P6F1")){
			// Bytes come back signed, so a stored 0xC8 reads as -56, and masking with 0xFF
			// recovers 200.
			return data[8];
		}else if(type.equals("P6F2")){
			return data[9];
		}else{			
			throw new IllegalArgumentException("Command not exist!");
		}
	}

	@Override
	public int getInt(String category, String type, int DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
		
	}
	@Override
	public short getShort(String category, String type, short DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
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
