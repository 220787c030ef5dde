/*
 * Defines media filters that form a chain: a filter is linked to the next one through
 * connectOutput or connectInput, receives CHMMediaData through putData, and accepts or refuses
 * each item by its data type and tag through checkAccept. The filter types Input, Output and IO
 * decide which links are allowed, and CHMMediaData carries its data type from
 * EnumIHMMediaFilterDataType.
 */
package tw.com.ixvatia.common;

import java.util.ArrayList;

/**
 * IHMMediaFilter is the interface standard for media filters
 * 
 * 
 */
public interface IHMMediaFilter {
	/**
	 * All tag.If receive the data and have the tag match this, always receive the tag
	 */
	public static final String AllAcceptTag   = "All";

	/**
	 * Tag for generic raw data.
	 */
	public static final String GenericDataTag = "Raw";
	
	/**
	 * Filter type. Currently, only Input/Output/IO ...
	 */
	public enum EnumIHMMediaFilterType  {
		/**
		 * AbstractMediaFilter links downstream only to Input or IO filters and takes upstream only
		 * from Output or IO filters.
		 */
		Input, 
		Output,
		IO
	};

	/**
	 * Data type. Currently, 
	 * 
	 * None; Don't use this
	 * 
	 * Command  has been supported;
	 * Data     has been supported;
	 * PriorityData has been supported;
	 * 
	 * Audio    Don't use this now;
	 * Video    Don't use this now; 
	 * <br>     There is no need to use either Audio or Video.
	 * 	The User can define the three tags they want since then.
	 * 	user-defined tag:
	 * 	eg.1 RTSPAudio RTSPVideo<br>
	 * 	eg.2 iQAudio   iQVideo
	 */
	public enum EnumIHMMediaFilterDataType  {
		/**
		 * This is the default of CHMMediaData._DataType, so an object built with the no-argument
		 * constructor carries None until the field is set.
		 */
		None,
		
		Command,
		
		Data,

		Video,

		Audio,
		
		PriorityData,

		CounterData		
	};
	
	/**
	 * Get the filter ID , return the ID
	 */
	public int                       getID();
	
	/**
	 * Set the filter ID
	 * @param ID the new ID
	 * @return true
	 */	
	public boolean                   setID(int ID);

	/**
	 * Get the current Media Filter Type
	 */
	public EnumIHMMediaFilterType getFilterType(); 

	/**
	 * Get sourceData
	 * @param DataType nearly never use
	 * @param Tag      nearly never use except the user-defined data
	 */	
	public CHMMediaData             getData(EnumIHMMediaFilterDataType DataType, String Tag);

	/**
	 * Input data
	 * @param Data all source data
	 */	
	public boolean               putData(CHMMediaData Data);

	/**
	 * Get the data supported by the current Media Filter
	 */
	public ArrayList<CHMMediaData>   enumCapability();

	/**
	 * Check data tag
	 * @return true if the data is accepted
	 */
	public boolean                checkAccept(EnumIHMMediaFilterDataType DataType, String Tag);

	/**
	 * Connect to input pin in order to receive data    
	 */
	public boolean                connectInput(IHMMediaFilter MediaFilter); 
	
	/**
	 * Connection to outpin to output data
	 */
	public boolean                connectOutput(IHMMediaFilter MediaFilter);

	/**
	 * insert a pin  
	 */
	public boolean                insertPin(IHMMediaFilter pin, boolean isInputPin);

	/**
	 * AbstractMediaFilter returns false from both insertPin and removePin.
	 */
	public boolean                removePin(IHMMediaFilter pin, boolean isInputPin);
}
