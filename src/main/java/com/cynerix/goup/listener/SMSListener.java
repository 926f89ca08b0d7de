/*
 * Receives incoming SMS broadcasts and forwards each message's sender name and text to the
 * connected device. For every PDU in the SMS_RECEIVED intent, it builds an SmsMessage and resolves
 * the sender's contact name. It then truncates the body and sends it through DeviceManager if SMS
 * notifications are enabled in the Session's notification info. Any exception inside the loop is
 * caught and logged, which stops the remaining PDUs from being handled.
 */
package com.cynerix.goup.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class SMSListener extends BroadcastReceiver {
    public static final String TAG = "PhoneStateListener";
    public ProximityService.ProximityBinder binder;

    /**
     * Only initializes the session; onReceive does its contact lookup with the context the
     * broadcast supplies.
     */
    public void setUp(Context context) {
        Session.getInstance().setUp(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DLog.e(TAG, "intent.getAction():" + intent.getAction().toString());
        // Broadcasts with any other action are only logged.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null) {

                try {

                    // The "pdus" extra holds one raw byte array per PDU. A long SMS split across
                    // several PDUs is therefore handled and sent as separate messages.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage
                                .createFromPdu((byte[]) pdus[i]);
                        String fromMobile = msgs[i].getOriginatingAddress();
                        String messageBody = msgs[i].getMessageBody();
                        // Contact name for the sender's number
                        String senderName = AndUtils.getNameFromContactNumber(context, fromMobile);
                        DLog.e(TAG, "senderName : " + senderName);
                        DLog.e(TAG, "message from:" + fromMobile + "\nmessage body:"
                                + messageBody);


                        Settings settings = new Settings();
                        Date normalizedDate = AndUtils
                                .getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
                        // Seconds since the start of today in the app time zone, the same
                        // computation PhoneListener uses; at 08:15 this is 29700.
                        long dayStart = normalizedDate.getTime();
                        long now = new Date().getTime();
                        long normalizedMoment = (now - dayStart) / 1000;

                        NotificationInfo notificationInfo = new NotificationInfo();


                        // Without session notification info, the default-constructed instance from
                        // above decides whether to send.
                        if (Session.getInstance().notificationInfo != null) {
                            notificationInfo = new NotificationInfo(
                                    Session.getInstance().notificationInfo);
                        }

                        if (Session.getInstance().settings != null) {
                            settings = new Settings(Session.getInstance().settings);
                        }

                        // For example, a start of 79200 (22:00) and an end of 1800 (00:30) wrap,
                        // so the end becomes 88200.
                        long startTime = settings.phoneAlertStartTime;
                        long endTime = settings.phoneAlertEndTime;

                        // 시작 시간 22:00, 끝시간 : 00 : 30
                        if (startTime > endTime) {
                            // Alert window wraps past midnight
                            endTime += 86400;
                        }

                        // Shorten long messages to fit the device display
                        if (messageBody.length() > 32) {
                            // Bodies longer than 32 characters keep their first 29 characters plus
                            // three dots, so a 40-character body becomes exactly 32; a
                            // 32-character body is left as is.
                            messageBody = messageBody.substring(0, 29) + "...";
                        }

                        if (notificationInfo
                                .getWithType(NotificationInfo.NotificationType.SMS)) {
                            // Sent once per PDU, and only when the SMS notification type is
                            // enabled.
                            DeviceManager.getInstance().sendMessage(senderName, messageBody);
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the loop here; PDUs already forwarded stay sent and later
                    // ones are skipped.
                    DLog.e(TAG, "err : " + e.toString());
                }

            }

        }
    }
}
