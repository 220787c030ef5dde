package tw.com.ixvatia.dvr;

public class ParsedHeader {
	public int d0 = 0;
	public int d1 = 0;
	public int d2 = 0;
	public int d3 = 0;
	
	public void parse(byte[] data){
		if(data.length != 12)
			return;
		d0 = (int)(
			(((int)data[3] << 24) & 0xff000000)|	
			(((int)data[2] << 16) & 0x00ff0000)|
			(((int)data[1] << 8)  & 0x0000ff00)|
			(data[0]  & 0x000000ff));
		
		d1 = (int)(
				(((int)data[7] << 24) & 0xff000000)|	
				(((int)data[6] << 16) & 0x00ff0000)|
				(((int)data[5] << 8)  & 0x0000ff00)|
				(data[4]  & 0x000000ff));
		
		d2 = (int)(
				(((int)data[11] << 24) & 0xff000000)|	
				(((int)data[10] << 16) & 0x00ff0000)|
				(((int)data[9] << 8)   & 0x0000ff00)|
				(data[8]  & 0x000000ff));
	}
	
	public void setExtra(int extra){
		d3 = extra;
	}
}
