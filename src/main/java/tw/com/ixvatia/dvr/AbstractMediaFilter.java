/*
 * Base for IO media filters that pass on accepted data and hold at most one downstream link.
 * putData asks the subclass's checkAccept about the item's data type and tag and, if accepted,
 * hands the item to the subclass's deliver. connectOutput stores the downstream filter in
 * connectedFilter, while connectInput makes the upstream filter store this one. getData, insertPin
 * and removePin are final no-ops for every subclass.
 */
package tw.com.ixvatia.dvr;

import tw.com.ixvatia.common.CHMMediaData;
import tw.com.ixvatia.common.IHMMediaFilter;

public abstract class AbstractMediaFilter implements IHMMediaFilter {
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Public interface functions
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the filter ID , return the ID
     */
    public final int getID() {
        return id;
    }

    /**
     * Set the filter ID
     * @param ID the new ID
     * @return true
     */
    public final boolean setID(int ID) {
        id = ID;
        return true;
    }

    /**
     * Get the current Media Filter Type
     */
    public final EnumIHMMediaFilterType getFilterType() {
        return IHMMediaFilter.EnumIHMMediaFilterType.IO;
    }

    /**
     * Get sourceData
     * @param DataType nearly never use
     * @param Tag      nearly never use except the user-defined data
     */
    public final CHMMediaData getData(IHMMediaFilter.EnumIHMMediaFilterDataType DataType, String Tag) {
        return null;
    }

    /**
     * Input data
     * @param Data all source data
     */
    public final boolean putData(CHMMediaData Data) {
        // Data must not be null, because its fields are read before any check. A refused item
        // returns false and deliver is not called.
        if (checkAccept(Data._DataType, Data._Tag)==true) {
            deliver(Data);
            return true;
        }
        return false;
    }

    public final boolean insertPin(IHMMediaFilter pin, boolean isInputPin) {
        return false;
    }

    public final boolean removePin(IHMMediaFilter pin, boolean isInputPin) {
        return false;
    }

    public final boolean connectInput(IHMMediaFilter MediaFilter) {
        if (MediaFilter!=null) {
            // Only Output or IO filters can feed this one; an Input filter is refused with false.
            if (MediaFilter.getFilterType()!=EnumIHMMediaFilterType.Output) {
                if (MediaFilter.getFilterType()!=EnumIHMMediaFilterType.IO)
                    return false;
            }
            // Nothing is stored here; the upstream filter records this one as its connectedFilter.
            // For example, a.connectInput(b) with two subclasses of this class ends with
            // b.connectedFilter == a.
            return MediaFilter.connectOutput(this);
        }

        // A null upstream is accepted and nothing changes.
        return true;
    }

    public final boolean connectOutput(IHMMediaFilter MediaFilter) {
        // Null clears the downstream link.
        if (MediaFilter==null) {
            connectedFilter = MediaFilter;
            return true;
        }
        // An Output filter is refused and the existing link is kept.
        if (MediaFilter.getFilterType()!=EnumIHMMediaFilterType.Input) {
            if (MediaFilter.getFilterType()!=EnumIHMMediaFilterType.IO)
                return false;
        }
        connectedFilter = MediaFilter;
        return true;
    }

    @Override
    protected void finalize() {
        connectedFilter = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public abstract boolean checkAccept(IHMMediaFilter.EnumIHMMediaFilterDataType DataType, String Tag);

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected method
    //////////////////////////////////////////////////////////////////////////////////////////////////
    protected abstract void deliver(CHMMediaData Data);

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected members
    //////////////////////////////////////////////////////////////////////////////////////////////////
    protected int            id = 0;
    /**
     * Only one downstream filter is held; a later connectOutput replaces it.
     */
    protected IHMMediaFilter connectedFilter = null;
}
