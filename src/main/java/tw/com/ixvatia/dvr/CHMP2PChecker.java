/*
 * Finds out how to reach a DVR from its stored or given address and reports the outcome to
 * observers. An address containing a dot is reported at once under event PETI with no data. Any
 * other address must be 20 characters long. Its P2P key comes from the cached database record
 * while that record has not expired, or otherwise from a POST to a key query service. The key is
 * then rearranged with decodeKey, Base64-decoded and sent under event PEQS. Observers must be
 * added before checkP2PInfo or checkP2PInfoWithAddress is called, because notification happens
 * inside those calls.
 */
package tw.com.ixvatia.dvr;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import network.P2PKeyQueryClient;

import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

public class CHMP2PChecker implements IObservable
{
    protected String mDeviceName;
    protected String mDeviceAddress;
    protected String mDevicePort;
    protected String mDeviceUserName;
    protected String mDevicePassword;
    protected Integer mDeviceShowAllChannel;
    protected Integer mIsDefaultConnection;
    protected String mP2PKey = null;
    /**
     * Seconds since the epoch, compared with the current time in seconds.
     */
    protected Integer mP2PExpireDate;
    protected long mID;
    /**
     * Sent as the odm parameter of the key query; each check call overwrites it.
     */
    protected int mOdmType = 1;

    /**
     * Holds observer and event pairs, managed by the same add, remove and notify logic as
     * CObservableMachine.
     */
    protected ArrayList<CObserverContainer> observerList = new ArrayList<CObserverContainer>();

    public CHMP2PChecker()
    {

    }

    private final synchronized void cleanObserverList() {
        observerList.clear();
    }

    // Reverses (key == 0) or pair-swaps (key != 0) the characters before the first '='
    private String decodeKey(String originKey, int key)
    {

        // Only the first '=' counts. It and everything after it are copied unchanged, and the
        // result always has the input's length.
        int classpos = originKey.indexOf("=");

        char[] array = new char[originKey.length()];
        // Key 0 with no '=' reverses the whole string, so "abcd" becomes "dcba"; with an '=' only
        // the part before it is reversed, so "abc=x" becomes "cba=x".
        if(key == 0)
        {
            if(classpos == -1)
            {
                int count = originKey.length()-1;
                for(int i=0 ; i<originKey.length() ; i++)
                {

                    array[count] = originKey.charAt(i);
                    count--;
                }
            }
            else
            {
                int count = classpos-1;
                for(int i=0 ; i<classpos ; i++) {
                    array[count] = originKey.charAt(i);
                    count--;
                }

                for(int i=classpos ; i<originKey.length() ; i++)
                    array[i] = originKey.charAt(i);
            }
        }
        else
        {
            if(classpos == -1)
            {
                // Adjacent pairs are swapped and an odd final character stays in place: "abcd"
                // becomes "badc" and "abcde" becomes "badce".
                if(originKey.length()%2 == 0)
                {
                    for(int i =0; i< originKey.length() ; i+=2)
                    {
                        array[i] = originKey.charAt(i+1);
                        array[i+1] = originKey.charAt(i);
                    }
                }
                else
                {
                    for(int i =0; i< originKey.length()-1; i+=2)
                    {
                        array[i] = originKey.charAt(i+1);
                        array[i+1] = originKey.charAt(i);
                    }
                    array[originKey.length()-1] = originKey.charAt(originKey.length()-1);
                }
            }
            else
            {
                // The same pair swap is limited to the part before '=': "abc=x" becomes "bac=x",
                // and "abcd=x" becomes "badc=x".
                if((classpos % 2) != 0)
                {
                    for(int i = 0;  i < classpos-1 ; i+=2)
                    {
                        array[i] = originKey.charAt(i + 1);
                        array[i + 1] = originKey.charAt(i);
                    }
                    array[classpos-1] = originKey.charAt(classpos-1);
                }

                else
                {
                    for(int i=0 ; i<classpos ; i+=2) {
                        array[i] = originKey.charAt(i + 1);
                        array[i + 1] = originKey.charAt(i);
                    }
                }

                for(int i=classpos ; i<originKey.length() ; i++)
                    array[i] = originKey.charAt(i);
            }
        }

        return new String(array);
    }

