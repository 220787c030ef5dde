package app.data;

/**
 * Receives raw bytes and exposes a volume and a per-channel level.
 */
public interface StreamSink {
    void writeBytes(byte[] bytes);
    float getVolume();
    int getLevel(int channel);
}
