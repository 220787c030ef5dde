/*
 * Bridges a TCP socket into a chain of media filters. connect opens the socket with a ten-second
 * timeout, wraps it in buffered streams and starts a reader thread that runs run, which hands each
 * received chunk to the single downstream filter as tagged data through deliverData. Data pushed
 * in by an upstream filter through putData is written to the socket if its type and tag match.
 * Connect, send and receive failures are reported to registered observers as text messages rather
 * than thrown. The stopped flag, set by close and read by the reader thread, ends the receive
 * loop.
 */
package media.net;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.CObservableMachine;
import tw.com.ixvatia.common.IHMMediaFilter;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

public final class NetClient implements IHMMediaFilter, Runnable, IObservable {
    int filterId = 0;
    IHMMediaFilter nextFilter = null;
    /**
     * Volatile so that the reader thread sees a stop set by close from another thread.
     */
    volatile boolean stopped = false;
    java.net.Socket socket = null;
    java.io.BufferedInputStream inputStream = null;
    java.io.BufferedOutputStream outputStream = null;
    private CObservableMachine observers = new CObservableMachine();
    Thread readerThread = null;

    /**
     * Stamped on every chunk sent downstream and required of incoming data by checkAccept; being
     * static, a change applies to all instances at once.
     */
    public static String tag = "Raw";

    /**
     * Writes the whole backing array regardless of position and limit, which matches how putData
     * wraps a full byte array; flush pushes it past the buffer at once. Without a socket or stream
     * it writes nothing.
     */
    private void sendBuffer(ByteBuffer bb) throws IOException {
        if (this.socket != null) {
            if (this.outputStream != null) {
                byte[] b = bb.array();
                this.outputStream.write(b);
                this.outputStream.flush();
            }
        }
    }

