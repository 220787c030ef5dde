/*
 * Builds outgoing byte frames and maps incoming categories to readers. The two command builders
 * write the same 16-byte "HCM" header and differ only in how the payload is copied; buildArPacket
 * writes a 24-byte "HAR" header. In each header, bytes 4 to 6 hold the total frame length, header
 * included, and every multi-byte field is little-endian. PacketCollector calls createPacketData
 * once per completed frame, and a null result makes it skip that frame.
 */
package tw.com.ixvatia.dvr;

import java.nio.ByteBuffer;

public abstract class PacketUtils {
	/**
	 * Builds an outgoing command packet using the fixed "HCM" header.
	 */
	public static byte[] buildCommandPacket(short cmd, byte src, byte dest,
			int value, byte[] data) {
		// The size counts the header plus the payload: a 4-byte payload gives 20, written as 0x14,
		// 0x00, 0x00. Only the low 24 bits are kept, and byte 7 is always 0.
		int size = 16;
		if (data != null)
			size += data.length;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.clear();
		buf.put((byte) 'H');
		buf.put((byte) 'C');
		buf.put((byte) 'M');
		buf.put((byte) 0xff);
		buf.put((byte) (0xff & size)); // H1I
		buf.put((byte) (0xff & (size >> 8))); // H1I
		buf.put((byte) (0xff & (size >> 16))); // H1I
		buf.put((byte) 0x00);

		// Bytes 8 and 9 hold cmd, bytes 10 and 11 hold src and dest, and bytes 12 to 15 hold
		// value.
		buf.put((byte) (0xff & cmd));
		buf.put((byte) (0xff & (cmd >> 8)));
		buf.put(src);
		buf.put(dest);

		buf.put((byte) (0xff & (value)));
		buf.put((byte) (0xff & (value >> 8)));
		buf.put((byte) (0xff & (value >> 16)));
		buf.put((byte) (0xff & (value >> 24))); // arg5i

		if (data != null)
			buf.put(data);

		return buf.array();
	}

	public static byte[] buildCommandPacketRange(short cmd, byte src, byte dest,
			int value, byte[] data, int offset, int length) {
		int size = 16;
		// The size uses length, not data.length, so only the slice data[offset, offset+length) is
		// counted and copied. A slice that runs past the array makes put throw
		// IndexOutOfBoundsException.
		if (data != null)
			size += length;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.clear();
		buf.put((byte) 'H');
		buf.put((byte) 'C');
		buf.put((byte) 'M');
		buf.put((byte) 0xff);
		buf.put((byte) (0xff & size)); // H1I
		buf.put((byte) (0xff & (size >> 8))); // H1I
		buf.put((byte) (0xff & (size >> 16))); // H1I
		buf.put((byte) 0x00);

		buf.put((byte) (0xff & cmd));
		buf.put((byte) (0xff & (cmd >> 8))); // Arg0S

		buf.put(src);
		buf.put(dest);

		buf.put((byte) (0xff & (value)));
		buf.put((byte) (0xff & (value >> 8)));
		buf.put((byte) (0xff & (value >> 16)));
		buf.put((byte) (0xff & (value >> 24))); // arg5i

		if (data != null)
			buf.put(data, offset, length);

		return buf.array();
	}

	/**
	 * Builds an outgoing AR packet using the fixed "HAR" header.
	 */
	public static byte[] buildArPacket(short arg0S, short arg1S, short arg2S,
			int arg3I, int arg4I, byte[] data) {
		// data is dereferenced here, so, unlike the command builders, a null payload throws
		// NullPointerException. The layout is arg0S at 8, two zero bytes, arg1S at 12, arg2S at
		// 14, arg3I at 16, arg4I at 20, then the payload from 24.
		int size = 24 + data.length;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.clear();
		buf.put((byte) 'H');
		buf.put((byte) 'A');
		buf.put((byte) 'R');
		buf.put((byte) 0xff);
		buf.put((byte) (0xff & size));// H1I
		buf.put((byte) (0xff & (size >> 8)));// H1I
		buf.put((byte) (0xff & (size >> 16)));// H1I
		buf.put((byte) 0x00);

		buf.put((byte) (0xff & arg0S)); // Arg0S
		buf.put((byte) (0xff & (arg0S >> 8)));

		buf.put((byte) (0x00));
		buf.put((byte) (0x00));

		buf.put((byte) (0xff & arg1S));
		buf.put((byte) (0xff & (arg1S >> 8)));

		buf.put((byte) (0xff & arg2S));
		buf.put((byte) (0xff & (arg2S >> 8)));

		buf.put((byte) (0xff & arg3I));
		buf.put((byte) (0xff & (arg3I >> 8)));
		buf.put((byte) (0xff & (arg3I >> 16)));
		buf.put((byte) (0xff & (arg3I >> 24)));

		buf.put((byte) (0xff & arg4I));
		buf.put((byte) (0xff & (arg4I >> 8)));
		buf.put((byte) (0xff & (arg4I >> 16)));
		buf.put((byte) (0xff & (arg4I >> 24)));
		buf.put(data);

		return buf.array();
	}
	
	public static DataReader createPacketData(String category){
		// Any category not listed here, including an unknown one, yields null. Each call returns a
		// new reader that holds no data until setData is called.
		DataReader data = null;
		if(category.equals(DvrPacket.PacketType.HMPacketVData.toString()))
			data = new VDataPacket();
		else if(category.equals(DvrPacket.PacketType.HMPacketAData.toString()))
			data = new AudioPacketReader();
		else if(category.equals(DvrPacket.PacketType.HMPacketCMD.toString()))
			data = new CmdPacketReader();
		else if(category.equals(DvrPacket.PacketType.HMPacketVChInfo.toString()))
			data = new VChInfoPacket();
		else if(category.equals(DvrPacket.PacketType.HMPacketFileHeader.toString()))
			data = new FileHeaderPacket();
		else if(category.equals(DvrPacket.PacketType.HMPacketGroupSeek.toString()))
			data = new GroupSeekPacket();
		else if(category.equals(DvrPacket.PacketType.HMPacketJobFinish.toString()))
			data = new JobFinishPacket();
		else if(category.equals(DvrPacket.PacketType.HMPacketTimerRST.toString()))
			data = new TimerRstPacket();
		return data;
	}

	/**
	 * Packs eight raw bytes into a new byte array.
	 */
	public static byte[] packBytes(byte n, byte n2, byte n3, byte n4, byte n5,
			byte n6, byte n7, byte n8) {
		return new byte[] { n, n2, n3, n4, n5, n6, n7, n8 };
	}
}
