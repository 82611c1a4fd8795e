/*
 * Handles Firebase messages whose data payload carries "hwid" and "tlv" strings. The hwid is
 * parsed as hex and the tlv is scanned for any non-'0' character. If one is found and an engine is
 * set, both go to MultiDevEngine.nativeExecTlv. Independently, the tlv is saved in DataBase under
 * the device name looked up by the raw hwid string. For a notification payload, the body is only
 * logged.
 */
package pl.pelmebex.PrimaGO2;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyPushService extends FirebaseMessagingService
{
	public String TAG = "devlog";
	/**
	 * Static, so an engine set through any instance is seen by whichever service instance the
	 * system creates to deliver messages. Cleared by clearMultiDevEngine.
	 */
	static MultiDevEngine m_multiDevEngine;
	
	public void setMultiDevEngine(MultiDevEngine m)
	{
		m_multiDevEngine = m;
	}
	public void clearMultiDevEngine()
	{
		m_multiDevEngine = null;
	}
	
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d(TAG, "From: " + message.getFrom());
        // Check if message contains a data payload.
    
        if (message.getData().size() > 0)
        {
            Log.d(TAG, "Message data: " + message.getData());
            Map<String,String> m = message.getData();
    
            String hwIdStr = m.get("hwid");
            String tlvStr = m.get("tlv");
            Log.d(TAG, "hwIdStr: " + hwIdStr);
            Log.d(TAG, "tlvStr: " + tlvStr);
            
            int hwIdInt = 0;
    
            boolean nonZeroTlv = false;
    
            try
            {
                // Parsed as a long in base 16 and then narrowed. For example, "1A" gives 26 and
                // "FFFFFFFF" gives 4294967295, which becomes -1 as an int. A parse failure leaves
                // 0, which is still forwarded.
                hwIdInt = (int) Long.parseLong(hwIdStr.trim(), 16);
            }
            catch (NumberFormatException nfe)
            {
                Log.d(TAG, "NumberFormatException: hwIdStr");
            }
            // Only forward the TLV to the engine if it contains any non-'0' character
            for( int i = 0; i < tlvStr.length(); ++i)
            {
                if( tlvStr.charAt(i) != '0' )
                {
                    nonZeroTlv = true;
                    break;
                }
            }
            if( nonZeroTlv )
			{
				Log.v(TAG, GlobalDef.At());
                if( m_multiDevEngine!= null )
				{
					Log.v(TAG, GlobalDef.At());
                    m_multiDevEngine.nativeExecTlv( hwIdInt, tlvStr );
				}
            }
            
            // Runs whether or not the TLV was forwarded. The lookup uses the hwid string as
            // received, not the parsed int.
            DataBase db = DataBase.getInstance(getApplicationContext());
            String dev_name = db.getDevNameByHwId(hwIdStr);
            // Stores nothing when the lookup returns an empty name.
            if( !"".equals(dev_name) )
			{
				Log.v(TAG, GlobalDef.At());
                db.setStateTlvN( dev_name, tlvStr );
			}
                
        }
    
        // Check if message contains a notification payload.
        if (message.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }
}
