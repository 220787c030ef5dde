/*
 * Reads timer-reset frames, which expose no fields. setData discards its argument, and every
 * getter throws IllegalArgumentException whatever the category or key, so a caller can rely only
 * on the packet's type.
 */
package tw.com.ixvatia.dvr;

public final class TimerRstPacket implements DataReader {
	
	public TimerRstPacket(){}
	
	@Override
	public void setData(Object data){
		// this packet carries no payload fields
	}
	
	@Override
	public byte getByte(String category, String type, byte DefaultValue) {
		throw new IllegalArgumentException("Command not exist!");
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

}
