/*
 * Reads fields of an audio-data packet held as a raw byte array given to setData. Each getter
 * first requires the command to equal the HMPacketAData type name and data to be set, then decodes
 * the named field as a little-endian value at a fixed byte offset. An unknown field throws instead
 * of returning DefaultValue, and getByte and getLong throw for every field.
 */
package tw.com.ixvatia.dvr;

public final class AudioPacketReader implements DataReader {
	private byte[] data = null;
	@Override
	public void setData(Object obj) {
		data = (byte[])obj;
	}

	@Override
	public short getShort(String command, String field, short DefaultValue) {
		int test = 0;
		if(!command.equals(DvrPacket.PacketType.HMPacketAData.toString()))
			throw new IllegalArgumentException("Type not match!");
		if(data==null)
			throw new NullPointerException("Data not exist!");
		if(field.equals("P1F1")){
			// Byte 9 is the high byte and byte 8 the low one; for example data[8]=0x34 and
			// data[9]=0x12 give 0x1234. The masks stop a negative byte from sign-extending into
			// the other bits.
			test = (data[9]<<8)&0xFF00;
			test |= data[8]&0xFF;
		}
		else if(field.equals("P1F2")){
			test = (data[13]<<8)&0xFF00;
			test |= data[12]&0xFF;
		}
		else if(field.equals("P1F3")){
			test = (data[15]<<8)&0xFF00;
			test |= data[14]&0xFF;
		}
		else
			throw new IllegalArgumentException("Command not exist!");
		
		// The cast reads values above 0x7FFF as negative, so 0xFFFE comes back as -2.
		return (short)test;
	}

	@Override
	public byte getByte(String command, String field, byte DefaultValue) {
		// Throws for any command or field; DefaultValue is never returned.
		throw new IllegalArgumentException("Command not exist!");
	}

	@Override
	public int getInt(String command, String field, int DefaultValue) {
		int test = 0;
		if(!command.equals(DvrPacket.PacketType.HMPacketAData.toString()))
			throw new IllegalArgumentException("Type not match!");
		if(data==null)
			throw new NullPointerException("Data not exist!");
		if(field.equals("P1F4")){
			// Bytes 16 to 19 are combined little-endian, highest byte first, each masked to its
			// own eight bits.
			test = (data[19]<<24)&0xFF000000;
			test |= (data[18]<<16)&0xFF0000;
			test |= (data[17]<<8)&0xFF00;
			test |= data[16]&0xFF;
		}
		else if(field.equals("P1F5")){
			test = (data[23]<<24)&0xFF000000;
			test |= (data[22]<<16)&0xFF0000;
			test |= (data[21]<<8)&0xFF00;
			test |= data[20]&0xFF;
		}
		else
			throw new IllegalArgumentException("Command not exist!");
		return test;
	}

	@Override
	public long getLong(String command, String field, long DefaultValue) {
		// Throws for any command or field.
		throw new IllegalArgumentException("Command not exist!");
	}
	@Override
	protected void finalize(){
		data = null;
	}

}
