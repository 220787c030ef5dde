/*
 * Holds the reply to a month query, where parse fills dayMask, year and month from the reply and
 * setQueryTime records the asked time separately. Because of that split, a caller sets both.
 */
package tw.com.ixvatia.dvr;

/**
 * The answer to the month query: bit n of dayMask is set when day n+1 of the month has
 * recordings, and queryTime is the time the query asked about.
 */
public class MonthRecordMap {
	public int dayMask = 0;
	public int year = 0;
	public int month = 0;
	public int queryTime = 0;
	
	public void parse(byte[] data){
		// Any other length returns early and leaves every field as it was, so a short or long
		// reply never gets partly decoded.
		if(data.length != 12)
			return;
		// Each field is a little-endian int over four bytes. Masking every shifted byte stops a
		// negative byte from sign-extending over the others. For example, bytes 05 00 00 00 give a
		// mask of 5, which marks days 1 and 3.
		dayMask = (int)(
			(((int)data[3] << 24) & 0xff000000)|	
			(((int)data[2] << 16) & 0x00ff0000)|
			(((int)data[1] << 8)  & 0x0000ff00)|
			(data[0]  & 0x000000ff));
		
		year = (int)(
				(((int)data[7] << 24) & 0xff000000)|	
				(((int)data[6] << 16) & 0x00ff0000)|
				(((int)data[5] << 8)  & 0x0000ff00)|
				(data[4]  & 0x000000ff));
		
		month = (int)(
				(((int)data[11] << 24) & 0xff000000)|	
				(((int)data[10] << 16) & 0x00ff0000)|
				(((int)data[9] << 8)   & 0x0000ff00)|
				(data[8]  & 0x000000ff));
	}
	
	public void setQueryTime(int time){
		queryTime = time;
	}
}
