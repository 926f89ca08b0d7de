/*
 * Relays phone call states to a connected device through DeviceManager. When the phone rings, it
 * resolves the caller's contact name and sends it if caller-ID notifications are enabled in the
 * Session's notification info. When the call goes idle or off-hook, it sends an end-call signal.
 * setUp must run before any call arrives, because the contact lookup uses the stored context and
 * the session must be loaded.
 */
package com.cynerix.goup.listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class PhoneListener extends PhoneStateListener {
    public static final String TAG = "PhoneStateListener";
    public ProximityService.ProximityBinder binder;

    private Context context;
    private boolean isPhoneCalling = false;

    /**
     * Initializes the Session singleton and loads the user before storing the context that later
     * contact lookups need.
     */
    public void setUp(Context context) {
        Session.getInstance().setUp(context);
        Session.getInstance().loadUser();
        this.context = context;
    }

    public void sendTelephone(String phoneNumber) {
        DeviceManager.getInstance().sendTelephone(phoneNumber);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        DLog.e(TAG, "onCallStateChanged" + state);
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            // TelephonyManager.CALL_STATE_RINGING => 울리는 전화상태
            DLog.e(TAG, "incomingNumber 0 :" + incomingNumber);
            // The resolved contact name, not the raw number, is what gets sent to the device.
            String ringingNumber = AndUtils.getNameFromContactNumber(context,
                    incomingNumber);
                    NotificationInfo notificationInfo = new NotificationInfo();
                    Settings settings = new Settings();

                    // The normalized date marks the start of today in the app time zone, so the
                    // division below yields seconds since that day's start; at 22:30 it gives
                    // 81000.
                    Date normalizedDate = AndUtils
                            .getNormalizedDate(new Date(), Session.getInstance().appTimeZone);

                    long dayStart = normalizedDate.getTime();
                    long now = new Date().getTime();

                    long normalizedMoment = (now - dayStart) / 1000;

                    // When the session has no notification info, the default-constructed instance
                    // built above is used instead.
                    if (Session.getInstance().notificationInfo != null) {
                        notificationInfo = new NotificationInfo(
                                Session.getInstance().notificationInfo);
                    }

                    if (Session.getInstance().settings != null) {
                        settings = new Settings(Session.getInstance().settings);
                    }

                    // Both bounds are logged next to the seconds-of-day moment. With a start of
                    // 79200 (22:00) and an end of 1800 (00:30), the start is larger, so the end
                    // becomes 1800 + 86400 = 88200.
                    long startTime = settings.phoneAlertStartTime;
                    long endTime = settings.phoneAlertEndTime;

                    DLog.e(TAG, "start time:" + settings.phoneAlertStartTime + ", this moment:"
                            + normalizedMoment + ", end time:" + settings.phoneAlertEndTime);

                    // 시작 시간 22:00, 끝시간 : 00 : 30
                    if (startTime > endTime) {
                        // Alert window wraps past midnight
                        endTime += 86400;
                    }

                    // The number is sent only when the CALLER_ID notification type is enabled.
                    if (notificationInfo
                            .getWithType(NotificationInfo.NotificationType.CALLER_ID)) {
                        sendTelephone(ringingNumber);
                        DLog.e(TAG, "phone call sent");
                    }
        } else if (state == TelephonyManager.CALL_STATE_IDLE
                || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Call answered or ended: tell the device
            DLog.e(TAG, "state:" + state);
            // Runs on every idle or off-hook change, so a call that is answered and then hung up
            // sends the end-call signal twice.
            DeviceManager.getInstance().sendEndCall();
        }
    }
}
