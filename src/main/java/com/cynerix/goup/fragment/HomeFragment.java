/*
 * Runs the home screen, which shows today's steps, distance, calories, goal ring, sleep bar,
 * battery icon and last sync time, and drives a step-by-step Bluetooth sync and an FTP upload. The
 * sync button registers deviceManagerListener through performActionBeforeSync. From there, each
 * DeviceManager callback starts the next step: discover, connect, service discovery, data link,
 * settings, the optional calibration, calories and username syncs, data, device info, then
 * battery. The flags performSync, hasPairError, needConnect, goToSignUp and retry are shared
 * across these callbacks. performActionAfterSync releases the listener. While resumed, a
 * one-second runnable refreshes the views and the WeatherService stays bound.
 */
package com.cynerix.goup.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.SignUpActivity;
import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.FtpManager;
import com.cynerix.goup.manager.FtpManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.Permissions;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends BaseFragment {
    /**
     * Shared by every posted runnable here (the refresh loop, device polling and the delayed
     * auto-sync), so onPause can cancel the first two from one place.
     */
    private Handler handler = new Handler();

    private TextView stepsTextView, distanceTextView, caloriesTextView, lastSleepDateTextView,
            sleepTimeTextView, sleepPercentageTextView, percentageTextView;
    private TextView lastSyncDateTextView, lastSyncTimeTextView, batteryTextView;
    private ImageView circleView, batteryView;
    /**
     * When true, a successful data link opens SignUpActivity instead of syncing settings; it is
     * set when the chosen watch has no matching user and cleared on every sync press.
     */
    private boolean goToSignUp = false; //toggle when press sync button

    private Button selectButton;

    private Button uploadButton;

    private Typeface textFont;

    private ProgressDialog progressDialog;

    private static final int STATE_OFF = 10;
    private static final int STATE_READY = 10;
    /**
     * Position in DeviceManager's device list picked in the selection dialog;
     * connectAtSelectedIndex reuses it after the follow-up alerts close.
     */
    private int selectedIndex = 0;

    /**
     * Set when sync finds a connection to some other device and disconnects it;
     * onDeviceDisconnected then starts discovery instead of reporting a disconnect, and clears the
     * flag.
     */
    private boolean needConnect = false;
    /**
     * Set by a pair error or link loss. It blocks auto-connect on discovery, blocks the data link
     * after service discovery and hides the disconnect alert; only a sync press clears it.
     */
    private boolean hasPairError = false;

    public static final String TAG = "HomeFragment";

    private static Context mContext;

    private static BluetoothAdapter mBtAdapter;
    public static int mState = 21;

    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;

    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private static BluetoothDevice mDevice = null;
    private static BLEService mService = null;
    private List<Byte> tempData;
    private static BLEData_Run ble_run_data= new BLEData_Run() ;
    private static BLEData_Sleep ble_sleep_data= new BLEData_Sleep();
    private static BLEData_Daily ble_daily_data= new BLEData_Daily();

    byte []comm_data = new byte[20];

    protected PowerManager.WakeLock wakeLock;

    private int tempID = 0;
    /**
     * True from a sync press until onServiceDiscover starts the data link, so only the first
     * service discovery after a press links.
     */
    private boolean performSync = false;

    /**
     * Data-link retries after a timeout, reset on each sync press; with retry at 0 and 1 the link
     * is retried, and the timeout seen at 2 ends the sync with an alert.
     */
    private int retry = 0;

    /**
     * Reposts itself every 1000 ms, so the numbers and sleep bar track new data while the fragment
     * is resumed; onResume starts it and onPause removes it.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            updateTextViews();
            updateBar();
            handler.postDelayed(this, 1000);
        }
    };

    private static int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;

    /**
     * Entry point of a sync, also called with a null view from onResume and after a permission
     * grant. Bluetooth must be on and the permission granted. If the permission is missing it is
     * requested; otherwise a missing Bluetooth shows an alert.
     */
    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View view) {
            if (DeviceManager.getInstance().isBluetoothEnabled() && Permissions.hasBluetoothPermission(context)) {
                goToSignUp = false;

                performSync = true;
                DLog.e(TAG, "syncButtonClickListener(A)");

                hasPairError = false;
                retry = 0;
                boolean isDeviceConnected = false;

                // Both checks must hold: a live connection and that connection being the current
                // user's device; only then can the data link start at once without discovery.
                if (DeviceManager.getInstance().isConnected() &&
                        ConnectionManager.getInstance().isCurrentDeviceConnected()) {
                    performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                    DeviceManager.getInstance().makeDataLink(); // making data link
                    isDeviceConnected = true;
                }

                if (!isDeviceConnected) {
                    // Connected, but not to the current user's device. It disconnects and sets
                    // needConnect, so onDeviceDisconnected starts discovery afterwards.
                    if (DeviceManager.getInstance().isConnected()) {
                        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                        DeviceManager.getInstance().disconnectCurrentDevice();
                        needConnect = true;
                    } else {
                        // Polls the found-device list after 3 seconds, while discovery runs, so
                        // the selection dialog can appear if nothing auto-connects.
                        handler.postDelayed(deviceDetectRunnable, 3000); //check device in 3 seconds
                        performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                        DeviceManager.getInstance().discoverAll();
                        UIUtils.showDialog(context, R.string.discovering);
                    }
                } else {
                    UIUtils.showDialog(context, R.string.connecting);
                }
            } else if(!Permissions.hasBluetoothPermission(context)){
                // Bluetooth LE scanning needs coarse location, so that is the permission asked
                // for; the answer comes back in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

            }else {
                UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
            }
        }
    };

    private View.OnClickListener uploadButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            performUpload();
        }
    };

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    /**
     * Receives the sync callbacks in chain order; each success handler calls the DeviceManager
     * method whose result arrives at the next handler.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

        @Override
        public void onDeviceDiscover(boolean isFound, BluetoothDevice device) {
            DLog.e(TAG, "onDeviceDiscover" + isFound);
            if (isFound) {
                // A true result means a device of the current user is being connected, so the
                // polling runnable is cancelled and the selection dialog never shows; on false it
                // keeps polling.
                if (!hasPairError && ConnectionManager.getInstance().connectIfMatchCurrentUser()) {
                    DLog.e(TAG, "onDeviceDiscover(B)");
                    handler.removeCallbacks(deviceDetectRunnable);
                }
            } else {
                // Discovery ended with nothing found: stop polling and report the missing device.
                DLog.e(TAG, "onDeviceDiscover(C)");
                handler.removeCallbacks(deviceDetectRunnable);
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
            }
            DLog.e(TAG, "onDeviceDiscover(D)");
        }

        @Override
        public void onDeviceConnect(boolean isConnected, BluetoothDevice device) {
            if (!isConnected) {
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
            }
        }

        @Override
        public void onServiceDiscover(boolean isFound) {
            // Service discovery means a connection exists, so device polling is no longer needed.
            handler.removeCallbacks(deviceDetectRunnable);
            UIUtils.hideDialog();
            // Links only for a sync started here, without a pair error and with the services
            // found; performSync is then cleared so a later discovery does not link again.
            if (isFound && !hasPairError && performSync) {
                UIUtils.showDialog(context, R.string.linking);
                DeviceManager.getInstance().makeDataLink();
                performSync = false;
            }
            DLog.e(TAG, "onDeviceConnect" + isFound);
        }

        @Override
        public void onDeviceLink(boolean isLinked, BluetoothDevice device) {
            UIUtils.hideDialog();
            if (isLinked) {
                // The "sync settings" dialog is shown on both branches, including the sign-up one.
                UIUtils.showDialog(context, R.string.sync_settings);
                if (goToSignUp) {
                    Intent intent = new Intent(context, SignUpActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } else  {
                    DeviceManager.getInstance().syncSettings();
                }
            }
            DLog.e(TAG, "onDeviceLink" + isLinked);
        }

        // Picks the first supported optional step in the order calibration, calories, username;
        // the later steps follow from their callbacks. Example: a device with calories and
        // username support but no calibration goes syncCalories, then syncUsername from
        // onCaloriesSync, then syncData. With no deviceInfo all three flags stay false and data
        // syncs at once.
        @Override
        public void onSettingsSync(boolean isSynced) {
            boolean isCalibrationSupported = false;
            boolean isCaloriesSupported = false;
            boolean isSetUsernameSupported = false;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null) {
                isCalibrationSupported = deviceInfo.supportCalibration();
                isSetUsernameSupported = deviceInfo.supportUsername();
                isCaloriesSupported = deviceInfo.supportCalories();
            }
            if (isSynced) {
                if (isCalibrationSupported) {
                    DeviceManager.getInstance().syncCalibration();
                } else if (isCaloriesSupported) {
                    DeviceManager.getInstance().syncCalories();
                } else if (isSetUsernameSupported) {
                    DeviceManager.getInstance().syncUsername();
                } else {
                    DeviceManager.getInstance().syncData();
                }
            } else {
                UIUtils.hideDialog();
                UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
            }
            DLog.e(TAG, "onSettingsSync" + isSynced);
        }

        // Resumes the optional chain after calibration with the same order as onSettingsSync,
        // skipping calibration; a failed calibration stops the chain with an alert.
        @Override
        public void onCalibrationSync(boolean isSynced) {
            UIUtils.hideDialog();
            if (isSynced) {
                DLog.e(TAG, "onCalibrationSync(A)");
                UIUtils.showDialog(context, R.string.sync_data);
                DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
                if (deviceInfo != null && deviceInfo.supportCalories()) {
                    DLog.e(TAG, "onCalibrationSync(B)");
                    DeviceManager.getInstance().syncCalories();
                } else if (deviceInfo != null && deviceInfo.supportUsername()) {
                    DLog.e(TAG, "onCalibrationSync(C)");
                    DeviceManager.getInstance().syncUsername();
                } else {
                    DLog.e(TAG, "onCalibrationSync(D)");
                    DeviceManager.getInstance().syncData();
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
            }
            DLog.e(TAG, "onCalibrationSync" + isSynced);
        }

        // Moves on whether or not isSynced is true: username if supported, otherwise data.
        @Override
        public void onCaloriesSync(boolean isSynced) {
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null && deviceInfo.supportUsername()) {
                DeviceManager.getInstance().syncUsername();
            } else {
                DeviceManager.getInstance().syncData();
            }
        }

        // Always continues with the data sync, whatever isSynced says.
        @Override
        public void onUsernameSync(boolean isSynced) {
            DLog.e(TAG, "onUsernameSync");
            DeviceManager.getInstance().syncData();
        }

        // Without a device info service it goes straight to the battery level; onBleVersionUpdate
        // also ends by requesting the battery level.
        @Override
        public void onDataSync(boolean isSynced) {
            UIUtils.hideDialog();
            if (isSynced) {
                if (DeviceManager.getInstance().hasDeviceInfoService()) {
                    DeviceManager.getInstance().getDeviceInfo();
                } else {
                    DeviceManager.getInstance().getBatteryLevel();
                }
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            }
            DLog.e(TAG, "onSettingsData" + isSynced);
        }

        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            if (retry < 2) {
                UIUtils.showDialog(context, R.string.linking);
                DeviceManager.getInstance().makeDataLink();
                retry += 1;
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
                performActionAfterSync();
            }
        }

        @Override
        public void onDeviceDisconnected() {
            // A deliberate disconnect from a foreign device restarts discovery, the same as the
            // not-connected path of the sync button.
            if (needConnect) {
                handler.postDelayed(deviceDetectRunnable, 3000); //check device in 3 seconds
                performActionBeforeSync(Session.ConnectionHost.HOME, deviceManagerListener);
                DeviceManager.getInstance().discoverAll();
                UIUtils.showDialog(context, R.string.discovering);
            } else {
                performActionAfterSync();
                if(!hasPairError) {
                    UIUtils.showAlert(R.string.error, R.string.device_disconnected, context);
                    UIUtils.hideDialog();
                }
            }

            // Cleared on both branches, so a mismatch triggers only one rediscovery.
            needConnect = false;
        }

        // Last step of a successful sync: stores and persists the level, refreshes the screen and
        // the bound weather service, closes the data link and releases the listener.
        @Override
        public void onBatteryLevelUpdate(int level) {
            DLog.e(TAG, "onBatteryLevelUpdate(A)");
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            User user = Session.getInstance().user;
            if (deviceInfo != null) {
                DLog.e(TAG, "onBatteryLevelUpdate(B)" + level);
                deviceInfo.batteryLevel = level;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
            }
            updateTextViews();
            if(binder != null) {
                binder.update();
            }
            DeviceManager.getInstance().closeDataLinkIfNeeded();
            performActionAfterSync();
        }

        @Override
        public void onDevicePairError() {
            // Only the first error hides the dialog; later ones in the same sync just mark the
            // flag and release the listener.
            if(!hasPairError) {
                UIUtils.hideDialog();
            }

            hasPairError = true;

            performActionAfterSync();
        }

        @Override
        public void onLinklossOccur() {
            // A lost link counts as a pair error, so a following disconnect does not raise a
            // second alert.
            hasPairError = true;
            performActionAfterSync();
        }

        @Override
        public void onBleVersionUpdate(String bleVersion) {
            User user = Session.getInstance().user;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (user != null && deviceInfo != null) {
                DLog.e(TAG, "onBleVersionUpdate" + bleVersion);
                deviceInfo.bleVersion = bleVersion;
                DeviceInfoManager.getInstance().updateDeviceInfo(deviceInfo, user);
            }
            DeviceManager.getInstance().getBatteryLevel();
        }

    };
    /**
     * Progress dialog for performUpload; a failed upload adds an error alert once the dialog is
     * hidden.
     */
    private FtpManagerListener ftpManagerListener = new FtpManagerListener() {

        @Override
        public void onStart() {
            UIUtils.showDialog(context, R.string.uploading);
        }

        @Override
        public void onFinish(boolean isUploaded) {
            UIUtils.hideDialog();
            if (!isUploaded) {
                UIUtils.showAlert(R.string.error, R.string.upload_failure, context);
            }
        }

        @Override
        public void onUpload(int percentage) {
            UIUtils.updateDialog(context.getString(R.string.uploading_for_percentage)
                    + " " + percentage + "%" + context.getString(R.string.dot_dot_dot));
        }

    };

    // Check if there are any device found from the scan. If there are
    // prompt for device selection dialog
    public Runnable deviceDetectRunnable = new Runnable() {
        // Runs on the shared handler until cancelled by a discovery result, a service discovery or
        // onPause. With at least one device listed, it stops discovery and asks whether to
        // connect; choosing yes opens the device list with deviceListDialogListener attached.
        public void run() {
            DLog.e(TAG, "deviceDetectRunnable");
            if (DeviceManager.getInstance().getDeviceList().size() > 0) {
                UIUtils.hideDialog();
                DeviceManager.getInstance().stopDiscover();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.new_device_found);
                builder.setMessage(R.string.ask_connect_new_device);

                builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final DeviceListDialogFragment frag = new DeviceListDialogFragment();
                        frag.addListener(deviceListDialogListener);
                        frag.show(getFragmentManager(), "");
                    }
                });

                builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DLog.e("", "no");
                    }
                });
                builder.create().show();
            } else {
                // No device yet, so it re-arms itself.
                handler.postDelayed(this, 3000); //check device again in 3 seconds
            }
        }
    };

    public DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogListener =
            new DeviceListDialogFragment.DeviceListDialogFragmentListener() {

                // The index is checked against the current list. A device known to a stored user
                // makes that user current and connects. An unknown device with a user signed in
                // asks about creating a new user. With no user the session is cleared and the
                // device connects in sign-up mode.
                @Override
                public void onDeviceSelected(int index) {
                    selectedIndex = index;
                    List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
                    if (index < deviceList.size()) {
                        BluetoothDevice selectedDevice = deviceList.get(index);
                        if (selectedDevice != null) {
                            User user = DeviceInfoManager.getInstance()
                                    .getUserByDeviceID(selectedDevice.getAddress());
                            if (user != null) {
                                Session.getInstance().setPreferenceUserID(user.userID);
                                Session.getInstance().loadUser(); // reload user
                                DeviceManager.getInstance().connectDevice(selectedDevice);
                                UIUtils.showDialog(context, R.string.connecting);
                            } else if (Session.getInstance().user != null){
                                showUserNotFoundAlert();
                            } else {
                                goToSignUp = true;
                                Session.getInstance().user = null;
                                Session.getInstance().settings = null;
                                connectAtSelectedIndex();
                            }
                        }
                    }
                }
            };

    /**
     * Uses the index remembered by the selection dialog and does nothing if the device list has
     * since shrunk below it.
     */
    public void connectAtSelectedIndex() {
        List<BluetoothDevice> deviceList = DeviceManager.getInstance().getDeviceList();
        if (selectedIndex < deviceList.size()) {
            BluetoothDevice selectedDevice = deviceList.get(selectedIndex);
            UIUtils.showDialog(context, R.string.connecting);
            DeviceManager.getInstance().connectDevice(selectedDevice);
        }
    }

    /**
     * Yes clears the session user and settings and connects with goToSignUp set, so the link opens
     * sign-up; No leads to the upgrade question instead of connecting.
     */
    public void showUserNotFoundAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.no_user_found);
        builder.setMessage(R.string.ask_create_new_user);

        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //go to SignupActivity
                goToSignUp = true;
                Session.getInstance().user = null;
                Session.getInstance().settings = null;
                connectAtSelectedIndex();
            }
        });

        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //ignore connection & ask for upgrade
                showUpgradeAlert();
            }
        });
        builder.create().show();

    }

    /**
     * Only Yes continues, to the clear-data question; No leaves the device unconnected.
     */
    public void showUpgradeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.upgrade_device);
        builder.setMessage(R.string.ask_upgrade_device);

        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //show clear before upgrade alert
                showClearBeforeUpgradeAlert();
            }
        });

        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.create().show();
    }

    /**
     * Yes deletes the current user's sleep, run and activity records before connecting, No
     * connects keeping them; both reach connectAtSelectedIndex.
     */
    public void showClearBeforeUpgradeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.upgrade_device);
        builder.setMessage(R.string.ask_clear_before_upgrade);

        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                User user = Session.getInstance().user;
                if (user != null) {
                    SleepManager.getInstance().clearSleepData(user);
                    RunManager.getInstance().clearRunData(user);
                    ActivityManager.getInstance().clearActivityData(user);
                }
                connectAtSelectedIndex();
            }
        });

        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                connectAtSelectedIndex();
            }
        });
        builder.create().show();
    }

    /**
     * English uses the bundled font on every value and label; other languages keep the default
     * face in bold.
     */
    private void setUpTextViews() {
        // Initialize fonts
        lastSleepDateTextView = (TextView) findViewById(R.id.cTime);
        caloriesTextView = (TextView) findViewById(R.id.caroris);
        stepsTextView = (TextView) findViewById(R.id.T_step);
        distanceTextView = (TextView) findViewById(R.id.T_dist);
        sleepTimeTextView = (TextView) findViewById(R.id.T_HR);
        sleepPercentageTextView = (TextView) findViewById(R.id.T_PS);
        percentageTextView = (TextView) findViewById(R.id.percentageTextView);
        textFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");

        TextView usernameTextView = (TextView) findViewById(R.id.userNameTextView);
        TextView staticDistanceTextView = (TextView) findViewById(R.id.staticDistanceLabel);
        TextView staticCaloriesTextView = (TextView) findViewById(R.id.staticCaloriesLabel);
        TextView staticStepTextView = (TextView) findViewById(R.id.staticStepLabel);

        lastSyncDateTextView = (TextView) findViewById(R.id.lastSyncDateTextView);
        lastSyncTimeTextView = (TextView) findViewById(R.id.lastSyncTimeTextView);
        TextView staticLastSyncTextView = (TextView) findViewById(R.id.lastSyncTextView);
        batteryTextView = (TextView) findViewById(R.id.batteryValue);

        if (AndUtils.isEnLanguage()) {
            percentageTextView.setTypeface(textFont);
            stepsTextView.setTypeface(textFont);
            distanceTextView.setTypeface(textFont);
            caloriesTextView.setTypeface(textFont);
            sleepPercentageTextView.setTypeface(textFont);
            sleepTimeTextView.setTypeface(textFont);
            batteryTextView.setTypeface(textFont);
            staticDistanceTextView.setTypeface(textFont);
            staticCaloriesTextView.setTypeface(textFont);
            staticStepTextView.setTypeface(textFont);
            usernameTextView.setTypeface(textFont);
            lastSyncDateTextView.setTypeface(textFont);
            lastSyncTimeTextView.setTypeface(textFont);
            staticLastSyncTextView.setTypeface(textFont);
        } else {
            percentageTextView.setTypeface(null, Typeface.BOLD);
            stepsTextView.setTypeface(null, Typeface.BOLD);
            distanceTextView.setTypeface(null, Typeface.BOLD);
            caloriesTextView.setTypeface(null, Typeface.BOLD);
            sleepPercentageTextView.setTypeface(null, Typeface.BOLD);
            sleepTimeTextView.setTypeface(null, Typeface.BOLD);
            batteryTextView.setTypeface(null, Typeface.BOLD);
            staticDistanceTextView.setTypeface(null, Typeface.BOLD);
            staticCaloriesTextView.setTypeface(null, Typeface.BOLD);
            staticStepTextView.setTypeface(null, Typeface.BOLD);
            usernameTextView.setTypeface(null, Typeface.BOLD);

            lastSyncDateTextView.setTypeface(null, Typeface.BOLD);
            lastSyncTimeTextView.setTypeface(null, Typeface.BOLD);
            staticLastSyncTextView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Only the sync button is made visible here; select opens the host menu and upload starts
     * performUpload.
     */
    private void setUpButtons() {
        Button syncButton = (Button) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);
        syncButton.setVisibility(View.VISIBLE);

        selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(uploadButtonClickListener);

    }

    /**
     * Clamps the percentage to 0–100 and loads the drawable named "circle_" plus that number, so
     * one drawable per value is expected; 130 shows circle_100 and -5 shows circle_0.
     */
    private void upDateAnimationByPercentage(int percent) {
        percent = Math.min(100, percent);
        percent = Math.max(0, percent);
        int resourceID = context.getResources().getIdentifier
                ("circle_" + percent, "drawable", context.getPackageName());
        Drawable circle = context.getResources().getDrawable(resourceID);
        circleView.setImageDrawable(circle);
    }

    private void setUp() {
        // Stores the activity as context first, because the view helpers called after it read
        // context.
        context = getActivity();
        if (listener != null) {
            listener.setTabBarVisibility(View.VISIBLE);
        }
        circleView = (ImageView)findViewById(R.id.circle);
        batteryView = (ImageView)findViewById(R.id.batteryImageView);
        setUpButtons();
        setUpTextViews();
        setUpForMile();
    }

    /**
     * Null until WeatherService binds and after it disconnects, which is why onBatteryLevelUpdate
     * checks it.
     */
    private WeatherService.LocalBinder binder;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (WeatherService.LocalBinder) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            binder = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sc_home, container, false);
        setUp();
        return view;
    }

    /**
     * Binds the weather service, draws once, then starts the one-second refresh loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        doBindService();
        updateTextViews();
        updateBar();
        handler.post(updateRunnable);
        // One second after resuming, a pending Session.shouldSync request runs the sync as if
        // pressed; the flag is cleared first, so it fires only once.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (Session.getInstance().shouldSync) {
                    Session.getInstance().shouldSync = false;
                    syncButtonClickListener.onClick(null);
                }
            }
        }, 1000);
    }

    /**
     * Undoes onResume: unbinds, hides any progress dialog and cancels the refresh loop and device
     * polling.
     */
    @Override
    public void onPause() {
        doUnbindService();
        UIUtils.hideDialog();
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(deviceDetectRunnable);
        super.onPause();
    }

    /**
     * Upload starts from the user's last upload date, falling back to the first activity date and
     * then to now. Both ends are normalized in the app time zone. If they are under a day apart,
     * the start moves back one day, so an upload done earlier today still sends from yesterday.
     */
    private void performUpload() {
        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (user != null && deviceInfo != null) {
            Date startDate = FtpManager.getInstance().getLastUploadDateByUser(user);
            if (startDate == null) {
                startDate = ActivityManager.getInstance().getFirstDate();
            }
            if (startDate == null) {
                startDate = new Date();
            }

            startDate = AndUtils.getNormalizedDate(startDate, Session.getInstance().appTimeZone);
            Date toDate = new Date();
            toDate = AndUtils.getNormalizedDate(toDate, Session.getInstance().appTimeZone);

            int dateDiff = AndUtils.daysBetween(startDate, toDate);
            if (dateDiff < 1) {
                startDate = AndUtils.getDateOffsetDay(toDate, -1, Session.getInstance().appTimeZone);
            }


            if (startDate != null) {
                FtpManager.getInstance().setListener(ftpManagerListener);
                FtpManager.getInstance().startUpload(user, deviceInfo, startDate);
            }
        }
    }

    /**
     * Must run before any DeviceManager action here: it records which screen owns the connection
     * and routes every DeviceManager callback to the given listener.
     */
    public void performActionBeforeSync(Session.ConnectionHost connectionHost,
                                        DeviceManagerListener deviceManagerListener) {
        Session.getInstance().connectionHost = connectionHost;
        DeviceManager.getInstance().setListener(deviceManagerListener);
    }

    /**
     * Ends a sync whether it succeeded or failed: callbacks stop reaching this fragment, the
     * connection owner resets to UNKNOWN and the GPS check runs.
     */
    public void performActionAfterSync() {
        DeviceManager.getInstance().setListener(null);
        Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
        checkIfGpsEnabled();
    }

    /**
     * Only warns; it shows an OK-only alert when the GPS provider is off.
     */
    private void checkIfGpsEnabled() {
        LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(R.string.msg_check_gps)
                    .setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    /**
     * Reads today's activity and sleep summaries for the app's current date and fills every value
     * on screen, plus the battery icon and title.
     */
    protected void updateTextViews() {
        Session session = Session.getInstance();

        Date today = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
        Date date = AndUtils.getNormalizedDate(today, timeZone);

        int calories = 0, steps = 0, distances = 0, percentage = 0;
        ActivityInfo activityInfo = null;
        if (date != null) {
            activityInfo = ActivityManager.getInstance().getDailyActivityInfo(date, 1);
            calories = activityInfo.calories;
            steps = activityInfo.steps;
            distances = activityInfo.distance;
            percentage = activityInfo.goal;
            // Distance is forced to zero when no steps were counted.
            if (steps <= 0) {
                distances = 0;
            }
        }

        long sleepTime = 0;
        float percent = 0;
        if (date != null) {
            SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(date, 1);
            sleepTime = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;
            percent = SleepManager.getInstance().getGoalPercentage(date, 1);
        }

        // US locale gives a comma grouping separator, so 12345 steps shows "12,345" in any device
        // language.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String caloriesString = numberFormat.format(calories);
        String stepsString = numberFormat.format(steps);

        // Distance is stored in metres and shown with exactly two decimals; 1234 m becomes 1.234
        // km and shows "1.23", or its mile value when the unit is MILE.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        float km = distances * 1.0f / 1000;
        Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
        Settings settings = session.settings;
        if (settings != null) {
            distanceUnit = settings.distanceUnit;
        }
        if (distanceUnit == Settings.DistanceUnit.MILE) {
            km = AndUtils.kmConvertToMile(km);
        }

        String distanceString = numberFormat.format(km);
        caloriesTextView.setText(caloriesString);
        stepsTextView.setText(stepsString);
        distanceTextView.setText(distanceString);
        percentageTextView.setText(percentage + "%");
        upDateAnimationByPercentage(percentage);

        String timeString = AndUtils.stringFromTimeIntervalNoPad(sleepTime);
        sleepTimeTextView.setText(timeString);
        // The sleep goal percentage is truncated, so 87.9 shows "87%".
        sleepPercentageTextView.setText(String.format("%d%%", (int) percent));

        Date lastSyncDate = null;
        if (settings != null) {
            lastSyncDate = settings.lastSyncDate;
        }
        // The last sync pattern follows the 12/24-hour and day/month settings; for example the
        // 24-hour day-first setting uses "HH:mm, dd/MM".
        if (lastSyncDate != null) {
            SimpleDateFormat sdf = null;
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
                    sdf = new SimpleDateFormat("h:mm a, dd/MM", Locale.US);
                } else {
                    sdf = new SimpleDateFormat("h:mm a, MM/dd", Locale.US);
                }
            } else {
                if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
                    sdf = new SimpleDateFormat("HH:mm, dd/MM", Locale.US);
                } else {
                    sdf = new SimpleDateFormat("HH:mm, MM/dd", Locale.US);
                }
            }
            lastSyncTimeTextView.setText(sdf.format(lastSyncDate));
        } else {
            lastSyncTimeTextView.setText("--");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(timeZone);
        String todayString = sdf.format(today);

        if (date != null) {
            String dateString = sdf.format(date);

            // The date matching today shows the localized "today" text, any other date shows as
            // yyyy-MM-dd.
            if (dateString.equals(todayString)) {
                lastSyncDateTextView.setText("" + getResources().getText(R.string.today_in_upper));
            } else {
                lastSyncDateTextView.setText(dateString);
            }
        }

        if (date != null) {
            String dateString = sdf.format(date);

            if (dateString.equals(todayString)) {
                lastSleepDateTextView.setText("" + getResources().getText(R.string.today_in_upper));
            } else {
                lastSleepDateTextView.setText(dateString);
            }
        }

        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (deviceInfo != null) {
            // Rounds the level down to a multiple of 5 to pick a drawable; 87 becomes 85 and loads
            // battery_85.
            int property = (int)(Math.floor(deviceInfo.batteryLevel / 5)) * 5;
            int resourceID = context.getResources().getIdentifier
                    ("battery_" + property, "drawable", context.getPackageName());
            Drawable image = context.getResources().getDrawable(resourceID);
            batteryView.setImageDrawable(image);
        }

        updateTitle();
    }

    /**
     * Scales the sleep bar to whole hours of today's sleep and moves its two labels.
     */
    private void updateBar() {
        Date date = AndUtils.getAppDateFromSystemDate(new Date(), timeZone);
        date = AndUtils.getNormalizedDate(date, timeZone);

        long sleepTime = 0;
        if (date != null) {
            SleepInfo sleepInfo = SleepManager.getInstance().getDailySleepInfo(date, 1);
            sleepTime = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;
        }

        float ratio = 1;

        // whole hours of sleep against a 12 hour scale
        if (sleepTime / 60 / 60 < 12) {
            // Example: 27000 seconds is 7 whole hours, so ratio 7/12 is about 0.58; 12 or more
            // hours keeps ratio 1.
            ratio = (float) (sleepTime / 60 / 60) / 12;
        }

        // The bar's dimension is turned into dp, scaled by the ratio (truncated to int), then
        // turned back into pixels for the layout.
        int height = (int)(getResources().getDimension(R.dimen.home_bar_height) /
                getResources().getDisplayMetrics().density);
        height *= ratio;

        int halfHeight = height / 2;

        int maxY = 455;

        float offSetYPercentage = 15f;
        float y = maxY - halfHeight;
        y = y - halfHeight;
        float offSetY = offSetYPercentage;
        y -= offSetY;

        y = Math.min(y, 419);
        y = Math.min(y, 419);

        View progressBar = (View) findViewById(R.id.progressBarImageView);
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.height = (int)AndUtils.convertDpToPixels(height, context);
        progressBar.setLayoutParams(params);

        float sleepPercentageOffSetYValue = -17f;
        int sleepPercentageOffSetY = (int) AndUtils.convertDpToPixels(sleepPercentageOffSetYValue, context);

        float sleepTimeOffSetYValue = 5f;
        int sleepTimeOffSetY = (int) AndUtils.convertDpToPixels(sleepTimeOffSetYValue, context);

        RelativeLayout.LayoutParams paramSleepPercentageTextView = (RelativeLayout.LayoutParams) sleepPercentageTextView.getLayoutParams();
        // Below one whole hour (ratio 0) both labels get a +5 dp bottom margin, otherwise -17 dp.
        paramSleepPercentageTextView.setMargins(paramSleepPercentageTextView.leftMargin,
                paramSleepPercentageTextView.topMargin, paramSleepPercentageTextView.rightMargin,
                ratio <= 0 ? sleepTimeOffSetY : sleepPercentageOffSetY);

        RelativeLayout.LayoutParams paramSleepTimeTextView = (RelativeLayout.LayoutParams) sleepTimeTextView.getLayoutParams();
        paramSleepTimeTextView.setMargins(paramSleepTimeTextView.leftMargin,
                paramSleepTimeTextView.topMargin, paramSleepTimeTextView.rightMargin,
                ratio <= 0 ? sleepTimeOffSetY : sleepPercentageOffSetY );
    }

    /**
     * The label follows settings.distanceUnit and falls back to km when no settings are loaded.
     */
    protected void setUpForMile(){
        TextView staticDistanceTextView = (TextView) findViewById(R.id.staticDistanceLabel);
        Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
        Settings settings = Session.getInstance().settings;
        if (settings != null) {
            distanceUnit = settings.distanceUnit;
        }

        if (distanceUnit == Settings.DistanceUnit.KM) {
            staticDistanceTextView.setText("" + getResources().getText(R.string.DISTANCE_KM));
        } else {
            staticDistanceTextView.setText("" + getResources().getText(R.string.DISTANCE_MI));
        }
    }

    void doBindService() {
        // Starting as well as binding keeps the service started after onPause unbinds.
        Intent weatherIntent = new Intent(context, WeatherService.class);
        context.startService(weatherIntent);
        context.bindService(weatherIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Pairs with doBindService in onResume.
     */
    void doUnbindService() {
        context.unbindService(connection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        DLog.e(TAG, "onRequestPermissionsResult");
        // A grant re-runs the sync button logic; a denial opens this app's system settings page
        // with a toast asking for the location permission.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            if(Permissions.hasBluetoothPermission(context)){
                syncButtonClickListener.onClick(null);
            }else{
                DLog.e(TAG,"Permission denied");

                //Go to Settings for permission.
                startActivityForResult(new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName())),
                        PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                Toast.makeText(getActivity(),"Please grant location permission",Toast.LENGTH_LONG).show();
            }
        }
    }
}
