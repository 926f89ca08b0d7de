/*
 * Shows the app version and details of the connected device, and keeps them current by re-reading
 * them once a second while the fragment is resumed. onCreateView inflates the layout, wires the
 * menu button, hides the tab bar, styles the labels and fills them once. onResume then starts a
 * Handler loop in which updateRunnable calls updateTextViews and reposts itself, and onPause
 * removes it. Each refresh reads the installed package's version name, the connection state from
 * DeviceManager and ConnectionManager, and the device fields cached in Session.
 */
package com.cynerix.goup.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutFragment extends BaseFragment {



    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * fragment, and posted runnables run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Refreshes the labels, then reposts itself 1000 ms later, giving a loop that ends only when
     * onPause removes it from the handler queue.
     */
    private Runnable updateRunnable = new Runnable() {


        public void run() {
            updateTextViews();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Asks the hosting activity, through the listener set in onAttach, to open the menu; does
     * nothing while no listener is set.
     */
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    /**
     * Rebuilds every label from live state on each call and looks the views up again each time; it
     * needs the view already inflated and the fragment attached, because it calls findViewById and
     * getActivity.
     */
    private void updateTextViews() {

        Context context = getActivity().getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Kept if the package lookup fails, so the version label still shows text.
        String versionName = "not available";

        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
        TextView deviceTextView = (TextView) findViewById(R.id.deviceTextView);
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        TextView modelTextView = (TextView) findViewById(R.id.modelTextView);
        TextView bleTextView = (TextView) findViewById(R.id.bleTextView);

        TextView serialTextView = (TextView) findViewById(R.id.serialTextView);
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);

        TextView idTextView = (TextView) findViewById(R.id.idTextView);

        // Defaults used when Session has no device info: empty strings and version 0, so each
        // label shows only its caption.
        String statusString = "";

        String deviceName = "";
        int version = 0;
        String model = "";
        String date = "";
        String serialString = "";
        String idString = "";
        String bleString = "";

        // Connected needs both managers to agree; if only DeviceManager reports a connection, the
        // state is shown as connecting, and anything else is shown as disconnected.
        if (DeviceManager.getInstance().isConnected() && ConnectionManager.getInstance().isCurrentDeviceConnected()) {
            statusString += getResources().getText(R.string.connected);

        } else if (DeviceManager.getInstance().isConnected()) {
            statusString += getResources().getText(R.string.connecting);

        } else {
            statusString += getResources().getText(R.string.disconnected);

        }

        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

        if (deviceInfo != null) {
            deviceName = deviceInfo.name;
            version = deviceInfo.version;
            model = deviceInfo.model;
            // Locale.US keeps the yyyy-MM-dd digits and separators the same whatever the device
            // locale is.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(deviceInfo.date);
            serialString = deviceInfo.serialNo;
            // Concatenating with an empty string turns the numeric ID into text for a %s slot.
            idString = deviceInfo.deviceID + "";
            bleString = deviceInfo.bleVersion;
        }


        String info = String.format(getResources().getText(
                        R.string.app_version)
                + ": %s\n\n\n"
                + getResources().getText(R.string.device_information)
                + ":\n"
                + getResources().getText(R.string.device_name)
                + ":%s\n"
                + getResources().getText(R.string.model)
                + ":%s\n"
                + getResources().getText(R.string.version)
                + ":%d\n"
                + getResources().getText(R.string.date)
                + ":%s\n"
                + getResources().getText(R.string.serial)
                + ":%s\n"
                + getResources().getText(R.string.device_id) + ":%s", versionName,
                deviceName, model, version, date, serialString, idString);

        // Each label is its localized caption, then " : ", then the value; version uses %d because
        // it is an int, and the other values use %s.
        appVersionTextView.setText(String.format(getResources().getText(
                R.string.app_version)
                + " : %s", versionName));

        deviceTextView.setText(String.format(getResources().getText(
                R.string.DEVICE)
                + " : %s", deviceName));

        versionTextView.setText(String.format(getResources().getText(
                R.string.VERSION)
                + " : %d", version));

        modelTextView.setText(String.format(getResources().getText(
                R.string.MODEL)
                + " : %s", model));

        bleTextView.setText(String.format(getResources().getText(
                R.string.ble)
                + " : %s", bleString));


        idTextView.setText(String.format(getResources().getText(
                R.string.ID)
                + " : %s", idString));


        serialTextView.setText(String.format(getResources().getText(
                R.string.SERIAL)
                + " : %s", serialString));

        statusTextView.setText(String.format(getResources().getText(
                R.string.STATUS)
                + " : %s", statusString));
    }

    /**
     * The layout must be inflated into view before any findViewById call, because the base class
     * searches for views inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sc_about, container, false);

        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        setUpTextViews();
        updateTextViews();
        updateTitle();

        return view;
    }

    /**
     * Applies one look to all nine labels: the bundled medium font asset when the UI language is
     * English, otherwise the default typeface in bold.
     */
    private void setUpTextViews() {

        TextView appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
        TextView line2TextView = (TextView) findViewById(R.id.line2TextView);
        TextView deviceTextView = (TextView) findViewById(R.id.deviceTextView);
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        TextView modelTextView = (TextView) findViewById(R.id.modelTextView);
        TextView idTextView = (TextView) findViewById(R.id.idTextView);
        TextView bleTextView = (TextView) findViewById(R.id.bleTextView);

        TextView serialTextView = (TextView) findViewById(R.id.serialTextView);
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
        if (AndUtils.isEnLanguage()) {
            Typeface pageTitleFont = Typeface.createFromAsset(getActivity()
                    .getAssets(), "fonts/Gotham-Medium.ttf");

            appVersionTextView.setTypeface(pageTitleFont);
            line2TextView.setTypeface(pageTitleFont);
            deviceTextView.setTypeface(pageTitleFont);
            versionTextView.setTypeface(pageTitleFont);
            modelTextView.setTypeface(pageTitleFont);
            idTextView.setTypeface(pageTitleFont);
            bleTextView.setTypeface(pageTitleFont);

            serialTextView.setTypeface(pageTitleFont);
            statusTextView.setTypeface(pageTitleFont);
        } else {
            appVersionTextView.setTypeface(null, Typeface.BOLD);
            line2TextView.setTypeface(null, Typeface.BOLD);
            deviceTextView.setTypeface(null, Typeface.BOLD);
            versionTextView.setTypeface(null, Typeface.BOLD);
            modelTextView.setTypeface(null, Typeface.BOLD);
            idTextView.setTypeface(null, Typeface.BOLD);
            bleTextView.setTypeface(null, Typeface.BOLD);

            serialTextView.setTypeface(null, Typeface.BOLD);
            statusTextView.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the first refresh at once; the runnable then keeps rescheduling itself every
        // second.
        handler.post(updateRunnable);
    }

    @Override
    public void onPause() {
        // Removing the callback before pausing stops the loop, so no further refresh runs while
        // the fragment is paused.
        handler.removeCallbacks(updateRunnable);
        super.onPause();
    }
}
