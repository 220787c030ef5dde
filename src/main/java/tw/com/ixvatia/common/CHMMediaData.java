/*
 * Carries one unit of data between media filters: an ID, a tag and a data type that a filter uses
 * to accept or refuse it, plus the payload object. AbstractMediaFilter.putData reads _DataType and
 * _Tag to choose between deliver and refusal, and every field is public and mutable.
 */
package tw.com.ixvatia.common;

/**
 * 
 * The data exchange object between media filters
 * 
 * 
 */
public final class CHMMediaData {
	/**
	 * Data ID of this data.
	 */
	public int   _ID            = 0;
	/**
	 * Tag of this data. For example AllAcceptTag = "All"
	 */
	public String _Tag          = null;
	/**
	 * Data type of this data. Don't try to use the IHMMediaFilter.EnumIHMMediaFilterDataType.None.
	 */
	public IHMMediaFilter.EnumIHMMediaFilterDataType _DataType  = IHMMediaFilter.EnumIHMMediaFilterDataType.None;
	/**
	 * The user-defined object/byte[]/Bitmap / CVideoFrame /.../.., 
	 * We encourage user using _Data to put one object only rather then 2D image/array data.  
	 */
	public Object _Data         = null;
	
	/**
	 * Construct an empty CHMMediaData object.
	 */
	public CHMMediaData() {		
	};
	
	/**
	 * Construct a new CHMMediaData object.
	 */
	public CHMMediaData(int ID, String Tag, IHMMediaFilter.EnumIHMMediaFilterDataType DataType, Object Data) {
		// Arguments are stored as given, nulls included; nothing here keeps DataType from being
		// None.
		_ID       = ID;
		_Tag      = Tag;
		_DataType = DataType;
		_Data     = Data;
	}
	
	/**
	 * Remove the source byte[]/Bitmap object.  
	 */
	protected void finalize() {
		_Data = null;
	}
	
}
