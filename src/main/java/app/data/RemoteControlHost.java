/*
 * One callback through which the pads send key packets and read density and relay states, without
 * depending on a concrete activity.
 */
package app.data;

/**
 * The activity that hosts the remote-control pads: it sends their key packets to the DVR and gives
 * the display density and the state of each relay key (0 disabled, 1 on, 2 off).
 */
public interface RemoteControlHost {
    void writeBytes(byte[] bytes);
    float getDisplayDensity();
    int getRelayState(int relay);
}
