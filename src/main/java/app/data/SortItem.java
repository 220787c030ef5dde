/*
 * Immutable value for one reorder row. The constructor sets all three fields once, and afterwards
 * they are only read.
 */
package app.data;

/**
 * One row of the reorder list: its drag-handle icon, the DVR name and the DVR's row id.
 */
public class SortItem {
    private final int iconResId;
    private final String name;
    private final long id;

    public SortItem(int iconResId, String name, long id) {
        this.iconResId = iconResId;
        this.name = name;
        this.id = id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
}
