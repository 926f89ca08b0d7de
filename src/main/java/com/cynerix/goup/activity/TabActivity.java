/*
 * Main tabbed screen that hosts one fragment at a time in R.id.contentFragment. Four tab buttons
 * and eight sliding-menu buttons pick fragments. Each switch first clears the back stack, then
 * replaces the container content under the tag "TAG", and then updates which buttons are selected.
 * If the Session is not set up, onCreate hands over to StartActivity. Otherwise the
 * "startFragment" extra picks the first fragment, and the settings variant depends on the device
 * type stored in the Session. Touches update Session.lastTouchTime, and permission results are
 * passed to the fragment currently shown.
 */
package com.cynerix.goup.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.fragment.AboutFragment;
import com.cynerix.goup.fragment.ActivityFragment;
import com.cynerix.goup.fragment.BaseFragment;
import com.cynerix.goup.fragment.BaseFragmentListener;
import com.cynerix.goup.fragment.CalibrateHomeFragment;
import com.cynerix.goup.fragment.ExerciseFragment;
import com.cynerix.goup.fragment.HeartRateFragment;
import com.cynerix.goup.fragment.HomeFragment;
import com.cynerix.goup.fragment.RecordFragment;
import com.cynerix.goup.fragment.SettingsCrackerFragment;
import com.cynerix.goup.fragment.SettingsFragment;
import com.cynerix.goup.fragment.SleepFragment;
import com.cynerix.goup.fragment.UserFragment;
import com.cynerix.goup.fragment.UserListFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabActivity extends FragmentActivity implements BaseFragmentListener {

    // A: ENUM
    public enum StartFragment {
        HOME,
        FIRST_TIME_SETTINGS
    }

    // A: View related

    private void setUpTabButtons() {
        Button tabButton0 = (Button)findViewById(R.id.tabButton0);
        Button tabButton1 = (Button)findViewById(R.id.tabButton1);
        Button tabButton2 = (Button)findViewById(R.id.tabButton2);
        Button tabButton3 = (Button)findViewById(R.id.tabButton3);

        // The tags are the cases in tabButtonClickListener and also indexes into tabButtons, so
        // they must match the add order below.
        tabButton0.setTag(0);
        tabButton1.setTag(1);
        tabButton2.setTag(2);
        tabButton3.setTag(3);

        // With English, all four tabs use the bundled Gotham font; with other languages they use
        // the default typeface in bold.
        if(AndUtils.isEnLanguage()) {
            DLog.e(TAG,"is english");
            Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/Gotham-Medium.ttf");
            tabButton0.setTypeface(typeFace);
            tabButton1.setTypeface(typeFace);
            tabButton2.setTypeface(typeFace);
            tabButton3.setTypeface(typeFace);
        } else {
            tabButton0.setTypeface(null, Typeface.BOLD);
            tabButton1.setTypeface(null, Typeface.BOLD);
            tabButton2.setTypeface(null, Typeface.BOLD);
            tabButton3.setTypeface(null, Typeface.BOLD);
        }

        tabButtons.add(tabButton0);
        tabButtons.add(tabButton1);
        tabButtons.add(tabButton2);
        tabButtons.add(tabButton3);

        // One shared listener serves every tab; it tells them apart by the tag.
        for (Button button : tabButtons) {
            button.setOnClickListener(tabButtonClickListener);
        }
    }

    private void setUpMenu() {
        // Menu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);

        Button button0 = (Button) findViewById(R.id.button0);
        Button button1 = (Button) findViewById(R.id.button1);
        Button button2 = (Button) findViewById(R.id.button2);
        Button button3 = (Button) findViewById(R.id.button3);
        Button button4 = (Button) findViewById(R.id.button4);
        Button button5 = (Button) findViewById(R.id.button5);
        Button button6 = (Button) findViewById(R.id.button6);
        Button button7 = (Button) findViewById(R.id.button7);

        // A button's position in menuButtons equals the number its handler passes to showContent,
        // so menuButtons.get(num) highlights the pressed entry.
        menuButtons.add(button0);
        menuButtons.add(button1);
        menuButtons.add(button2);
        menuButtons.add(button3);
        menuButtons.add(button4);
        menuButtons.add(button5);
        menuButtons.add(button6);
        menuButtons.add(button7);

        // The menu starts with button0 selected, to match the home content that onCreate normally
        // shows.
        button0.setSelected(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.e(TAG, "onCreate");

        // A: check app has setup
        boolean setup = Session.getInstance().hasSetUp;
        DLog.e(TAG, "Session hasStarted:" + setup);
        // StartActivity is launched when Session is not set up, and this screen closes for it.
        if(!setup){
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        context = this;

        // G: Intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing "startFragment" key reads as 0, which selects HOME.
        int startFragmentInt = extras.getInt("startFragment");
        DLog.e("", "startFragmentInt:" + startFragmentInt);

        // G: View related

        setContentView(R.layout.sc_tab);
        tabBarLayout = (LinearLayout)findViewById(R.id.tabLayout);
        // The tab buttons are looked up only after setContentView, because findViewById needs the
        // inflated sc_tab layout.
        setUpTabButtons();

        // G: Fragment related
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        BaseFragment frag = null;
        // Any value outside 0 to 1 makes values()[...] throw ArrayIndexOutOfBoundsException.
        StartFragment startFrag = StartFragment.values()[startFragmentInt];
        switch (startFrag) {
            case FIRST_TIME_SETTINGS:
                DLog.e("", "FIRST_TIME_SETTINGS");
                // Which settings screen opens depends on checkCracker, that is, on the device type
                // stored in the Session.
                if (checkCracker()) {
                    frag = new SettingsCrackerFragment();
                    ((SettingsCrackerFragment)frag).isFirst = true;
                } else {
                    frag = new SettingsFragment();
                    ((SettingsFragment)frag).isFirst = true;
                }
                break;
            case HOME:
            default:
                DLog.e("", "default");
                frag = new HomeFragment();
                break;
        }
        // Every fragment uses the same container and the same tag, so the container holds only the
        // current screen and findFragmentById in onRequestPermissionsResult returns it.
        transaction.replace(R.id.contentFragment, frag, "TAG");
        transaction.commit();

        tabButtons.get(0).setSelected(true);
        setUpMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time this screen comes to the front, DeviceManager is told to stop its
        // notification.
        DeviceManager.getInstance().stopNotification();
        DLog.e(TAG, "onResume(A)");
    }

    @Override
    protected void onPause() {
        DLog.e(TAG, "onPause(A)");
        super.onPause();
        // Only sign-out finishes this screen; its fragments have saved on pause by now.
        if (isFinishing()) {
            Session.getInstance().clearUserSession();
        }
    }

    @Override
    public void onShowMenu() {
        // The name label is refreshed every time the menu opens, so it shows the current Session
        // user; with no user it is blanked.
        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/Gotham-Medium.ttf");
        TextView labelTextView = (TextView)findViewById(R.id.userNameTextView);
        labelTextView.setTypeface(typeFace);

        User user = Session.getInstance().user;
        if(user != null) {
            labelTextView.setText(user.firstName + " " + user.lastName);
        } else {
            labelTextView.setText("");
        }

        menu.showMenu();
    }

    /**
     * num is the index of the menu button. For example, 2 opens one of the two settings screens,
     * and 0, 6 or any unlisted value falls to HomeFragment. num must be 0 to 7, because
     * menuButtons.get(num) is used for highlighting.
     */
    public void showContent(int num)
    {
        BaseFragment frag = null;

        switch (num) {
            case 1:
                frag = new UserListFragment();
                break;
            case 2:
                if (checkCracker()) {
                    frag = new SettingsCrackerFragment();
                } else {
                    frag = new SettingsFragment();
                }
                break;
            case 3:
                frag = new CalibrateHomeFragment();
                break;
            case 4:
                frag = new AboutFragment();
                break;
            case 5:
                frag = new RecordFragment();
                break;
            case 7:
                frag = new HeartRateFragment();
                break;
            default:
                frag = new HomeFragment();
                break;
        }

        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.contentFragment, frag, "TAG");
        transaction.commit();
        // Slides the menu closed so the new fragment can be seen.
        menu.showContent();

        for (Button button : menuButtons) {
            button.setSelected(false);
        }
        menuButtons.get(num).setSelected(true);
        for (Button button : tabButtons) {
            button.setSelected(false);
        }
        // After any menu choice the first tab is highlighted, whichever fragment is shown.
        tabButtons.get(0).setSelected(true);
    }

    // A: Fragment Listener
    @Override
    public void setTabBarVisibility(int visibility) {
        // Fragments call this through BaseFragmentListener to hide or show the whole tab bar.
        tabBarLayout.setVisibility(visibility);
    }

    // A: Button related
    public void onButton0(View v) {
        // Each onButtonN handler passes its own index to showContent, except onButton6, which asks
        // about signing out.
        Log.e("", "onButton0");
        showContent(0);
    }

    public void onButton1(View v) {
        Log.e("", "onButton1");
        showContent(1);
    }

    public void onButton2(View v) {
        Log.e("", "onButton2");
        showContent(2);
    }

    public void onButton3(View v) {
        Log.e("", "onButton3");
        showContent(3);
    }

    public void onButton4(View v) {
        Log.e("", "onButton4");
        showContent(4);
    }

    public void onButton5(View v) {
        Log.e("", "onButton5");
        showContent(5);
    }

    public void onButton6(View v) {
        Log.e("", "onButton6");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sign_out);
        builder.setMessage(R.string.ask_sign_out);
        // Only "yes" finishes the screen; "no" just closes the dialog.
        builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.e("", "yes");
                // The session user is cleared in onPause, once the screens have saved.
                finish();
            }
        });
        builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.e("", "no");
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void onButton7(View v) {
        Log.e("", "onButton7");
        showContent(7);
    }

    /**
     * Returns true only when the Session has device info and its type is CRACKER; if the device
     * info is null, the result is false.
     */
    private Boolean checkCracker() {
        String msg = "deviceInfo is null";
        boolean result = false;

        if (Session.getInstance().deviceInfo != null) {
            msg = "deviceInfo is not null, but not a cracker";
            if (Session.getInstance().deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER) {
                result = true;
                msg = "deviceInfo is not null, and is a cracker";
            }
        }
        DLog.e(TAG, msg);
        return result;
    }

    private View.OnClickListener tabButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in setUpTabButtons, unboxed here.
            int num = (int) v.getTag();

            BaseFragment baseFragment = null;

            switch (num) {
                case 0:
                    baseFragment = new HomeFragment();
                    break;
                case 1:
                    baseFragment = new ActivityFragment();
                    break;
                case 2:
                    baseFragment = new SleepFragment();
                    break;
                case 3:
                    baseFragment = new ExerciseFragment();
                    break;
                // An unknown tag leaves both the fragment and the highlighted tab unchanged.
                default:
                    break;
            }

            if (baseFragment != null) {
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.contentFragment, baseFragment, "TAG");
                transaction.commit();

                for (Button button : tabButtons) {
                    button.setSelected(false);
                }
                tabButtons.get(num).setSelected(true);
            }
        }
    };

    // A: back key click
    @Override
    public void onBackPressed() {
        DLog.e(TAG, "onBackPressed(A)");

        // With an empty back stack, Back opens the home screen instead of finishing this activity.
        // The activity stays alive, and onPause does not clear the session.
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            DLog.e(TAG, "onBackPressed(B)");
            Intent homeIntent = new Intent();
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
        } else {
            DLog.e(TAG, "onBackPressed(C)");
            getFragmentManager().popBackStackImmediate();
        }
    }

    // G: touch event
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super still delivers the event to the views. Every touch stamps lastTouchTime, and false
        // is returned whether or not a view took the event.
        super.dispatchTouchEvent(ev);
        Session.getInstance().lastTouchTime = new Date();
        return false;
    }

    // G: permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DLog.e(TAG, "onRequestPermissionsResult");
        // Results go only to a UserFragment or HomeFragment in the container; any other fragment
        // never receives them.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.contentFragment);
        if(fragment instanceof UserFragment || fragment instanceof HomeFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // G: variables
    private static final String TAG = "TabActivity";

    Context context;
    SlidingMenu menu;
    LinearLayout tabBarLayout;
    /**
     * Both lists are filled once, in setUpTabButtons and setUpMenu; the code reads them by index
     * afterwards.
     */
    protected List<Button> tabButtons = new ArrayList<Button>();
    protected List<Button> menuButtons = new ArrayList<Button>();

    //BLE related
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int STATE_OFF = 10;
    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;
    private static final int STATE_READY = 10;

    private static BLEService service;
    private static BluetoothDevice device;
    private static BluetoothAdapter btAdapter;

    private Handler handler = new Handler();
}
