/*
 * Reads fields of a command packet held as a raw byte array given to setData, after checking that
 * the command equals the HMPacketCMD type name and that data is set. Field P2F1 is a little-endian
 * short at bytes 8–9, P2F2 and P2F3 are the raw bytes at 10 and 11, and P2F4 is a little-endian
 * int at bytes 12–15.
 */
package tw.com.ixvatia.dvr;

public final class CmdPacketReader implements DataReader {
	private byte[] data = null;
	@Override
	public void setData(Object obj) {
		data = (byte[])obj;
	}

	@Override
	public short getShort(String command, String field, short DefaultValue) {
		int test = 0;
		if(!command.equals(DvrPacket.PacketType.HMPacketCMD.toString()))
			throw new IllegalArgumentException("Type not match!");
		if(data==null)
			throw new NullPointerException("Data not exist!");
		if(field.equals("P2F1")){
			// Masking stops the sign of a byte from spreading into the other bits; the cast below
			// makes values above 0x7FFF negative.
			test = (data[9]<<8)&0xFF00;
			test |= data[8]&0xFF;
		}
		else
			throw new IllegalArgumentException("Command not exist!");
		return (short)test;
	}

	@Override
	public byte getByte(String command, String field, byte DefaultValue) {
		if(!command.equals(DvrPacket.PacketType.HMPacketCMD.toString()))
			throw new IllegalArgumentException("Type not match!");
		if(data==null)
			throw new NullPointerException("Data not exist!");
		if(field.equals("P2F2")){
			// Bytes are returned signed, so 0xFF reads as -1.
			return data[10];
		}
		else if(field.equals("P2F3")){
			return data[11];
		}
		else
			return 0;
	}

	@Override
	public int getInt(String command, String field, int DefaultValue) {
		int test = 0;
		if(!command.equals(DvrPacket.PacketType.HMPacketCMD.toString()))
			throw new IllegalArgumentException("Type not match!");
		if(data==null)
			throw new NullPointerException("Data not exist!");
		if(field.equals("P2F4")){
			test = (data[15]<<24)&0xFF000000;
			test |= (data[14]<<16)&0xFF0000;
			test |= (data[13]<<8)&0xFF00;
			test |= data[12]&0xFF;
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
