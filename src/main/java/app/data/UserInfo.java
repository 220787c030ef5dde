/*
 * Mutable holder for one user entry that the setup screen edits through the setters. clone gives a
 * separate object, so setters on the copy leave the original's fields unchanged.
 */
package app.data;

/**
 * One user entry of the DVR, as the user setup screen edits it. The fields are Strings and
 * primitives, so the shallow clone shares nothing that can change.
 */
public class UserInfo implements Cloneable {
    private String password, name;
    private int permissions;
    private boolean enabled;

    public UserInfo(boolean enabled, String name, String password, int permissions) {
        this.enabled = enabled;
        this.name = name;
        this.password = password;
        this.permissions = permissions;
    }

    @Override
    public UserInfo clone() {
        // super.clone succeeds because the class implements Cloneable. The catch builds an equal
        // copy by hand, so callers handle no checked exception.
        try {
            return  (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return new UserInfo(enabled, name, password, permissions);
        }
    }

    public String getPassword() {
        return password;
    }
    public int getPermissions() {
        return permissions;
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
    public void setPassword(String password) {
        this.password = password;
    }
    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }
    public void setName(String name) {
        this.name = name;
    }
}
