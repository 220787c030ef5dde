package tw.com.ixvatia.dvr;

/**
 * <p>
 * Title: 服務端組態參數
 * </p>
 */
public abstract class DvrSettingsBase {
	/**
	 * 資料
	 */
	protected byte[] data;
	
	/**
	 * 資料儲存者
	 */
	protected DataReader store = null;
	
	/**
	 * 組態參數類別
	 */
	protected String category = "unknown";

	/**
	 * 建構子
	 * <p>
	 * 觸發虛擬函式onInit
	 * </p>
	 * @param data 資料
	 */
	public DvrSettingsBase(byte[] data){
		this.data = data;
		// onInit runs inside the superclass constructor, before subclass field initializers, so
		// subclass fields are still at their defaults here.
		onInit();
	}
	
	/**
	 * 是否可用?
	 * @return true - 可用; false - 不可用
	 */
	protected abstract boolean isAvailable();

	/**
	 * 初始化
	 */
	protected abstract void onInit();

	/**
	 * 置入讀取儲存者
	 * @param dr 資料儲存者
	 */
	public final void attachStore(DataReader dr) {
		store = dr;
		// The raw data goes to the store only when the subclass reports it available. Otherwise it
		// is discarded.
		if (isAvailable())
			store.setData(data);
		else
			data = null;
	}
	
	/**
	 * 取得Byte
	 * @param keyName 鍵值名稱
	 * @param defV 預設值
	 * @return Byte
	 */
	public final byte getByte(String keyName, byte defV) {
		// Without a store the result is 0, not defV. The same holds for every getter below.
		if (store == null) return 0;
		return store.getByte(category, keyName,defV);
	}
	
	/**
	 * 取得Int
	 * @param keyName 鍵值名稱
	 * @param defV 預設值
	 * @return Int
	 */
	public final int getInt(String keyName, int defV) {
		if (store == null) return 0;
		return store.getInt(category, keyName,defV);
	}
	
	/**
	 * 取得Long
	 * @param keyName 鍵值名稱
	 * @param defV 預設值
	 * @return Long
	 */
	public final long getLong(String keyName, long defV) {		
		if (store == null) return 0;
		return store.getLong(category, keyName,defV);
	}

	protected void finalize() {
		store = null;	
		data = null;		
	}
	
	/**
	 * 取得Short
	 * @param keyName 鍵值名稱
	 * @param defV 預設值
	 * @return Short
	 */
	public final short getShort(String keyName, short defV) {	
		if (store == null) return 0;
		return store.getShort(category, keyName,defV);
	}
	
	/**
	 * 取得類別
	 * @return 類別
	 */
	public final String getCategory()	{
		return category;
	}
}
