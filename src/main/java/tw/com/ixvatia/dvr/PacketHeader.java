/*
 * Packs and unpacks a header of six 32-bit ints: version, flags, width, height and size limits,
 * and offset. encodeHeader and toBytes write 24 bytes in the chosen byte order. readHeader reads
 * all six fields from 24 little-endian bytes, and readSubHeader reads the last five from 20 bytes
 * and leaves version unchanged. Input of the wrong size is ignored and every field is kept.
 */
package tw.com.ixvatia.dvr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketHeader {
	public static final int CHANNEL_HEADER_SIZE = 24;
	public static final int SUB_HEADER_SIZE = 20;
	public int version;
	public int flags;
	public int widthLimit;
	public int heightLimit;
	public int sizeLimit;
	public int offset;
	public ByteOrder byteOrder;
	public PacketHeader(){
		this.version = 1;
		this.flags = 0x1FFBB800;
		this.widthLimit = 0xffff;
		this.heightLimit = 0xffff;
		this.sizeLimit = 0xffff;
		this.offset = 0;
		this.byteOrder = ByteOrder.LITTLE_ENDIAN;
	}
	public static byte[] encodeHeader(int version, int flags,int width,int height, int size,int offset,ByteOrder order){
		// The fields go in at byte offsets 0, 4, 8, 12, 16 and 20, which fills the 24 bytes
		// exactly.
		ByteBuffer bb = ByteBuffer.wrap(new byte[CHANNEL_HEADER_SIZE]);
		bb.order(order);
		bb.putInt(version);
		bb.putInt(flags);
		bb.putInt(width);
		bb.putInt(height);
		bb.putInt(size);
		bb.putInt(offset);
		return bb.array();
	}
	public byte[] toBytes(){
		return encodeHeader(version,flags,widthLimit,heightLimit,sizeLimit,offset,byteOrder);
	}
	public void readSubHeader(byte[] data){
		// Any length other than 20 returns at once and leaves every field unchanged.
		if(data.length!=PacketHeader.SUB_HEADER_SIZE)
			return;
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The sub-header starts at flags, so version keeps its current value.
		this.flags = bb.getInt();
		this.widthLimit = bb.getInt();
		this.heightLimit = bb.getInt();
		this.sizeLimit = bb.getInt();
		this.offset = bb.getInt();
	}
	public void readHeader(byte[] data){
		if(data.length!=PacketHeader.CHANNEL_HEADER_SIZE)
			return;
		ByteBuffer bb = ByteBuffer.wrap(data);
		// Always little-endian, whatever byteOrder holds, whereas toBytes writes in byteOrder.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		this.version = bb.getInt();
		this.flags = bb.getInt();
		this.widthLimit = bb.getInt();
		this.heightLimit = bb.getInt();
		this.sizeLimit = bb.getInt();
		this.offset = bb.getInt();
	}
	
}
