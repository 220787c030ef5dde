/*
 * Classifies a raw packet by the big-endian 32-bit start code in its first four bytes and stores
 * the matching PacketType name in the inherited category. onInit looks at the start code only,
 * while isAvailable also checks the length. That length is fixed for some types, and for the
 * others it must equal the 24-bit little-endian length in bytes 4–6. getPayload drops a header
 * whose size depends on the type, plus the padding count in byte 7. getLength and getPadding
 * return 0 while category is HMUnknownHeader.
 */
package tw.com.ixvatia.dvr;

public final class DvrPacket extends DvrSettingsBase {
	public enum PacketType{
		HMUnknownHeader,
		HMPacketFileHeader,
		HMPacketVChInfo,
		HMPacketVData,
		HMPacketAData,
		HMPacketCMD,
		HMPacketGroupSeek,
		HMPacketGPSInfo,
		HMPacketTimerRST,
		HMPacketJobFinish
	};
	
	public DvrPacket(byte[] data){
		super(data);
	}

	@Override
	protected void onInit() {
		// Null data, or fewer than 8 bytes, cannot hold the start code, length and padding, so it
		// is classed unknown.
		if(this.data!=null && this.data.length>=8){
			//check start code
			int test = 0x00000000;
			// The start code is big-endian, unlike the little-endian length at bytes 4–6.
			test = (data[0]<<24)&0xFF000000;
			test |= (data[1]<<16)&0xFF0000;
			test |= (data[2]<<8)&0xFF00;
			test |= (data[3]<<0)&0xFF;
			switch(test){
				case 1212565759:
					category = PacketType.HMPacketFileHeader.toString();
				break;
				case 1212369407:
					category = PacketType.HMPacketVChInfo.toString();
				break;
				case 1213616895:
					category = PacketType.HMPacketVData.toString();
				break;
				case 1212240639:
					category = PacketType.HMPacketAData.toString();
				break;
				case 1212370431:
					category = PacketType.HMPacketCMD.toString();
				break;
				case 1213419775:
					category = PacketType.HMPacketGroupSeek.toString();
				break;
				case 1212633343:
					category = PacketType.HMPacketGPSInfo.toString();
				break;
				case 1213355263:
					category = PacketType.HMPacketTimerRST.toString();
				break;
				case 1212827391:
					category = PacketType.HMPacketJobFinish.toString();
				break;		
				default:
					category = PacketType.HMUnknownHeader.toString();
				break;			
			}
		}
		else
			category = PacketType.HMUnknownHeader.toString();
	}

	@Override
	protected boolean isAvailable() {
		if(this.data!=null && this.data.length>=8){
			//check start code and length
			int test = 0x00000000;
			test = (data[0]<<24)&0xFF000000;
			test |= (data[1]<<16)&0xFF0000;
			test |= (data[2]<<8)&0xFF00;
			test |= (data[3]<<0)&0xFF;
			switch(test){
				case 1212565759:
					// This type must be exactly 16 bytes long, whatever its length field says.
					if(this.data.length!=16)
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketFileHeader.toString();
				break;
				case 1212369407:
					// getLength reads the current category and returns 0 if it is HMUnknownHeader,
					// and no packet of 8 or more bytes can match a length of 0.
					if(this.data.length!=this.getLength())
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketVChInfo.toString();
				break;
				case 1213616895:
					if(this.data.length!=this.getLength())
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketVData.toString();
				break;
				case 1212240639:
					if(this.data.length!=this.getLength())
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketAData.toString();
				break;
				case 1212370431:
					if(this.data.length!=this.getLength())
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketCMD.toString();
				break;
				case 1213419775:
					if(this.data.length!=20)
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketGroupSeek.toString();
				break;
				case 1212633343:
					if(this.data.length!=28)
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketGPSInfo.toString();
				break;
				case 1213355263:
					if(this.data.length!=12)
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketTimerRST.toString();
				break;
				case 1212827391:
					if(this.data.length!=16)
						category = PacketType.HMUnknownHeader.toString();
					else
						category = PacketType.HMPacketJobFinish.toString();
				break;
				default:
					category = PacketType.HMUnknownHeader.toString();
				break;			
			}
		}
		else
			category = PacketType.HMUnknownHeader.toString();
		// True only when a known start code also met its length rule.
		return !category.equals(PacketType.HMUnknownHeader.toString());
	}
	public byte[] getPayload(){
		//depends on type
		byte[] payload = null;
		// The header is 12 bytes here, 24 for audio and video data and 16 for commands. Any other
		// type yields null.
		if(this.category.equals(PacketType.HMPacketVChInfo.toString())){
			if(this.data.length != this.getLength())
				return payload;
			payload = copyPayload(12);
		}
		else if(this.category.equals(PacketType.HMPacketAData.toString())){
			if(this.data.length != this.getLength())
				return payload;
			payload = copyPayload(24);
		}
		else if(this.category.equals(PacketType.HMPacketVData.toString())){
			if(this.data.length != this.getLength())
				return payload;
			payload = copyPayload(24);
		}
		else if(this.category.equals(PacketType.HMPacketCMD.toString())){
			if(this.data.length != this.getLength())
				return payload;
			// A command of exactly 16 bytes has no payload and yields null.
			if(this.data.length > 16){
				payload = copyPayload(16);
			}
		}
		return payload;
	}
	
	private byte[] copyPayload(int headerSize){
		int padding = this.getPadding();
		int start = headerSize + padding;
		// A padding byte of 0x80 or above reads as negative and gives null. For example, a 30-byte
		// packet with a 24-byte header and padding 4 copies the 2 bytes that start at offset 28.
		if(padding < 0 || start > this.data.length)
			return null;
		// When start equals the length, the payload is an empty array rather than null.
		byte[] payload = new byte[this.data.length - start];
		System.arraycopy(this.data, start, payload, 0, payload.length);
		return payload;
	}
	
	/**
	 * 
	 * @return total length of packet
	 */
	public int getLength(){
		if(this.category.equals(PacketType.HMUnknownHeader.toString()))
			return 0;
		int length = 0;
		//24 bit length
		length = data[6]<< 16 & 0xFF0000;
		length |=data[5]<< 8 & 0x00FF00;
		length |=data[4] & 0x0000FF;
		return length;
	}
	
	/**
	 * 
	 * @return padding byte of the header
	 */
	public byte getPadding(){
		if(this.category.equals(PacketType.HMUnknownHeader.toString()))
			return 0;
		int length = 0;
		//padding byte
		length = data[7];
		// data[7] is signed, so 0xFF comes back as -1.
		return (byte)(length&0xFF);		
	}
}