    public boolean checkP2PInfo(Context context, long id, int odmType)
    {
        DvrDatabase db = new DvrDatabase(context);
        Cursor cursor = db.getDvr(id);

        mOdmType = odmType;
        mID = id;

        // A missing row returns false and notifies no one.
        if(cursor.getCount() == 0){
            cursor.close();
            db.close();
            return false;
        }


        // Kept in seconds to match the stored expiry value.
        long now = System.currentTimeMillis()/1000;
        cursor.moveToFirst();
        mDeviceName = cursor.getString(cursor.getColumnIndex("Name"));
        mDeviceAddress = cursor.getString(cursor.getColumnIndex("Address"));
        mDevicePort = cursor.getString(cursor.getColumnIndex("Port"));
        mDeviceUserName = cursor.getString(cursor.getColumnIndex("UserName"));
        mDevicePassword = cursor.getString(cursor.getColumnIndex("Password"));
        mDeviceShowAllChannel = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
        mP2PKey = cursor.getString(cursor.getColumnIndex("P2PKey"));
        mP2PExpireDate = cursor.getInt(cursor.getColumnIndex("P2PKeyExpireDate"));

        cursor.close();
        db.close();
        // An address with a dot is treated as directly reachable and needs no key.
        if(mDeviceAddress.contains(".") == false) {

            P2PKeyQueryClient client = new P2PKeyQueryClient();

            // An address with no dot and any other length returns false without notification.
            if(mDeviceAddress.length() != 20)
                return false;

            // The parity of the last character's code picks the decodeKey mode: '7' (code 55)
            // gives 1, the pair swap, and '4' (code 52) gives 0, the reversal.
            int deviceType = mDeviceAddress.charAt(19);
            deviceType = deviceType % 2;

            // The cached key is used while now is before its expiry. With expiry 1000, now 999
            // uses the cache, and now 1000 makes a fresh query.
            if((mP2PKey != null) && (now < mP2PExpireDate))
            {
                String newKey = decodeKey(mP2PKey, deviceType);
                try {
                    // US-ASCII is a charset every Java platform must support, so the catch is not
                    // expected to run. The decoded bytes become a String in the platform default
                    // charset.
                    byte[] buffer = Base64.decode(newKey.getBytes("US-ASCII"), Base64.DEFAULT);
                    newKey = new String(buffer);
                }catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                notifyObserver("PEQS", newKey);
                return true;
            }

            String url = "http://p2p.service.example/keyquery.php";

            String param = "key1="+mDeviceAddress+"&odm="+mOdmType;

            // Every failure below ends in false with no notification: no response, no status, a
            // non-zero status, or a missing field caught as a JSONException.
            JSONObject response = client.request(url, "POST", param);
            if ((response != null) && (response.has("status")))
            {
                try
                {
                    int status = response.getInt("status");
                    if (status == 0)
                    {
                        String key = response.getString("key1");
                        int type = response.getInt("type");
                        int date = response.getInt("ExpireDate");

                        DvrDatabase db1 = new DvrDatabase(context);
                        // The key is stored before decoding so that the cached branch above can
                        // decode it the same way on a later call.
                        db1.setP2PKey(mID,key, type, date);
                        db1.close();
                        String newKey = decodeKey(key, deviceType);
                        try {
                            byte[] buffer = Base64.decode(newKey.getBytes("US-ASCII"), Base64.DEFAULT);
                            newKey = new String(buffer);
                        }catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }

                        notifyObserver("PEQS", newKey);
                        return true;
                    }
                }
                catch (JSONException localJSONException)
                {
                }
            }
            return false;
        }
        else {
            notifyObserver("PETI", null);
            return true;
        }
    }

    /**
     * Follows the same flow as checkP2PInfo for an address that is not in the database. There is
     * no cached key and nothing is written back, so every call with a 20-character address queries
     * the service.
     */
    public boolean checkP2PInfoWithAddress(String address, int odmType)
    {
        mOdmType = odmType;
        mDeviceAddress = address;

        if(mDeviceAddress.contains(".") == false) {
            long now = System.currentTimeMillis()/1000;
            P2PKeyQueryClient client = new P2PKeyQueryClient();

            if(mDeviceAddress.length() != 20)
                return false;
            int deviceType = mDeviceAddress.charAt(19);
            deviceType = deviceType % 2;

            String url = "http://p2p.service.example/keyquery.php";

            String param = "key1="+mDeviceAddress+"&odm="+mOdmType;

            JSONObject response = client.request(url, "POST", param);
            if ((response != null) && (response.has("status")))
            {
                try
                {
                    int status = response.getInt("status");
                    if (status == 0)
                    {
                        String key = response.getString("key1");
                        // A response missing type or ExpireDate still fails here through the
                        // JSONException catch and returns false.
                        int type = response.getInt("type");
                        int date = response.getInt("ExpireDate");

                        String newKey = decodeKey(key, deviceType);
                        try {
                            byte[] buffer = Base64.decode(newKey.getBytes("US-ASCII"), Base64.DEFAULT);
                            newKey = new String(buffer);
                        }catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                        notifyObserver("PEQS", newKey);
                        return true;
                    }
                }
                catch (JSONException localJSONException)
                {
                }
            }
            return false;
        }
        else {
            notifyObserver("PETI", null);
            return true;
        }
    }


    @Override
    public void addObserver(IObserver observer, String eventType) {
        CObserverContainer tobC = new CObserverContainer(observer, eventType);
        observerList.add(tobC);
    }

    @Override
    protected void finalize() throws Throwable {
        cleanObserverList();
        super.finalize();
    }

    @Override
    public void notifyObserver(String eventType, Object updateData) {
        // Iterates a snapshot, so an observer that changes registrations from inside update does
        // not break the loop.
        CObserverContainer[] list = observerList.toArray(new CObserverContainer[observerList.size()]);
        for (CObserverContainer obc : list) {
            if (obc.checkEvent(eventType))
                obc.update(this, eventType, updateData);
        }
    }

    @Override
    public void removeObserver(IObserver observer, String eventType) {
        CObserverContainer tob = new CObserverContainer(observer, eventType);
        // Matches through CObserverContainer.equals and removes only the first equal pair.
        observerList.remove(tob);
    }
}
