/*
 * Turns the network client's byte stream into DvrPacket objects for the next filter. deliver
 * strips an HTTP response header from the first chunk only, then reassembles frames that may be
 * split across chunks. An 8-byte header is gathered in headerBuffer, its length sizes frameBuffer,
 * and each finished frame gets a DataReader from PacketUtils.createPacketData before going to
 * connectedFilter. Both buffers carry partial state between calls, so chunks must arrive in stream
 * order.
 */
package tw.com.ixvatia.dvr;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import http.HttpParseResult;
import media.net.NetClient;
import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.CObservableMachine;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;
import tw.com.ixvatia.net.util.CHmeNetHttpTools;

public final class PacketCollector extends AbstractMediaFilter implements
		IObservable {

	/**
	 * This flag is cleared on the first deliver call, so header parsing never runs again, even if
	 * that chunk did not hold the whole header.
	 */
	private boolean awaitingHttpHeader = true;
	/** HTTP response code; initially undefined. */
	private int httpStatus = -1;
	/**
	 * Non-null only while a frame is incomplete; its capacity is the full frame length.
	 */
	private ByteBuffer frameBuffer = null;
	/** Scratch buffer used to read a packet header before the full frame body can be assembled. */
	private ByteBuffer headerBuffer = ByteBuffer
			.allocate(8);

	private CObservableMachine observers = new CObservableMachine();

	@Override
	protected void deliver(CHMMediaData dataObj) {
		byte[] data = (byte[]) dataObj._Data;
		DvrPacket packet = null;

		HttpParseResult p_Http = new HttpParseResult();
		p_Http.headerEnd = false;
		p_Http.endOfData = false;
		p_Http.line = null;
		p_Http.offset = 0;

		// check if HTTP response header exist . remove if exist
		int pos = 0;
		if (awaitingHttpHeader) {
			awaitingHttpHeader = false;
			// Lines are parsed until the header's end or the end of this chunk. pos skips the
			// header only when its end was found; otherwise frame parsing starts at 0.
			while (p_Http.headerEnd == false && p_Http.endOfData == false) {
				p_Http = CHmeNetHttpTools.ParseHttpString(
						data, p_Http.offset);

				if (p_Http.line.contains("401 Unauthorized")) {
					httpStatus = 401;
					Log.i("CHM35xxPacketCollector", "401 Unauthorized");
					notifyObserver("Net recv fail", null);
				}
				if (p_Http.headerEnd == true) {
					pos = p_Http.offset;
				}
			}
		}

		do {
			if (frameBuffer != null) {
				if (frameBuffer.remaining() > data.length - pos) {
					// data not enough
					frameBuffer.put(data, pos, data.length - pos);
					break;
				}

				int bodyPart = frameBuffer.remaining();
				frameBuffer.put(data, pos, bodyPart);
				pos += bodyPart;
				// clear only resets the position; the backing array still holds the complete frame
				// that is passed to DvrPacket.
				frameBuffer.clear();
				packet = new DvrPacket(frameBuffer.array());
				DataReader reader = PacketUtils.createPacketData(packet
						.getCategory());
				frameBuffer = null;
				if (reader == null) {
					// a packet without a reader (GPS) is skipped; the ones after it still count
					frameBuffer = null;
					// continue jumps to the loop test, so later frames in the same chunk are still
					// parsed.
					continue;
				}
				packet.attachStore(reader);
				// decide packet type, assign to decoder

				// put to next filter
				if (connectedFilter != null) {
					connectedFilter.putData(new CHMMediaData(id, "H35",
							IHMMediaFilter.EnumIHMMediaFilterDataType.Data, packet));
				}
			} else {
				if (headerBuffer.remaining() > 0) {
					// When the chunk ends exactly where the header ends, the header is kept but
					// parsed on the next call. There, remaining is 0, so the fill step is skipped.
					if (data.length - pos <= headerBuffer.remaining()) {
						headerBuffer.put(data, pos, data.length - pos);
						break;
					} else {
						int headerPart = headerBuffer.remaining();
						headerBuffer.put(data, pos, headerPart);
						pos += headerPart;
					}
				}
				// Resetting the position readies headerBuffer for the next frame while its array
				// still holds this header.
				headerBuffer.clear();
				packet = new DvrPacket(headerBuffer.array());

				// An unrecognized header ends processing of this chunk, and its remaining bytes
				// are not examined.
				if (packet.getCategory().equals(DvrPacket.PacketType.HMUnknownHeader.toString())) {
					break;
				}
				// a frame always holds at least the 8 header bytes
				if (packet.getLength() < headerBuffer.capacity()) {
					break;
				}
				// The length includes the header, so a length of 40 means 8 header bytes plus 32
				// body bytes.
				frameBuffer = ByteBuffer.allocate(packet.getLength());
				frameBuffer.clear();
				// the frame starts with the 8 header bytes already read
				frameBuffer.put(headerBuffer.array(), 0, 8);
				if (frameBuffer.remaining() > data.length - pos) {
					// data not enough
					frameBuffer.put(data, pos, data.length - pos);
					break;
				}

				int bodyPart = frameBuffer.remaining();
				frameBuffer.put(data, pos, bodyPart);
				pos += bodyPart;
				packet = new DvrPacket(frameBuffer.array());
				DataReader reader = PacketUtils.createPacketData(packet
						.getCategory());
				frameBuffer = null;
				if (reader == null) {
					// a packet without a reader (GPS) is skipped; the ones after it still count
					frameBuffer = null;
					continue;
				}
				packet.attachStore(reader);
				// decide packet type, assign to decoder

				// put to next filter
				if (connectedFilter != null) {
					connectedFilter.putData(new CHMMediaData(id, "H35",
							IHMMediaFilter.EnumIHMMediaFilterDataType.Data, packet));
				}
			}

		} while (pos < data.length);
	}

	@Override
	public void addObserver(IObserver observer, String tag) {
		observers.addObserver(observer, tag);
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	/**
	 * Accepts only Data tagged by NetClient, the single input that enumCapability lists.
	 */
	@Override
	public boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType dataType, String tag) {
		// data format is connected NetClient
		return dataType == IHMMediaFilter.EnumIHMMediaFilterDataType.Data
				&& tag.equals(NetClient.tag);
	}

	@Override
	public ArrayList enumCapability() {
		ArrayList list = new ArrayList();
		CHMMediaData data = new CHMMediaData();
		data._Data = null;
		data._DataType = IHMMediaFilter.EnumIHMMediaFilterDataType.Data;
		// tag defined by NetClient
		data._Tag = NetClient.tag;
		list.add(data);
		return list;
	}

	@Override
	public void notifyObserver(String aCase, Object obj) {
		observers.notifyObserver(aCase, obj);
	}

	@Override
	public void removeObserver(IObserver observer, String tag) {
		observers.removeObserver(observer, tag);
	}

}
