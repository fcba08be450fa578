package com.priletia.vmscity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS. Registration sends the auth key to the user's own number, so the key
 * comes back here; a message whose text is PubVar.Profile.AuthKey marks the number as verified.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus) {
				SmsMessage message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
						: SmsMessage.createFromPdu((byte[]) pdu);
				if (message.getMessageBody().trim().equals(PubVar.Profile.AuthKey.trim())) {
					PubVar.AppSettings.SMSVerified = true;
				}
			}
		} catch (Exception e) {
			Logger.log("[SmsReceiver] *ERROR* IN $onReceive$ :: error = " + e.toString(), true);
		}
	}
}
