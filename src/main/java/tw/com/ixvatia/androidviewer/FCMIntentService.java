/*
 * Handles push messages from recorders and keeps the local push token current. onMessageReceived
 * parses the hex fields of each message and trims the message log. It then looks the sender up in
 * DvrDatabase by its listinfo key. A known sender gets a log row, a notification and broadcasts;
 * for an unknown sender, if a MAC address is stored under "NotifyID", an HTTP request with a
 * checksummed command goes back to the sender's ip and pn. onNewToken saves the first FCM token;
 * when the token changes it also clears the old "regId" entry and every recorder's push setting.
 */
package tw.com.ixvatia.androidviewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.data.MessageLogDatabase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import tw.com.ixvatia.dvr.DvrDatabase;

public class FCMIntentService extends FirebaseMessagingService {

    /**
     * Returns the index of the lowest 1 bit, checking bits 0 to 15 only; 0x0C gives 2, while 0 or
     * a value with no bits below 16 gives -1.
     */
    public int lowestSetBitIndex(int val){
        if(val==0)
            return -1;
        for(int i=0; i<16; i++){
            if((val & (1<<i))!=0)
                return i;
        }
        return -1;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every field is read from the data payload; the five hex fields must be present and
        // parseable, or Long/Integer.valueOf throws before any row is written or notification
        // shown.
        String msg = remoteMessage.getData().get("msg");
        String alarmtimehex = remoteMessage.getData().get("alarmtime");
        String typehex = remoteMessage.getData().get("type");
        String listinfohex = remoteMessage.getData().get("listinfo");
        String chhex = remoteMessage.getData().get("ch");
        String pthex = remoteMessage.getData().get("pt");
        String ip = remoteMessage.getData().get("ip");
        String pn = remoteMessage.getData().get("pn");

        MessageLogDatabase msgdb = new MessageLogDatabase(this);
        Cursor myCursor = msgdb.queryAllMessages();
        // keep the message log at no more than about 200 entries
        if(myCursor.getCount()>200){
            // Only one row is removed per incoming message, the last one in the order
            // queryAllMessages returns.
            myCursor.moveToLast();
            int idColumn = myCursor.getColumnIndex("_id");
            if(idColumn>=0){
                msgdb.deleteMessage(myCursor.getLong(idColumn));
            }
        }
        myCursor.close();
        long alarmtime = Long.valueOf(alarmtimehex, 16);
        int type = Integer.valueOf(typehex, 16);
        // listinfo is parsed as a long and then narrowed, so a full 32-bit value such as
        // "FFFFFFFF" becomes -1 instead of overflowing Integer.valueOf.
        int listinfo = (int) Long.valueOf(listinfohex, 16).longValue();
        int pt = Integer.valueOf(pthex, 16);
        int ch = Integer.valueOf(chhex, 16);


        SimpleDateFormat myDateFmt =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        GregorianCalendar myCalendar = new GregorianCalendar();
        // alarmtime is the DVR's wall clock counted as UTC
        myDateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // alarmtime is in seconds; multiplying by 1000 gives the milliseconds the calendar
        // expects, so alarmtime 60 formats as one minute past the epoch.
        myCalendar.setTimeInMillis(alarmtime*1000);
        String myTime = myDateFmt.format(myCalendar.getTime());
        DvrDatabase dvrdb = new DvrDatabase(this);
        // The recorder row is matched on listinfo; whether it exists decides between notifying and
        // the unregister request below.
        Cursor mycur = dvrdb.getDvrByKey(listinfo);
        if(mycur.moveToFirst()){
            // The log row is written before any notification so its id can be passed to the
            // activity as MessageIndex.
            long messageId = msgdb.insertMessage(msg, alarmtime, type, listinfo, myTime, pt, ch, ip ,pn);
            long dvrId = mycur.getLong(mycur.getColumnIndex("_id"));
            if(type==200){
                String name = mycur.getString(mycur.getColumnIndex("Name"));
                String address = mycur.getString(mycur.getColumnIndex("Address"));
                String port = mycur.getString(mycur.getColumnIndex("Port"));
                String username = mycur.getString(mycur.getColumnIndex("UserName"));
                String password = mycur.getString(mycur.getColumnIndex("Password"));
                int showAllChannel = mycur.getInt(mycur.getColumnIndex("ShowAllChannel"));
                int defaultConn = mycur.getInt(mycur.getColumnIndex("DefaultConnection"));

                // The row is written back with the values just read, except that 0 is passed in
                // the slot ahead of listinfo.
                dvrdb.updateDvr(dvrId, name, address, port, username, password, 0, listinfo, showAllChannel, defaultConn);

                // Announces the rewritten recorder row with the DVRLISTCHANGE action.
                Intent listIntent = new Intent("tw.com.ixvatia.androidviewer.DVRLISTCHANGE");
                sendBroadcast(listIntent);
            }
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder mBuilder;
            int sdk = Build.VERSION.SDK_INT;

            NotificationChannel channel;

            // Type 4 gets its own channel with the packaged doorbell sound; all other types share
            // the "aquila_high" channel with the default sound.
            if(type==0x04) {
                channel = new NotificationChannel("aquilaDoorbell_high", "aquilaDoorbell_high", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Aquila Doorbell Notify High");
                channel.enableLights(true);
                channel.enableVibration(true);
                Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.doorbell);
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {
                channel = new NotificationChannel("aquila_high", "aquilaAPP_high", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Aquila Notify High");
                channel.enableLights(true);
                channel.enableVibration(true);
            }

            // Creating a channel whose id already exists does not change its settings, so later
            // edits to sound or importance here do not reach installs that already have the
            // channel.
            if(mNM !=null) {
                mNM.createNotificationChannel(channel);
            }

            String CHANNEL_ID = channel.getId();

            mBuilder = new Notification.Builder(FCMIntentService.this, CHANNEL_ID);

            mBuilder.setSmallIcon(R.drawable.icon);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(FCMIntentService.this.getResources(), R.drawable.icon));

            mBuilder.setPriority(Notification.PRIORITY_HIGH);

            // Setting the current time as the action makes each Intent differ under PendingIntent
            // matching, so with request code 0 a new notification does not overwrite the extras of
            // an earlier one.
            Intent actIntent = new Intent();
            actIntent.setAction(Long.toString(System.currentTimeMillis()));
            actIntent.setComponent(new ComponentName("tw.com.ixvatia.androidviewer",
                    "tw.com.ixvatia.androidviewer.ADvrViewerActivity"));
            Bundle myActBundle = new Bundle();
            myActBundle.putLong("DeviceIndex", dvrId);
            // EventTime is the alarm time minus pt, e.g. alarmtime 1000 and pt 30 give 970;
            // EventChannel is the lowest set bit of ch, so ch 0x0C opens channel 2.
            myActBundle.putInt("EventTime", (int) (alarmtime - pt));
            myActBundle.putInt("EventChannel", lowestSetBitIndex(ch));
            myActBundle.putLong("MessageIndex", messageId);
            myActBundle.putInt("EventType", type);
            actIntent.putExtras(myActBundle);


            PendingIntent pendingIntent;
            // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added
            // there.
            if (sdk >= 31) {
                pendingIntent = PendingIntent.getActivity(this, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(msg);
            mBuilder.setContentIntent(pendingIntent);

            // Type 4 also broadcasts the same extras plus the message text under the DOORBELL
            // action.
            if(type == 0x04) {
                Bundle myBundle = new Bundle();
                myBundle.putLong("DeviceIndex", dvrId);
                myBundle.putInt("EventTime", (int) (alarmtime - pt));
                myBundle.putInt("EventChannel", lowestSetBitIndex(ch));
                myBundle.putLong("MessageIndex", messageId);
                myBundle.putString("MESSAGE", msg);
                myBundle.putInt("EventType", type);
                Intent myintent = new Intent("tw.com.ixvatia.androidviewer.DOORBELL");
                myintent.putExtras(myBundle);
                this.sendBroadcast(myintent);
            }
            mBuilder.setAutoCancel(true);
            Notification notification = mBuilder.build();
            if (mNM != null) {
                // The id is the low 32 bits of the current time, so notifications posted at
                // different milliseconds stack instead of replacing each other.
                mNM.notify((int) System.currentTimeMillis(), notification);
            }

            // Sent after every logged message under the MSGLISTCHANGE action.
            Intent listIntent = new Intent("tw.com.ixvatia.androidviewer.MSGLISTCHANGE");
            sendBroadcast(listIntent);

        }else{
            // unknown device: ask it to stop sending notifications to this app
            SharedPreferences sharedPref = getSharedPreferences("NotifyID", Context.MODE_PRIVATE);
            // Without a stored MAC address nothing is sent and the message is dropped.
            if(sharedPref.contains("DeviceMacAddress")){
                String mymacaddress = sharedPref.getString("DeviceMacAddress", "");
                String url = "http://" + ip + ":" + pn + "/extendfunc?Func=01&Code=";
                // cmd is "Num=04", then the raw listinfo hex, the MAC address and the low 32 bits
                // of the current time as eight hex digits.
                String cmd = "Num=04" + listinfohex + mymacaddress+ "&Time=" +
                        String.format("%08X", (int) System.currentTimeMillis());
                byte[] cmdBytes = null;
                try {
                    cmdBytes = cmd.getBytes("US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                // The checksum is the sum of the command's ASCII bytes; Code is 0xFFFF minus that
                // sum in four hex digits, so a sum of 0x1234 gives "EDCB", and if encoding fails
                // the sum stays 0 and Code is "FFFF".
                int checksum = 0;
                if(cmdBytes!=null) {
                    for(int i=0, len=cmdBytes.length; i<len; i++) {
                        checksum += cmdBytes[i];
                    }
                }
                url = url + String.format("%04X", 0xFFFF - checksum);
                url = url + "&" + cmd;
                // openConnection does not contact the recorder; the request goes out at
                // getResponseCode, and any status other than 200 is ignored without a log line.
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                } catch (IOException e) {
                    Log.i("===FCMIntentService===", "Unregister fail!");
                }
                if (urlConnection != null) {
                    try {
                        int statusCode = urlConnection.getResponseCode();
                        if (statusCode == 200) {
                            Log.i("===FCMIntentService===", "Unregister ok!");
                        }
                    } catch (IOException e) {
                        Log.i("===FCMIntentService===", "Unregister fail!");
                    }
                }
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
            }
        }
        // Both cursors and databases are closed on either branch, after all reads from mycur are
        // done.
        mycur.close();
        dvrdb.close();
        msgdb.close();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        SharedPreferences refPref = getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE);
        // An empty stored value means no token yet, so the new one is saved with nothing else
        // reset.
        if(refPref.getString("regIdFCM", "").equals("")){
            SharedPreferences.Editor myEditor = refPref.edit();
            myEditor.putString("regIdFCM", s);
            myEditor.apply();
            Log.d("===FCMIntentService===", "FCM got new token."+s);
        }else{
            // Only a token that differs from the stored one triggers the reset; receiving the same
            // token again does nothing.
            if(!s.equals(refPref.getString("regIdFCM", ""))){
                SharedPreferences.Editor fcmEdit = refPref.edit();
                SharedPreferences sharedPref = getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
                SharedPreferences.Editor gcmEdit = sharedPref.edit();
                fcmEdit.putString("regIdFCM", s);
                fcmEdit.apply();
                gcmEdit.putString("regId", "");
                gcmEdit.apply();

                Log.d("===FCMIntentService===", "Refresh FCM token : " + s + ", clear GCM token");
                // clearPushNotify runs on every recorder because registrations made with the old
                // token no longer reach this install.
                DvrDatabase myDvrDb = new DvrDatabase(this);
                myDvrDb.clearPushNotify();
                myDvrDb.close();

                Intent myIntent = new Intent("tw.com.ixvatia.androidviewer.DVRLISTCHANGE");
                this.sendBroadcast(myIntent);
            }

        }
    }
}
