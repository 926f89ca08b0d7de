/*
 * Inflates the sc_red layout and wires its select button so that a tap asks the host listener to
 * show the menu; the tap does nothing when no listener is attached.
 */
package com.cynerix.goup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.TimexUSA.movex20.R;

public class RedFragment extends BaseFragment {

    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onShowMenu();
        }
    };

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        view = inflater.inflate( R.layout.sc_red, container, false );
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        return view;
    }


}
