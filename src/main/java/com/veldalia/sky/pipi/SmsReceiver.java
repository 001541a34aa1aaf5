/*
 * Reads incoming SMS broadcasts, decodes each PDU using the broadcast's format extra, and passes
 * any OTP it finds to the listener set by bindListener. The listener is static, so every receiver
 * instance shares it and it stays until rebound. With no listener bound, onReceive returns before
 * decoding.
 */
package com.veldalia.sky.pipi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data == null || mListener == null) {
            return;
        }
        Object[] pdus = (Object[]) data.get("pdus");
        for (Object pdu : pdus) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu, data.getString("format"));
            // the OTP is the first four-digit number in the text
            Matcher otp = Pattern.compile("\\b\\d{4}\\b").matcher("" + smsMessage.getMessageBody());
            // Word boundaries keep longer runs out: "1234 is your code" yields 1234, but "123456"
            // yields nothing.
            if (otp.find()) {
                mListener.messageReceived(otp.group());
            }
        }
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
