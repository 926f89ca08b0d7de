/*
 * Lists the Bluetooth devices held by the DeviceManager singleton as "name - address" rows and
 * reports the tapped row's position to a single listener. The reported index is the device's
 * position in getDeviceList() at the moment the dialog was built, so the receiver must look it up
 * in that same list.
 */
package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialogFragment extends DialogFragment {

    public DeviceListDialogFragmentListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        List<String> deviceInfo = new ArrayList<String>();
        for (BluetoothDevice device : DeviceManager.getInstance().getDeviceList()) {
            deviceInfo.add(device.getName() + " - " + device.getAddress());
        }

        // The array keeps the device list's order, which is what lets a row index stand for a
        // device.
        CharSequence[] deviceList = deviceInfo.toArray(new CharSequence[deviceInfo.size()]);

        builder.setTitle(R.string.choose_your_device)
                .setItems(deviceList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the zero-based row position; tapping a row also closes the
                            // dialog, and if no listener is set the choice is dropped.
                            listener.onDeviceSelected(which);
                        }
                    }
                });

        // The handler is empty, so Cancel only closes the dialog and reports nothing.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The fragment holds only one listener, so each call replaces the one set before rather than
     * adding to it.
     */
    public void addListener(DeviceListDialogFragmentListener listener) {
        this.listener = listener;
    }

    /* Receives the index of the device the user picked from the list. */
    public interface DeviceListDialogFragmentListener {
        public void onDeviceSelected(int whichdevice);
    }

}
