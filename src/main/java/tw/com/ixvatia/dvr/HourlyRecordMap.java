/*
 * Builds a map of which minutes of each hour contain records: bit m of hourMask[h] stands for
 * minute m of hour h. parseRecords reads records of five little-endian ints, keeps those that pass
 * the marker, time and content checks, and ORs in the bit for each, so results add up across calls
 * until clearHours. setTimeZone sets the zone used to turn times into hours and minutes.
 */
package tw.com.ixvatia.dvr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class HourlyRecordMap {
	//24 hour and 60 minute
	private long[] hourMask;
	private SimpleTimeZone timeZone;
	public HourlyRecordMap(){
		hourMask = new long[24];
		timeZone = null;
	}
	public long[] getHourMask(){
		// Returns a copy, so callers cannot change the stored mask.
		return hourMask.clone();
	}
	public void parseRecords(byte[] records,int startTime,int endTime,int utcTime){
		
		ByteBuffer bbuffer = ByteBuffer.wrap(records); 
		bbuffer.order(ByteOrder.LITTLE_ENDIAN);
		IntBuffer ibuffer =	bbuffer.asIntBuffer();
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(this.timeZone);
		// The raw offset is in seconds and ignores daylight saving. It is taken from both utcTime
		// and each record time, so their comparison does not change, while startTime and endTime
		// are compared with the shifted record time.
		int offset = cal.getTimeZone().getRawOffset()/1000;
		utcTime -=offset;
		int marker1,marker3,marker4,marker5,hour,min,time;
		// each record is five ints
		while(ibuffer.remaining()>=5){
			marker1 = ibuffer.get();
			time = ibuffer.get();
			time-=offset;
			marker3 = ibuffer.get();
			marker4 = ibuffer.get();
			marker5 = ibuffer.get();
			if(marker1==0x00004D48 && marker5==0x45000000){
				cal.setTimeInMillis(time*1000L);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				min = cal.get(Calendar.MINUTE);
				// A record is kept only if it is at or after utcTime, inside the inclusive
				// startTime–endTime window, and has marker3 or marker4 nonzero.
				if(time<utcTime)
					continue;
				if(time<startTime || time>endTime)
					continue;
				if(marker4==0 && marker3==0)
					continue;
				// Minutes 0–59 fit in a 64-bit long; for example 13:05 sets bit 5 of hourMask[13].
				hourMask[hour]|= (1L<<min);
			}
		}//end while
	}
	public void clearHours(){
		for(int i=0;i<hourMask.length;i++){
			hourMask[i] = 0;
		}
		return;
	}
	public void setTimeZone(SimpleTimeZone tz){
		this.timeZone = tz;
	}
}
