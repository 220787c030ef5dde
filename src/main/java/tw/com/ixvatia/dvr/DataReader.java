/*
 * Reads a typed field from raw data given to setData, where the field is chosen by a packet type
 * name and a field name.
 */
package tw.com.ixvatia.dvr;

public abstract interface DataReader {
	abstract public void setData(Object obj);
	abstract public short getShort(String command, String field,short DefaultValue);
	abstract public byte getByte(String command, String field,byte DefaultValue);
	abstract public int getInt(String command, String field,int DefaultValue);
	abstract public long getLong(String command, String field,long DefaultValue);
}
