/*
 * Shows a screen of maintenance buttons for unlinking the device, unlinking it from the account,
 * and clearing device, user or app data, each behind a yes/no confirmation dialog. Clearing device
 * data first stores CLEAR_DEVICE_DATA in action and asks the inherited connection logic to
 * connect. performActionWhenConnectionSuccess then reads action and sends the clear command. The
 * unlink buttons skip connecting and close the data link only when a device is already connected.
 * The state they share is the action field, the session's connectionHost and the DeviceManager
 * listener, which the device callbacks reset to UNDEFINED, UNKNOWN and null once a result arrives.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class RecordFragment extends ConnectionFragment {
    public static final String TAG = "RecordFragment";

    /**
     * The device operation that is waiting for a result: it is set before a connection or unlink
     * request and read when the connection succeeds or the device reports back, so the callbacks
     * know what to do and which message to show.
     */
    public enum Action {
        UNDEFINED,
        CLEAR_DEVICE_DATA,
        UNLINK_DEVICE,
        UNLINK_DEVICE_TO_ACCOUNT
    }

    /**
     * Starts as UNDEFINED and goes back to it after each device callback and on every resume, so
     * an earlier operation is not acted on again later.
     */
    private Action action = Action.UNDEFINED;

    //region Initialization

    private void setUp() {
        // context is kept because the click listeners and alerts use it; setUp runs from
        // onCreateView after the layout is inflated, so the button lookups below can find their
        // views.
        context = getActivity();
        setUpButtons();
        updateTitle();
    }

    private void setUpButtons() {
        Button unlinkDeviceButton = (Button)findViewById(R.id.unlinkDeviceButton);
        Button unlinkDeviceToAccountButton = (Button)findViewById(R.id.unlinkDeviceToAccountButton);
        Button clearDeviceDataButton = (Button)findViewById(R.id.clearAllDeviceDatautton);
        Button clearMyDataButton = (Button)findViewById(R.id.clearAllMyDataDatautton);
        Button clearAppDataButton = (Button)findViewById(R.id.clearAllAppDataDatautton);

        // In English all five buttons get a font loaded from the app's assets; in any other
        // language they keep the default family and are only set to bold.
        if (AndUtils.isEnLanguage()) {
            Typeface titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            unlinkDeviceButton.setTypeface(titleTypeface);
            unlinkDeviceToAccountButton.setTypeface(titleTypeface);
            clearDeviceDataButton.setTypeface(titleTypeface);
            clearMyDataButton.setTypeface(titleTypeface);
            clearAppDataButton.setTypeface(titleTypeface);
        } else {
            unlinkDeviceButton.setTypeface(null, Typeface.BOLD);
            unlinkDeviceToAccountButton.setTypeface(null, Typeface.BOLD);
            clearDeviceDataButton.setTypeface(null, Typeface.BOLD);
            clearMyDataButton.setTypeface(null, Typeface.BOLD);
            clearAppDataButton.setTypeface(null, Typeface.BOLD);
        }

        // Each button gets its own listener below, and each of those listeners shows a
        // confirmation dialog before doing anything.
        unlinkDeviceButton.setOnClickListener(unlinkDeviceButtonClickListener);
        unlinkDeviceToAccountButton.setOnClickListener(unlinkDeviceToAccountButtonClickListener);
        clearDeviceDataButton.setOnClickListener(clearDeviceButtonClickListener);
        clearMyDataButton.setOnClickListener(clearMyDataButtonClickListener);
        clearAppDataButton.setOnClickListener(clearAppDataButtonClickListener);
    }

    //endregion

    //region Background Functions
    private void performClearDeviceData() {
        // The listener is registered before connecting so that device callbacks for this operation
        // reach this fragment.
        DeviceManager.getInstance().setListener(deviceManagerListener);
        // With no linked device in the session there is nothing to connect to, so an error alert
        // is shown and action stays unchanged.
        if (Session.getInstance().deviceInfo != null) {
            action = Action.CLEAR_DEVICE_DATA;
            // The clear command is not sent here; it is sent from
            // performActionWhenConnectionSuccess once the connection succeeds, which is why action
            // has to be set first.
            checkAndMakeConnection(Session.ConnectionHost.RECORD);
        } else {
            UIUtils.showAlert(R.string.error, R.string.no_device_linked_your_account, context);
        }
    }

    @Override
    public void performActionWhenConnectionSuccess() {
        DLog.e(TAG, "peroformActionWhenConnectionSuccess(A)");
        // The base class handles the successful connection first, and only then does this override
        // act on the pending action.
        super.performActionWhenConnectionSuccess();
        DLog.e(TAG, "peroformActionWhenConnectionSuccess(B)");

        switch (action) {
            case CLEAR_DEVICE_DATA:
                DLog.e(TAG, "peroformActionWhenConnectionSuccess(C)");
                // connectionHost and the listener are set again right before clearDeviceData so
                // the delete result comes back to this screen; onDataDelete resets both
                // afterwards.
                Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
                DeviceManager.getInstance().setListener(deviceManagerListener);
                DeviceManager.getInstance().clearDeviceData();
                break;

            // Any other action, including UNDEFINED or the unlink actions, needs no work after a
            // connection.
            default:
                break;
        }
    }
    //endregion

    //region Listeners

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the host to show the menu; nothing happens if no listener is attached.
            if (listener != null)
                listener.onShowMenu();
        }
    };

    private View.OnClickListener clearDeviceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is built on the activity; yes starts the connect-then-clear sequence, and
            // no just closes the dialog.
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.ask_confirm_clear_all_data_on_device);
            builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performClearDeviceData();
                }
            });
            builder.setNegativeButton(R.string.popup_no, null);
            builder.create().show();
        }
    };

    private View.OnClickListener clearMyDataButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.ask_confirm_clear_all_your_data);
            builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes the session user to the sleep, run and activity managers to clear
                    // their data; with no user loaded the yes button does nothing and no alert
                    // appears.
                    User user = Session.getInstance().user;
                    if (user != null) {
                        SleepManager.getInstance().clearSleepData(user);
                        RunManager.getInstance().clearRunData(user);
                        ActivityManager.getInstance().clearActivityData(user);
                        // The success alert appears right after the three calls, without checking
                        // any result from them.
                        UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
                    }
                }
            });
            builder.setNegativeButton(R.string.popup_no, null);
            builder.create().show();
        }
    };

    private View.OnClickListener unlinkDeviceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.ask_confirm_unlink_device);

            builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
                    // The unlink runs only when the current device is connected; otherwise yes
                    // simply closes the dialog with no message. action is set before closeDataLink
                    // because onDeviceUnlink reads it to choose the success message.
                    if (ConnectionManager.getInstance().isCurrentDeviceConnected()) {
                        action = Action.UNLINK_DEVICE;
                        Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
                        DeviceManager.getInstance().setListener(deviceManagerListener);
                        DeviceManager.getInstance().closeDataLink();
                    }
                }
            });
            builder.setNegativeButton(R.string.popup_no, null);
            builder.create().show();
        }
    };

    private View.OnClickListener unlinkDeviceToAccountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.ask_unlink_device_to_my_account);

            builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
                    // This is the same connected-only step as the plain unlink, but the account
                    // unlink below runs whether or not the device is connected.
                    if (ConnectionManager.getInstance().isCurrentDeviceConnected()) {
                        action = Action.UNLINK_DEVICE_TO_ACCOUNT;
                        Session.getInstance().connectionHost = Session.ConnectionHost.RECORD;
                        DeviceManager.getInstance().setListener(deviceManagerListener);
                        DeviceManager.getInstance().closeDataLink();
                    }

                    // When a device is linked, its record is unlinked through DeviceInfoManager,
                    // the session's device is cleared and the user is reloaded, even if the device
                    // was never connected.
                    if (deviceInfo != null) {
                        DeviceInfoManager.getInstance().unlinkDevice(deviceInfo);
                        Session.getInstance().deviceInfo = null;
                        Session.getInstance().loadUser();
                    }
                }
            });
            builder.setNegativeButton(R.string.popup_no, null);
            builder.create().show();
        }
    };

    private View.OnClickListener clearAppDataButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.ask_confirm_clear_all_app_data);
            builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Wipes the database, then sets the stored user ID to 0 and reloads the user
                    // so the session stops pointing at a deleted user. updateTitle then refreshes
                    // the heading to match.
                    GoUpDB.getInstance(context).clearDatabase();
                    Session.getInstance().setPreferenceUserID(0);
                    Session.getInstance().loadUser();
                    UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
                    updateTitle();
                }
            });
            builder.setNegativeButton(R.string.popup_no, null);
            builder.create().show();
        }
    };

    //endregion

    //region Device Manager Listener

    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onDataDelete(boolean success) {
            // A failed delete shows no alert, but the host, listener and action are reset in both
            // cases so the next operation starts fresh.
            if (success) {
                UIUtils.showAlert(R.string.success, R.string.data_cleared_successfully, context);
            }
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
            action = Action.UNDEFINED;
        }

        @Override
        public void onDeviceUnlink(boolean success) {
            DLog.e("RecordFragment", "onDeviceUnlink:" + success);
            if (success) {
                // The message depends on which button set action. If action is UNDEFINED, for
                // example after a resume, a successful unlink shows no alert.
                if (action == Action.UNLINK_DEVICE_TO_ACCOUNT) {
                    UIUtils.showAlert(R.string.success, R.string.device_unlinked_to_account_successfully, context);
                } else if (action == Action.UNLINK_DEVICE) {
                    UIUtils.showAlert(R.string.success, R.string.device_unlinked_successfully, context);
                }
            }
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
            action = Action.UNDEFINED;
        }
    };

    //endregion

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The inflated layout is kept in view, set up here and returned at the end; the button
        // lookups come after it.
        view = inflater.inflate( R.layout.sc_record, container, false );

        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        // Hides the host's tab bar while this screen is shown, when a host listener is attached.
        if (listener != null)
            listener.setTabBarVisibility(View.GONE);
        setUp();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any pending operation each time the fragment comes back to the foreground.
        action = Action.UNDEFINED;
    }

    @Override
    public void onPause() {
        // Hides any dialog shown through UIUtils before the base class pauses.
        UIUtils.hideDialog();
        super.onPause();
    }
}
