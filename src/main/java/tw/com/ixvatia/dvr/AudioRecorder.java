/*
 * Captures microphone audio on a background thread and passes ADPCM frames to whichever filter
 * connectOutput last accepted. The constructor builds the AudioRecord; startRecording starts a
 * thread running run, and stopRecording asks it to stop and spins until it reports that it is
 * done. The two volatile flags form that handshake: startRecording clears both before starting the
 * thread, and run sets finished on each of its exits. Each loop pass reads 960 bytes of PCM,
 * encodes it to 240 bytes and prefixes an 8-byte header, which gives a 248-byte frame.
 */
package tw.com.ixvatia.dvr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.dvr.codec.AdpcmEncoder;
import tw.com.ixvatia.dvr.codec.AdpcmState;

/**
 * Records 8 kHz mono PCM from the microphone, encodes it and sends
 * each frame as a "35TD" command to the connected output filter.
 */
public class AudioRecorder implements IHMMediaFilter, Runnable {	
	
	/**
	 * Four fixed bytes that open every frame, ahead of the predictor, step index and flag.
	 */
	public static final byte[] header = new byte[]{(byte)0x00, (byte)0x01, (byte)0x7A, (byte)0x00};
	
	Thread  recordThread = null;
	AudioRecord audioRecord = null;
	private int id = 0;
	IHMMediaFilter output = null;
	
	volatile boolean stopRequested = false;
	/**
	 * Starts true so that stopRecording does not wait when no thread has run yet.
	 */
	volatile boolean finished = true;
	Object lock = new Object();
	public AudioRecorder() {
        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The floor is 4096 bytes, more than four of the 960-byte reads made in run.
        if(bufferSize<32*128){
        	bufferSize = 32*128;
        }
        try{
	        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	        // An uninitialized recorder is still kept; its startRecording call in run then throws
	        // IllegalStateException, which ends that thread.
	        if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
	        	Log.i("CHM35xxDVRAudioRecorder","AudioRecord initialized!");
        }catch(IllegalArgumentException ex){
        	Log.e("CHM35xxDVRAudioRecorder","IllegalArgumentException from initial!");
        }
	}
	public void startRecording(){
		synchronized(lock){
			// Stops and waits for any earlier thread first, so only one thread reads the recorder
			// at a time.
			if(recordThread!=null)
				this.stopRecording();
			this.stopRequested = false;
			this.finished = false;
			recordThread = new Thread(this);
			recordThread.start();
		}
		
	}
	public void stopRecording(){
		synchronized(lock){
			// The lock is held while waiting, so a concurrent startRecording blocks until the old
			// thread has finished. run never takes the lock.
			stopRequested = true;
			if(recordThread!=null&&!finished){
				while(!finished)
					Thread.yield();
			}
			recordThread = null;
		}
	}
	@Override
	public boolean checkAccept(EnumIHMMediaFilterDataType type, String Tag) {
		return false;
	}

	@Override
	public boolean connectInput(IHMMediaFilter input) {
		return false;
	}

	@Override
	public boolean connectOutput(IHMMediaFilter filter) {
		// A null filter disconnects the output, after which encoded frames are dropped.
		if(filter==null){
			output = null;
			return true;
		}
		
		// Only filters of type Input or IO can receive frames.
		if(filter.getFilterType()==EnumIHMMediaFilterType.Input || filter.getFilterType()==EnumIHMMediaFilterType.IO){
			output = filter;
			return true;
		}
		return false;
	}

	@Override
	public ArrayList enumCapability() {
		ArrayList al = new ArrayList();
		CHMMediaData data = new CHMMediaData();
		data._Data = null;
		// Advertises one Command capability tagged "35C", the same tag carried by each frame sent
		// from run.
		data._DataType = EnumIHMMediaFilterDataType.Command;
		data._Tag = "35C";
		data._ID = 0;
		al.add(data);
		return al;
	}
	@Override
	protected void finalize(){
		if(this.audioRecord!=null){
			// Releases the native recorder when the object is collected.
			this.audioRecord.release();
			this.audioRecord =null;
			Log.i("CHM35xxDVRAudioRecorder","AudioRecord released! ");
		}
	}

	@Override
	public CHMMediaData getData(EnumIHMMediaFilterDataType type, String Tag) {
		return null;
	}

	@Override
	public EnumIHMMediaFilterType getFilterType() {
		return EnumIHMMediaFilterType.Output;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public boolean insertPin(IHMMediaFilter pin, boolean isInputPin) {
		return false;
	}

	@Override
	public boolean putData(CHMMediaData data) {
		return false;
	}

	@Override
	public boolean removePin(IHMMediaFilter pin, boolean isInputPin) {
		return false;
	}

	@Override
	public void run() {
		AdpcmState adpcmState = new AdpcmState();
		// 960 bytes are 480 16-bit samples, or 60 ms at 8 kHz. At 4 bits per sample these encode
		// to the 240 bytes of codeBuffer.
		byte[] readBuffer = new byte[320*3];
		byte[] codeBuffer = new byte[240];
		ByteBuffer bb;
		MediaPayload payload;
		try{
			audioRecord.startRecording();
		}catch(IllegalStateException ex){
			Log.e("CHM35xxDVRAudioRecorder","audio recorder IllegalStateException!");
			finished = true;
			return;
		}
		int len = 0;
		// The encoder state starts from zero in every recording session.
		adpcmState.stepIndex = 0;
		adpcmState.predictor = 0;
		while(!this.stopRequested){
			len = audioRecord.read(readBuffer, 0, 320*3);
			// A short read or an error code ends the loop, and the recorder is then stopped below.
			if(len!=320*3){
				Log.d("CHM35xxDVRAudioRecorder","read size less than 960, size is " + len);
				break;
			}
			// header, predictor (little endian), step index, flag, encoded samples
			bb = ByteBuffer.allocate(248);
			bb.clear();
			bb.put(header);
			// Predictor and step index are written before encode, so the header carries the state
			// this block starts from, low byte of the predictor first.
			bb.put((byte)(adpcmState.predictor&0xFF));
			bb.put((byte)((adpcmState.predictor>>8)&0xFF));
			bb.put(adpcmState.stepIndex);
			bb.put((byte)0x0);//flag
			// encode returns the updated state, which the next frame's header carries.
			adpcmState = AdpcmEncoder.encode(readBuffer, codeBuffer, 1, adpcmState);
			bb.put(codeBuffer);
			// write
			if(this.output!=null){
				payload = new MediaPayload();
				// The buffer was allocated at exactly 248 bytes and filled completely, so array()
				// is the whole frame.
				payload.argument = bb.array();
				payload.command = "35TD";
				this.output.putData(new CHMMediaData(this.id, "35C", EnumIHMMediaFilterDataType.Command, payload));
			}
			Thread.yield();
		}
		Log.d("CHM35xxDVRAudioRecorder","Leave recording thread!");
		audioRecord.stop();
		// Set last, so stopRecording returns only after audioRecord.stop has run.
		finished = true;
	}
	@Override
	public boolean setID(int id) {
		this.id = id;
		return true;
	}

}
