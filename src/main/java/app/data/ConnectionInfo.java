package app.data;

/**
 * Mutable connection settings. The fields are Strings and primitives, so the shallow clone shares
 * nothing that can change.
 */
public class ConnectionInfo implements Cloneable {
    private String address, name;
    private int port;
    private boolean enabled;

    public ConnectionInfo(boolean enabled, String name, String address, int port) {
        this.enabled = enabled;
        this.name = name;
        this.address = address;
        this.port = port;
    }

    @Override
    public ConnectionInfo clone() {
        try {
            return  (ConnectionInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return new ConnectionInfo(enabled, name, address, port);
        }
    }

    public String getAddress() {
        return address;
    }
    public int getPort() {
        return port;
    }
    public String getName() {
        return name;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setName(String name) {
        this.name = name;
    }
}