    /**
     * stopped is set first so the reader loop exits; closing the socket also makes a read already
     * blocked in the reader thread fail. connect calls this to drop any earlier connection.
     */
    public void close() throws IOException {
        this.stopped = true;
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
            Log.i("CHMNetClient", "Socket Closed!");
        }
        if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
        }
        if (this.outputStream != null) {
            this.outputStream.close();
            this.outputStream = null;
        }
        if (this.readerThread != null) {
            this.readerThread.interrupt();
            this.readerThread = null;
        }
    }

    public void addObserver(IObserver observer, String tag) {
        this.observers.addObserver(observer, tag);
    }

    /**
     * On a failed or timed-out connect, observers get "Net connect fail" and false is returned; no
     * streams or thread are created.
     */
    public boolean connect(InetSocketAddress addr) throws IOException {
        this.close();
        this.socket = new java.net.Socket();
        try {
            this.socket.connect(addr, 10000);
        } catch(IOException e) {
            Log.i("CHMNetClient", "Connect failed!");
            this.notifyObserver("Net connect fail", null);
            return false;
        }
        this.inputStream = new java.io.BufferedInputStream(this.socket.getInputStream());
        this.outputStream = new java.io.BufferedOutputStream(this.socket.getOutputStream());
        if (this.socket.isConnected()) {
            Log.i("CHMNetClient", "Connected to host!");
            // close, called at the top of connect, left stopped true, so it must be cleared before
            // the reader thread starts or the loop would exit at once.
            this.stopped = false;
            this.readerThread = new Thread(this);
            this.readerThread.start();
            return true;
        }
        return false;
    }

    /**
     * The source argument is unused; without a downstream filter the bytes are dropped.
     */
    public void deliverData(Object source, byte[] b) {
        if (this.nextFilter != null) {
            CHMMediaData sd = new CHMMediaData(this.filterId, NetClient.tag, IHMMediaFilter.EnumIHMMediaFilterDataType.Data, b);
            this.nextFilter.putData(sd);
        }
    }

    public boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType iTag, String dataTag) {
        // dataTag must be non-null, since equals is called on it.
        if ((iTag == IHMMediaFilter.EnumIHMMediaFilterDataType.Data) && (dataTag.equals(NetClient.tag))) {
            return true;
        }
        return false;
    }

    public boolean connectInput(IHMMediaFilter input) {
        if (input == null) {
            return false;
        }
        // Linking is done from the other side: input is asked to make this filter its output.
        if ((input.getFilterType() == IHMMediaFilter.EnumIHMMediaFilterType.Output) || (input.getFilterType() == IHMMediaFilter.EnumIHMMediaFilterType.IO)) {
            input.connectOutput(this);
            return true;
        }
        return false;
    }

    public boolean connectOutput(IHMMediaFilter output) {
        // Passing null clears the downstream link and counts as success.
        if (output == null) {
            this.nextFilter = output;
            return true;
        }
        if ((output.getFilterType() == IHMMediaFilter.EnumIHMMediaFilterType.Input) || (output.getFilterType() == IHMMediaFilter.EnumIHMMediaFilterType.IO)) {
            this.nextFilter = output;
            return true;
        }
        return false;
    }

    /**
     * Advertises a single capability: raw data under the current tag, with no payload.
     */
    public ArrayList enumCapability() {
        ArrayList retList = new ArrayList();
        CHMMediaData t = new CHMMediaData();
        t._Data = null;
        t._DataType = EnumIHMMediaFilterDataType.Data;
        t._Tag = NetClient.tag;
        t._ID = 0;
        retList.add(t);
        return retList;
    }

    public CHMMediaData getData(IHMMediaFilter.EnumIHMMediaFilterDataType iTag, String dataTag) {
        return null;
    }

    public IHMMediaFilter.EnumIHMMediaFilterType getFilterType() {
        return IHMMediaFilter.EnumIHMMediaFilterType.IO;
    }

    public int getID() {
        return this.filterId;
    }

    public boolean insertPin(IHMMediaFilter newFilter, boolean trigger) {
        return false;
    }

    public void notifyObserver(String msg, Object param) {
        this.observers.notifyObserver(msg, param);
    }

    public boolean putData(CHMMediaData data) {
        // Rejected data returns false without notifying observers. The payload must be a byte
        // array; a failed cast is caught below and reported as a send failure.
        if (!this.checkAccept(data._DataType, data._Tag)) return false;
        try {
            sendBuffer(ByteBuffer.wrap((byte[]) data._Data));
            return true;
        } catch (Exception ex) {
            this.notifyObserver("Net send fail", null);
            return false;
        }
    }

    public void removeObserver(IObserver observer, String tag) {
        this.observers.removeObserver(observer, tag);
    }

    public boolean removePin(IHMMediaFilter removedFilter, boolean trigger) {
        return false;
    }

    // Polls the socket for available bytes and forwards them downstream until stopped.
    public void run() {
        int cnt = 0;
        byte[] buf = null;
        while (!this.stopped) {
            if (this.inputStream != null) {
                try {
                    cnt = this.inputStream.available();
                } catch (IOException e) {
                    Log.d("CHMNetClient", "Input stream was closed!");
                    this.notifyObserver("Net recv fail", null);
                }
                // With nothing ready, the read waits for the next bytes or for the end of the
                // stream, which it reports as -1.
                if (cnt == 0) {
                    // For example, with 0 bytes ready an 8192-byte buffer is used; if 300 bytes
                    // arrive, read returns 300 and only those are copied into a 300-byte array.
                    cnt = 8192;
                }
                if (cnt > 0) {
                    try {
                        buf = new byte[cnt];
                        int rrs = this.inputStream.read(buf);
                        if (rrs == -1) {
                            Log.d("CHMNetClient", "got -1 from intput stream! socket may closed!");
                            // As on an exception, the stream is dropped so the end is reported once.
                            this.inputStream = null;
                            this.notifyObserver("Net recv fail", null);
                        } else if (rrs > 0) {
                            // When the size came from available, the read normally fills the
                            // buffer exactly, and it is handed on without copying.
                            if (rrs == cnt) {
                                this.deliverData(null, buf);
                            } else {
                                byte[] nb = new byte[rrs];
                                java.lang.System.arraycopy(buf, 0, nb, 0, rrs);
                                this.deliverData(null, nb);
                                Log.d("CHMNetClient", "Recv size != check size");
                            }
                        } else if (rrs == 0) {
                            Log.d("CHMNetClient", "got 0 from intput stream!");
                        }
                    } catch (Exception e) {
                        Log.d("CHMNetClient", "Stream read exception, socket may closed!");
                        // With the stream dropped, the loop only yields until close sets stopped.
                        this.inputStream = null;
                        this.notifyObserver("Net recv fail", null);
                    }
                }
            }
            // Yields the processor between rounds, since a loop without a stream would otherwise
            // spin continuously.
            Thread.yield();
        }
    }

    public boolean setID(int id) {
        this.filterId = id;
        return true;
    }
}
