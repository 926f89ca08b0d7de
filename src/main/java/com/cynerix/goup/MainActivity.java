/*
 * Shows a three-page swipeable dashboard (sleep, activity, and a third page with only a
 * background) and fills it by syncing with a Bluetooth LE device through a started and bound
 * BLEService. onCreate derives screen scale factors from the background bitmap and places each
 * view at design coordinates multiplied by them. onResume starts and binds the service and
 * registers a Bluetooth state receiver. Once a device address arrives in onActivityResult,
 * startBLE connects and starts a 250 ms timer that spins the sync icon and resends the pending
 * command on timeout. Service messages reach mHandler, and reply packets go to
 * handleAfterReadComm, which walks link, run, daily and sleep requests keyed on the service's
 * pending command number until sync_ok or sync_fail ends the session through closeBLE.
 */
package com.cynerix.goup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.data.ConstantDefine;
import com.cynerix.goup.drawrect.DrawRectView_Sleep;
import com.cynerix.goup.util.DataConversion;
import com.cynerix.goup.util.ImageFitScreen;
import com.cynerix.goup.util.StringUtility;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {
	public static final String TAG = "MainActivity";
	/**
	 * Request codes matched in onActivityResult; REQUEST_ENABLE_BT is the one the sync icon's
	 * click listener sends with the system enable-Bluetooth request.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * One-based index of the page the ViewFlipper shows. The fling handler keeps it in 1..3, so a
	 * swipe past the first or last page does nothing.
	 */
	private int screen_sequence = 1;

	/**
	 * Set to the application context on every onResume; the data-available handler reads string
	 * resources through it.
	 */
	private static Context mContext = null;

    /**
     * Link-state codes written into mState by the service message handler and the Bluetooth
     * receiver.
     */
    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;
    private static final int STATE_OFF = 10;
    private static final int STATE_READY = 10;
    /**
     * Public and static, starting as disconnected; the shown code writes it but does not read it.
     */
    public static int mState = BLE_PROFILE_DISCONNECTED;
    /**
     * Set when the bind completes and cleared in onServiceDisconnected. The handler, the sync
     * timer, startBLE and handleAfterReadComm call it without a null check, so they depend on the
     * bind having completed first.
     */
    private static BLEService mService = null;
    /**
     * The peripheral chosen in onActivityResult. The receiver clears it when its bond is removed
     * or the adapter turns off.
     */
    private static BluetoothDevice mDevice = null;
    /**
     * Set in onResume. Null means the device has no Bluetooth, and stopBLE_when_exit relies on
     * that to know whether BT_init ran.
     */
    private static BluetoothAdapter mBtAdapter = null;
    
    private ViewFlipper mViewFlipper;
    private GestureDetector mGestureDetector;
    
    /**
     * Multipliers from design coordinates to screen pixels, set once in Cal_Set_Image_Scale. They
     * stay 1 until that runs.
     */
    private float scale_width = 1;
    private float scale_height = 1;
    /**
     * Status bar plus action bar height in pixels. It is subtracted from the usable height and
     * also serves as the y offset of the sync result toasts.
     */
    private int top_bar_height = 0;
    
    /**
     * Holds the raw screen-to-bitmap ratio without the density factor, handed to ImageFitScreen
     * together with a position.
     */
    private Matrix bg_matrix = new Matrix();
    
	private int night_cen_percent = 0;
	private int sleep_goal = 0;
	private int fell_asleep = 0;
	private int awake_for = 0;
	private int wake_up = 0;
	private int day_cen_percent = 0;
	private byte motion_time_hour = 0;
	private byte motion_time_minute = 0;
	private byte longest_motion_hour = 0;
	private byte longest_motion_minute = 0;
	private byte longest_rest_hour = 0;
	private byte longest_rest_minute = 0;
	private int total_burn = 0;
	private int motion_burn = 0;
	private int resting_burn = 0;

    /**
     * Static holders filled packet by packet in handleAfterReadComm and read by Update_View_Night,
     * Update_View_Day and DrawRectView_Sleep. Being static, they outlive this activity instance.
     */
    private static BLEData_Sleep ble_sleep_data = new BLEData_Sleep();
    private static BLEData_Run ble_run_data = new BLEData_Run();

    /**
     * Most recent 20-byte reply from the service. Each data message replaces it, possibly with
     * null, and handleAfterReadComm reads bytes 17 to 19 as packet markers.
     */
    byte[] comm_data = new byte[20];
    
	/**
	 * retry_count counts 250 ms timer ticks since the last reply or send. retry_times counts
	 * timeouts and is reset only in startBLE. Failure comes on the third timeout, about 3 × 33 ×
	 * 250 ms ≈ 25 s without replies.
	 */
	private byte retry_count = 0;
	private byte retry_times = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout uses it.
		setTheme(R.style.AppTheme);
		

		// Clears the title so only the logo shows in the action bar.
		getActionBar().setTitle("");
		getActionBar().setLogo(R.drawable.action_bar_icon);

		setContentView(R.layout.activity_main);
		mViewFlipper = (ViewFlipper) findViewById(R.id.menu_ViewFlipper);

		// The scale factors must exist before the Init_View_* calls, which multiply every
		// coordinate and text size by them; run later, every view would be placed as if the scale
		// were 1.
		Cal_Set_Image_Scale();
		
		Init_View_Night();
		
		Init_View_Day();

		Init_View_Both();

		
		// All three page backgrounds send touches to the same gesture detector, so a swipe works
		// on any page.
		ImageView night_bg = (ImageView) findViewById(R.id.menu_bg_ImageView);
		night_bg.setOnTouchListener(imagetouch);
		ImageView day_bg = (ImageView) findViewById(R.id.menu2_bg_ImageView);
		day_bg.setOnTouchListener(imagetouch);
		ImageView both_bg = (ImageView) findViewById(R.id.menu3_bg_ImageView);
		both_bg.setOnTouchListener(imagetouch);
		
		// The sync icon's listener only asks the user to enable Bluetooth; the sync itself starts
		// from onActivityResult.
		ImageFitScreen sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		sync_icon.setOnClickListener(imageclick);


		mGestureDetector = new GestureDetector(this,new MenuGestureListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume, so the data handler always has a context even after the static
		// was first set by an earlier instance.
		mContext = getApplicationContext();

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// With no Bluetooth hardware the activity shows a toast and closes before touching the
		// service.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
	                .show();
			finish();
			return;
		}else{
			// Runs on every resume, so the service is started and bound and the receiver
			// registered each time the activity comes back to the foreground.
			BT_init();
		}
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Bitmaps are dropped first, then the service is unbound and stopped, and closeBLE finally
    	// stops the sync timer and unlocks the icon.
    	release_resource();
    	stopBLE_when_exit();
    	closeBLE();
    }
    private void release_resource(){
		// Detaches the large bitmaps from every image view so their memory can be reclaimed when
		// the activity goes away.
		ImageView night_bg = (ImageView) findViewById(R.id.menu_bg_ImageView);
    	night_bg.setImageBitmap(null);

    	ImageFitScreen sleep_percentage = (ImageFitScreen) findViewById(R.id.menu_cen_percent_ImageView);
    	sleep_percentage.releaseImageBitmap();

    	ImageView day_bg = (ImageView) findViewById(R.id.menu2_bg_ImageView);
    	day_bg.setImageBitmap(null);
    	
    	ImageFitScreen exercise_percentage = (ImageFitScreen) findViewById(R.id.menu2_cen_percent_ImageView);
    	exercise_percentage.releaseImageBitmap();

    	ImageView both_bg = (ImageView) findViewById(R.id.menu3_bg_ImageView);
    	both_bg.setImageBitmap(null);
    	
		ImageFitScreen sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		sync_icon.setImageBitmap(null);
    	// Requests a garbage collection right after the bitmaps are detached.
    	System.gc();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_SELECT_DEVICE:
        	// The device selection returns with the selected device address
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The selection result carries the device address string under EXTRA_DEVICE, which
                // is turned into a BluetoothDevice.
                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                
                Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
                // startBLE calls mService directly, so the service bind must have completed by the
                // time a device is chosen.
                startBLE();
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
            } else {
            	// User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                // If the user refuses to turn Bluetooth on, the activity closes, because syncing
                // cannot work.
                finish();
            }
            break;
        // Code 100 is accepted and ignored, so it does not reach the error log in the default
        // branch.
        case 100:
        	break;
        	
        default:
            Log.e(TAG, "wrong requst Code");
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The action bar background is set here, after the menu is inflated, each time the options
        // menu is created.
        Drawable d = getResources().getDrawable(R.drawable.action_bar_background);
        ActionBar myActionBar = getActionBar();
        myActionBar.setBackgroundDrawable(d);
        // Enabling the home button lets android.R.id.home reach onOptionsItemSelected.
        myActionBar.setHomeButtonEnabled(true) ;

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home, select and plus items are consumed by returning true and perform no action;
        // any other item goes to the superclass.
        switch(id) {
            case android.R.id.home:
                return true;
            case R.id.action_bar_select:
                return true;
            case R.id.action_bar_plus:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }     
    }
	private void Cal_Set_Image_Scale(){
        // Example: a 1080×1920 screen, a 72 px status bar and a 168 px action bar give
        // top_bar_height 240. A 1080×1680 decoded background then gives raw scales 1.0 and 1.0,
        // and density 3 turns them into 3.0 and 3.0, so design x 30 lands at 90 px.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        Log.d("Width", Integer.toString(screenWidth));
        Log.d("Height", Integer.toString(screenHeight));

        
        // The status bar height comes from the platform dimen resource. An identifier of 0 means
        // it was not found, and the height is then taken as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0){
            result = getResources().getDimensionPixelSize(resourceId);
        }
        int statusBarHeight = result;
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // The action bar height is resolved from the theme's actionBarSize; if it cannot be
        // resolved, 0 is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        Log.d("statusBarHeight", Integer.toString(statusBarHeight));
        Log.d("actionBarHeight", Integer.toString(actionBarHeight));

        // The background is decoded only to read its size, which sets the design space that all
        // coordinates refer to.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_background);
        int bg_Width = bitmap.getWidth();
        int bg_Height = bitmap.getHeight();
        top_bar_height = statusBarHeight + actionBarHeight;
        
        // The width scale fills the whole screen width, while the height scale uses only the space
        // below the status bar and action bar.
        scale_width = (float) screenWidth/bg_Width;
        scale_height = (float) (screenHeight - top_bar_height)/bg_Height;
        
        // The matrix takes the ratio before density is applied, while the view positions below use
        // the density-multiplied values.
        bg_matrix.preScale(scale_width, scale_height);
        
        
        // Multiplying by density lets positions and text sizes be given in the same units as the
        // decoded background bitmap.
        scale_width = scale_width * getResources().getDisplayMetrics().density;
        scale_height = scale_height * getResources().getDisplayMetrics().density;
        
        Log.d("bg Width", Integer.toString(bg_Width));
        Log.d("bg Height", Integer.toString(bg_Height));    
        
        Log.d("Scale X", Float.toString(scale_width));
        Log.d("Scale Y", Float.toString(scale_width));
	}
	private ColorStateList Get_ColorStateList(int id){
		ColorStateList color_set = null;
    	// Parses a color state list from an XML resource. On a parse or read error it logs the
    	// trace and returns null, which callers pass straight on to StringUtility.
    	XmlResourceParser xrp = getResources().getXml(id);
        try {
			color_set = ColorStateList.createFromXml(getResources(),xrp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The parser is closed after the try, so it is released on both success and error.
        xrp.close();
        return color_set;
	}
	/**
	 * Positions every night-page view at design coordinates times the scale factors. Values are
	 * blank spaces until a sync fills them. Update_View_Night looks the views up by the same IDs.
	 */
	private void Init_View_Night(){
		ImageView night_bg = (ImageView) findViewById(R.id.menu_bg_ImageView);
		night_bg.setImageResource(R.drawable.menu_background);

		ColorStateList cs = Get_ColorStateList(R.color.textcolor);

    	ImageFitScreen sleep_percentage = (ImageFitScreen) findViewById(R.id.menu_cen_percent_ImageView);
    	Bitmap round_rate = BitmapFactory.decodeResource(getResources(), R.drawable.cen_percent_gl_20);
    	// The ring image is placed at design (180, 420) and scaled with bg_matrix by
    	// ImageFitScreen, not with setX/setY.
    	sleep_percentage.setImageBitmap(round_rate,180*scale_width,420*scale_height, bg_matrix);

    	TextView night_date = (TextView) findViewById(R.id.menu_date_TextView);
    	night_date.setX(30*scale_width);
    	night_date.setY(10*scale_height);
    	
    	TextView night_cen_per = (TextView) findViewById(R.id.menu_cen_percent_TextView);
    	night_cen_per.setX(270*scale_width);
    	night_cen_per.setY(440*scale_height);
    	// Each text is built from runs of (text, style, size). Four-space values act as blank
    	// placeholders, and the unit runs use a smaller size (25 vs 40, times scale_width).
    	night_cen_per.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" %",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView night_you_slept = (TextView) findViewById(R.id.menu_you_slept_TextView);
        night_you_slept.setX(30*scale_width);
        night_you_slept.setY(540*scale_height);
        night_you_slept.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
        		" h  ",R.style.Style0_Unit,(int) (25*scale_width),"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" m",R.style.Style0_Unit,(int) (25*scale_width)));
        
        TextView night_sleep_goal = (TextView) findViewById(R.id.menu_sleep_goal_TextView);
        night_sleep_goal.setX(500*scale_width);
        night_sleep_goal.setY(540*scale_height);
        night_sleep_goal.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" %",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView night_in_bed = (TextView) findViewById(R.id.menu_in_bed_TextView);
        night_in_bed.setX(110*scale_width);
        night_in_bed.setY(690*scale_height);
        night_in_bed.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_deep_sleep = (TextView) findViewById(R.id.menu_deep_sleep_TextView);
        night_deep_sleep.setX(290*scale_width);
        night_deep_sleep.setY(690*scale_height);
        night_deep_sleep.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_light_sleep = (TextView) findViewById(R.id.menu_light_sleep_TextView);
        night_light_sleep.setX(470*scale_width);
        night_light_sleep.setY(690*scale_height);
        night_light_sleep.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_fell_asleep = (TextView) findViewById(R.id.menu_fell_asleep_TextView);
        night_fell_asleep.setX(100*scale_width);
        night_fell_asleep.setY(830*scale_height);
        night_fell_asleep.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_awake_for = (TextView) findViewById(R.id.menu_awake_for_TextView);
        night_awake_for.setX(290*scale_width);
        night_awake_for.setY(830*scale_height);
        night_awake_for.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_wake_up = (TextView) findViewById(R.id.menu_wake_up_TextView);
        night_wake_up.setX(480*scale_width);
        night_wake_up.setY(830*scale_height);
        night_wake_up.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" times",R.style.Style1_Unit,(int) (15*scale_width)));
        
		// The round_rate local is reused for the sync icon bitmap, placed at design (480, 10).
		round_rate = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sync);
    	ImageFitScreen sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
    	sync_icon.setImageBitmap(round_rate,480*scale_width,10*scale_height, bg_matrix);

	}
	private void Update_View_Night(){
		// Runs only from sync_ok. It rewrites the night texts from ble_sleep_data, and fields the
		// record does not supply are reset to blank placeholders.
		ColorStateList cs = Get_ColorStateList(R.color.textcolor);

    	TextView night_date = (TextView) findViewById(R.id.menu_date_TextView);
    	// Month 0 means the sync brought no sleep record: the date is left as it was.
    	if (ble_sleep_data.Get_start_date_month() > 0)
    	night_date.setText(StringUtility.formatString(cs,ConstantDefine.MONTH_NAMES[ble_sleep_data.Get_start_date_month() - 1] + " " + 
    					Byte.toString(ble_sleep_data.Get_start_date_day()), R.style.Style1_Text, (int) (30*scale_width)));
    	
    	TextView night_cen_per = (TextView) findViewById(R.id.menu_cen_percent_TextView);
    	night_cen_per.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" %",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView night_you_slept = (TextView) findViewById(R.id.menu_you_slept_TextView);
        
        // Hours and minutes come out of Byte.toString unpadded, so a record of 7 hours 5 minutes
        // shows as "7 h 5 m".
        night_you_slept.setText(StringUtility.combineString(cs,
        									Byte.toString(ble_sleep_data.Get_you_slept_time_hour()),R.style.Style0_Text,(int) (40*scale_width),
											" h  ",R.style.Style0_Unit,(int) (25*scale_width),
											Byte.toString(ble_sleep_data.Get_you_slept_time_min()),R.style.Style0_Text,(int) (40*scale_width),
											" m",R.style.Style0_Unit,(int) (25*scale_width)));
        
        TextView night_sleep_goal = (TextView) findViewById(R.id.menu_sleep_goal_TextView);
        night_sleep_goal.setText(StringUtility.combineString(cs,"    "            ,R.style.Style0_Text,(int) (40*scale_width),
    			" %",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView night_in_bed = (TextView) findViewById(R.id.menu_in_bed_TextView);
        // The in-bed line is filled from the total sleep time fields of the record.
        night_in_bed.setText(StringUtility.combineString(cs,
        															Byte.toString(ble_sleep_data.Get_total_sleep_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
																	" h  ",R.style.Style1_Unit,(int) (15*scale_width),
																	Byte.toString(ble_sleep_data.Get_total_sleep_time_min()),R.style.Style1_Text,(int) (30*scale_width),
																	" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_deep_sleep = (TextView) findViewById(R.id.menu_deep_sleep_TextView);
        night_deep_sleep.setText(StringUtility.combineString(cs,
        														Byte.toString(ble_sleep_data.Get_deep_sleep_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
																" h  ",R.style.Style1_Unit,(int) (15*scale_width),
																Byte.toString(ble_sleep_data.Get_deep_sleep_time_min()),R.style.Style1_Text,(int) (30*scale_width),
																" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_light_sleep = (TextView) findViewById(R.id.menu_light_sleep_TextView);
        night_light_sleep.setText(StringUtility.combineString(cs,
        														Byte.toString(ble_sleep_data.Get_light_sleep_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
																" h  ",R.style.Style1_Unit,(int) (15*scale_width),
																Byte.toString(ble_sleep_data.Get_light_sleep_time_min()),R.style.Style1_Text,(int) (30*scale_width),
																" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_fell_asleep = (TextView) findViewById(R.id.menu_fell_asleep_TextView);
        night_fell_asleep.setText(StringUtility.combineString(cs,"    ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"    ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        // The awake-for line is filled from the wake-up time hour and minute of the sleep record.
        TextView night_awake_for = (TextView) findViewById(R.id.menu_awake_for_TextView);
        night_awake_for.setText(StringUtility.combineString(cs,
        														Byte.toString(ble_sleep_data.Get_wake_up_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
																" h  ",R.style.Style1_Unit,(int) (15*scale_width),
																Byte.toString(ble_sleep_data.Get_wake_up_time_min()),R.style.Style1_Text,(int) (30*scale_width),
																" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView night_wake_up = (TextView) findViewById(R.id.menu_wake_up_TextView);
        night_wake_up.setText(StringUtility.combineString(cs,"    ",R.style.Style1_Text,(int) (30*scale_width),
        		" times",R.style.Style1_Unit,(int) (15*scale_width)));
        
        // The sleep chart is drawn after the texts, from the same ble_sleep_data.
        Draw_Sleep_Rectangle();
	}

	private void Draw_Sleep_Rectangle(){
		// Each call adds a new DrawRectView_Sleep to the frame, so every successful sync stacks
		// one more chart view on top of the earlier ones.
		FrameLayout imgframe = (FrameLayout) findViewById(R.id.menu_framelayout);
		// The chart gets the same scale factors as the texts, so it lines up with the background.
		DrawRectView_Sleep dv = new DrawRectView_Sleep(this,scale_height,scale_width,ble_sleep_data);
		dv.invalidate();
		imgframe.addView(dv);
	}
	
	private void Init_View_Day(){

		// Lays out the activity page with the same design-coordinate scheme as the night page.
		// Update_View_Day later finds the views by the same IDs.
		ImageView day_bg = (ImageView) findViewById(R.id.menu2_bg_ImageView);
		day_bg.setImageResource(R.drawable.menu_background2);

		ColorStateList cs = Get_ColorStateList(R.color.textcolor);

    	TextView day_date = (TextView) findViewById(R.id.menu2_date_TextView);
    	day_date.setX(30*scale_width);
    	day_date.setY(10*scale_height);
    	
    	TextView day_cen_per = (TextView) findViewById(R.id.menu2_cen_percent_TextView);
    	day_cen_per.setX(270*scale_width);
    	day_cen_per.setY(440*scale_height);
    	day_cen_per.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" %",R.style.Style0_Unit,(int) (25*scale_width) ));
    	
        TextView daily_step = (TextView) findViewById(R.id.menu2_steps_TextView);
        daily_step.setX(30*scale_width);
        daily_step.setY(540*scale_height);
        // The step count has a single run with no unit, so formatString is used instead of
        // combineString.
        daily_step.setText(StringUtility.formatString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width)));

        TextView daily_distance = (TextView) findViewById(R.id.menu2_distance_mi_TextView);
        daily_distance.setX(485*scale_width);
        daily_distance.setY(540*scale_height);
        daily_distance.setText(StringUtility.combineString(cs,"    ",R.style.Style0_Text,(int) (40*scale_width),
    			" mi",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView daily_motion_time = (TextView) findViewById(R.id.menu2_motion_time_TextView);
        daily_motion_time.setX(110*scale_width);
        daily_motion_time.setY(680*scale_height);
        daily_motion_time.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView daily_longest_motion_time = (TextView) findViewById(R.id.menu2_longest_motion_TextView);
        daily_longest_motion_time.setX(300*scale_width);
        daily_longest_motion_time.setY(680*scale_height);
        daily_longest_motion_time.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView daily_longest_rest = (TextView) findViewById(R.id.menu2_longest_rest_TextView);
        daily_longest_rest.setX(490*scale_width);
        daily_longest_rest.setY(680*scale_height);
        daily_longest_rest.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView total_burn = (TextView) findViewById(R.id.menu2_total_burn_TextView);
        total_burn.setX(130*scale_width);
        total_burn.setY(825*scale_height);
        total_burn.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" cal",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView motion_burn = (TextView) findViewById(R.id.menu2_motion_burn_TextView);
        motion_burn.setX(310*scale_width);
        motion_burn.setY(825*scale_height);
        motion_burn.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" cal",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView resting_burn = (TextView) findViewById(R.id.menu2_resting_burn_TextView);
        resting_burn.setX(500*scale_width);
        resting_burn.setY(825*scale_height);
        resting_burn.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" cal",R.style.Style1_Unit,(int) (15*scale_width)));
	}
	private void Update_View_Day(){
		ColorStateList cs = Get_ColorStateList(R.color.textcolor);

    	TextView day_date = (TextView) findViewById(R.id.menu2_date_TextView);
    	// Same rule as the night page: month 0 means no run record, and the date is left as it was.
    	if (ble_run_data.Get_start_date_month() > 0)
    	day_date.setText(StringUtility.formatString(cs,ConstantDefine.MONTH_NAMES[ble_run_data.Get_start_date_month() - 1] + " " + 
    					Byte.toString(ble_run_data.Get_start_date_day()),R.style.Style1_Text, (int) (30*scale_width)));
    	
        TextView daily_step = (TextView) findViewById(R.id.menu2_steps_TextView);
        // Steps and distance are longs, printed as whole numbers; distance gets only the " mi"
        // unit run.
        daily_step.setText(StringUtility.formatString(cs,Long.toString(ble_run_data.Get_step()),
        		R.style.Style0_Text,(int) (40*scale_width)));

        TextView daily_distance = (TextView) findViewById(R.id.menu2_distance_mi_TextView);
        daily_distance.setText(StringUtility.combineString(cs,Long.toString(ble_run_data.Get_distance()),R.style.Style0_Text,(int) (40*scale_width),
    			" mi",R.style.Style0_Unit,(int) (25*scale_width) ));
        
        TextView daily_motion_time = (TextView) findViewById(R.id.menu2_motion_time_TextView);
        // Motion time is filled from the exercise time hour and minute of ble_run_data.
        daily_motion_time.setText(StringUtility.combineString(cs,
        														Byte.toString(ble_run_data.Get_exercise_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
																" h  ",R.style.Style1_Unit,(int) (15*scale_width),
																Byte.toString(ble_run_data.Get_exercise_time_min()),R.style.Style1_Text,(int) (30*scale_width),
																" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView daily_longest_motion_time = (TextView) findViewById(R.id.menu2_longest_motion_TextView);
        daily_longest_motion_time.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
        		" h  ",R.style.Style1_Unit,(int) (15*scale_width),"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView daily_longest_rest = (TextView) findViewById(R.id.menu2_longest_rest_TextView);
        // The longest-rest line is filled from the rest time fields; the longest-motion line above
        // keeps its blanks.
        daily_longest_rest.setText(StringUtility.combineString(cs,
        		Byte.toString(ble_run_data.Get_rest_time_hour()),R.style.Style1_Text,(int) (30*scale_width),
				" h  ",R.style.Style1_Unit,(int) (15*scale_width),
				Byte.toString(ble_run_data.Get_rest_time_min()),R.style.Style1_Text,(int) (30*scale_width),
				" m",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView total_burn = (TextView) findViewById(R.id.menu2_total_burn_TextView);
        // Total burn shows the calories field, while motion burn and resting burn are reset to
        // blank placeholders.
        total_burn.setText(StringUtility.combineString(cs,
        		Long.toString(ble_run_data.Get_calories()),R.style.Style1_Text,(int) (30*scale_width),
				" cal",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView motion_burn = (TextView) findViewById(R.id.menu2_motion_burn_TextView);
        motion_burn.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" cal",R.style.Style1_Unit,(int) (15*scale_width)));
        
        TextView resting_burn = (TextView) findViewById(R.id.menu2_resting_burn_TextView);
        resting_burn.setText(StringUtility.combineString(cs,"   ",R.style.Style1_Text,(int) (30*scale_width),
    			" cal",R.style.Style1_Unit,(int) (15*scale_width)));
	}
	private void Init_View_Both(){
		// The third page only gets its background image.
		ImageView both_bg = (ImageView) findViewById(R.id.menu3_bg_ImageView);
		both_bg.setImageResource(R.drawable.menu_background3);
	}
	/**
	 * Called by sync_ok but has no body, so the third page does not change after a sync.
	 */
	private void Update_View_Both(){

	}
	
    private void BT_init(){
        Log.d(TAG, "init() mService= " + mService);
        
        // Starting the service before binding keeps it running beyond the binding until
        // stopBLE_when_exit calls stopService.
        Intent bindIntent = new Intent(MainActivity.this, BLEService.class);
        startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        // The receiver tracks bond removal and adapter on/off changes so mDevice and mState stay
        // in step with the system. stopBLE_when_exit unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(deviceStateListener, filter);
    }

	private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to the service's LocalBinder, which hands back the service
            // instance in this process.
            mService = ((BLEService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // Giving the service mHandler is what routes its connection and data messages into
            // this activity.
            mService.setActivityHandler(mHandler);
         
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
        		// After this, the service calls in the handler and the sync timer would meet a
        		// null reference until a new bind completes.
        		mService = null;
        }
    };

	/**
	 * Created while the activity is constructed, so it runs on the main thread. Its message codes
	 * are 1 connected, 2 disconnected, 3 ready, 4 data available and 5 notification enabled.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {

            case 1: // connected
            	Log.d(TAG, "mHandler.HRP_CONNECT_MSG");
                
                // The state change is made inside runOnUiThread, like the other view-related work
                // in this handler.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	mState = BLE_PROFILE_CONNECTED;

                    }
                });
            	break;
            case 2: // disconnected
                Log.d(TAG, "mHandler.HRP_DISCONNECT_MSG");
                runOnUiThread(new Runnable() {
                    public void run() {
                    	mState = BLE_PROFILE_DISCONNECTED;
                    }
                });
            	break;
            case 3: // ready: enable the read notification a second later
            	Log.d(TAG, "mHandler.HRP_READY_MSG");
                runOnUiThread(new Runnable() {
                    public void run() {
                    	mState = STATE_READY;
                    	// After the link is ready, notifications on the read characteristic are
                    	// enabled one second later instead of right away.
                    	new Handler().postDelayed(new Runnable() {
                    		public void run() {
                    			mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID,BLEService.NORMAL_READ_CHAR_UUID,true);
                    		}
                    	}, 1000);
                    }
                });
            	break;
            case 4: // data available
            	Bundle data = msg.getData();
            	// Each Bundle key may be absent in a given message, so each value is null-checked
            	// before it is used.
            	final String uuidval = data.getString("com.cynerix.ble.BLEService.uuidval");
            	final byte[] battval = data.getByteArray("com.cynerix.ble.BLEService.battval");
            	
            	// The reply is stored in the field that handleAfterReadComm reads, so it is set
            	// before the Runnable runs.
            	comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");
            	
	            runOnUiThread(new Runnable() {
	                public void run() {
                    	// The UUID and battery lines are only updated when the message carries
                    	// those values.
                    	if(uuidval != null){
                    		TextView uuidvalue = (TextView) findViewById(R.id.HeartRateValue);	 
                    		uuidvalue.setText("	"+ mContext.getString(R.string.UUIDValue) + "::"+ uuidval);

                    	}
                		
                		// Only messages that carry a reply payload move the sync sequence forward.
                		if(comm_data != null){
                			handleAfterReadComm();
                		}
                		if(battval!=null){
                			// Any failure while showing the battery value is logged and does not
                			// stop the rest of the message handling.
                			try {
	                			TextView batteryvalue = (TextView) findViewById(R.id.BatteryStatus);
		                		batteryvalue.setText("	"+mContext.getString(R.string.BatteryStatus)+ DataConversion.bytesToHex(battval));
		                    } catch (Exception e) {
		                        Log.e(TAG, e.toString());
		                    }
                		}
	                }
	            });            	
            	break;
            case 5: // notification on: start with the link command
            	// Pending command 12 is the notification-enable step, as the retry timer also
            	// shows. The link request is then sent as command 1, and retry_count restarts so
            	// the timeout counts from this send.
            	if(mService.Get_sendCommand() == 12){
            		mService.sendData_Normal_Comm(mDevice,BLECommand.Link_Command_Write, 1);
            		retry_count = 0;
            	}
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    };
	private Handler sync_handler = new Handler();
    
	// Spins the sync icon and resends the pending command after repeated timeouts
	Runnable run_ic_sync = new Runnable(){
		public void run(){
			ImageFitScreen sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
    		// Turns the icon by 30° per 250 ms tick, so one full turn takes 12 ticks, or 3
    		// seconds.
    		sync_icon.setRotation(sync_icon.getRotation() - 30);
    		
    		// The 33rd tick without a reply is a timeout. The first two timeouts resend the
    		// pending step, and the third (retry_times 3) fails the sync.
    		retry_count++;
    		if(retry_count > 32){
    			retry_count = 0;

    			retry_times++;
    			if(retry_times > 2){
    				sync_fail();
    				return;
    			}

	    		// The resend matches the pending command number. For any other number nothing is
	    		// resent, but the timer keeps ticking.
	    		if(mService.Get_sendCommand() == 12){
	    			mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID,BLEService.NORMAL_READ_CHAR_UUID,true);
	    		}else if(mService.Get_sendCommand() == 1){
	    			mService.sendData_Normal_Comm(mDevice,BLECommand.Link_Command_Write, 1);
	    		}else if(mService.Get_sendCommand() == 3){
	    			mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Run_Data_Write, 3);
	    		}else if(mService.Get_sendCommand() == 5){
	    			mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Daily_Data_Write, 5);
	    		}else if(mService.Get_sendCommand() == 7){
	    			mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Sleep_Data_Write, 7);
	    		}else if(mService.Get_sendCommand() == 10){
	    			mService.sendData_Normal_Comm(mDevice,BLECommand.End_Connect_BLE_Write, 10);
	    		}
    		}
    		// The timer reposts itself; only closeBLE's removeCallbacks or the early return after
    		// sync_fail stops it.
    		sync_handler.postDelayed(run_ic_sync, 250);
		}
	};


    private ImageView.OnClickListener imageclick = new ImageView.OnClickListener() {
		public void onClick(View v) {
            // Only does something when Bluetooth is off; the system enable dialog then reports
            // back through onActivityResult.
            if(v.getId() == R.id.menu_sync_icon_ImageView) {
                if (!mBtAdapter.isEnabled()) {
                	Log.i(TAG, "onClick - BT not enabled yet");
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            }
        }
    };
    private ImageView.OnTouchListener imagetouch = new ImageView.OnTouchListener(){
    	public boolean onTouch(View v, MotionEvent touchevent){
    		// Returning true keeps the touch sequence coming to this listener, so the detector
    		// sees the down event and the later moves a fling needs.
    		mGestureDetector.onTouchEvent(touchevent);
    		return true;
    	}
    };
    class MenuGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    			float velocityY) {
    		// Only horizontal travel counts, and velocity is ignored. Example: down at x 400 and
    		// up at x 300 gives 100 > 50, which shows the next page; travel within ±50 px returns
    		// false.
    		if (e1.getX() - e2.getX() > 50) {
    			// move Left
				if(screen_sequence < 3){
					screen_sequence++;
					mViewFlipper.setInAnimation(getApplicationContext(),R.anim.in_right_left);
					mViewFlipper.setOutAnimation(getApplicationContext(),R.anim.out_right_left);
					mViewFlipper.showNext();
				}
    			return true;
    		} else if (e1.getX() - e2.getX() < -50) {
    			// move Right
    			if(screen_sequence > 1){
    				screen_sequence--;
					mViewFlipper.setInAnimation(getApplicationContext(),R.anim.in_left_right);
					mViewFlipper.setOutAnimation(getApplicationContext(),R.anim.out_left_right);
					mViewFlipper.showPrevious();
    			}
    			return true;
    		} else {
    			return false;
    		}
    	}
    };
	// Handles a reply packet according to the command that is pending
	private void handleAfterReadComm(){
		// Any reply restarts the timeout count, so a sequence of replies keeps the sync alive.
		retry_count = 0;
		// The service's pending command decides how the packet is read: 1 link, 3 run data, 5
		// daily data, 7 sleep data, 10 end connect.
		switch(mService.Get_sendCommand()){
			case 2:
				if((comm_data[19] == 0xFB) && (comm_data[18] == 0xEE)){
				}
				break;
			case 1: // link
				boolean ifCorrect = true;
				// A link reply is accepted when its first two bytes match Link_Command_Read. It
				// then triggers the run-data request as command 3; on a mismatch the timer keeps
				// running and will resend the link command after a timeout.
				for(int i=0;i<2;i++){
					if(comm_data[i] != BLECommand.Link_Command_Read[i] )
						ifCorrect = false;
				}
				if(ifCorrect)
					mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Run_Data_Write, 3);
				else{
					Toast.makeText(getApplicationContext(), "Link Command Fail", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3: // run data
				// Byte 19 marks the packet type: 0xFB is a run-data packet, and 0xFF ends the
				// stage and moves to the daily-data request, command 5.
				if(comm_data[19] == (byte)0xFB){
					// Until the service's check flag is set, a packet identical in all 20 bytes to
					// Get_None_Run_Data_Read means the device has no data, and the sync fails. Any
					// difference sets the flag, so later packets skip the comparison.
					if(!mService.Get_sendCheckNoneData()){
						for (int i=0;i<20;i++){
							if(comm_data[i] != BLECommand.Get_None_Run_Data_Read[i]){
								mService.Set_sendCheckNoneData();
								break;
							}
						}
						if(!mService.Get_sendCheckNoneData()){
							sync_fail();
							return;
						}
					}
					// Byte 18 is the packet index. Indexes 0, 1 and 2 go to the matching slot of
					// ble_run_data, and any other index is neither stored nor counted.
					if(comm_data[18]== 0){
						mService.Inc_sendSequence();
						ble_run_data.Set_Data_1st_Packet(comm_data);
					}else if(comm_data[18]== 1){
						mService.Inc_sendSequence();
						ble_run_data.Set_Data_2nd_Packet(comm_data);
						
					}else if(comm_data[18]== 2){
						mService.Inc_sendSequence();
						ble_run_data.Set_Data_3rd_Packet(comm_data);
					}
					
				}else if(comm_data[19] == (byte)0xFF){
					// The end marker chains to the next stage without waiting for the timer.
					mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Daily_Data_Write, 5);
				}
				break;
			case 5: // daily data
				// Daily packets are marked 0xFA. They are checked against the no-data pattern and
				// counted, but not stored by this activity.
				if(comm_data[19] == (byte)0xFA){
					if(!mService.Get_sendCheckNoneData()){
						for (int i=0;i<20;i++){
							// Bytes 5 to 7 are skipped in the no-data comparison, so a reply that
							// differs only there still counts as empty.
							if(i==5 || i==6 || i==7)  continue;
							if(comm_data[i] != BLECommand.Get_None_Date_Data_Read[i]){
								mService.Set_sendCheckNoneData();
								break;
							}
						}
						if(!mService.Get_sendCheckNoneData()){
							sync_fail();
							return;
						}
					}
					if(comm_data[17]== 0 && comm_data[18] == 0){
						mService.Inc_sendSequence();
					}else{
						mService.Inc_sendSequence();
					}
				}else if(comm_data[19] == (byte)0xFF){
					// The daily-data end marker moves on to the sleep-data request, command 7.
					mService.sendData_Normal_Comm(mDevice,BLECommand.Get_All_Sleep_Data_Write, 7);
				}
				break;
			case 7: // sleep data
				// Sleep packets are marked 0xFC and use the same no-data check as daily data, also
				// skipping bytes 5 to 7.
				if(comm_data[19] == (byte)0xFC){
					if(!mService.Get_sendCheckNoneData()){
						for (int i=0;i<20;i++){
							if(i==5 || i==6 || i==7)  continue;
							if(comm_data[i] != BLECommand.Get_None_Sleep_Data_Read[i]){
								mService.Set_sendCheckNoneData();
								break;
							}
						}
						if(!mService.Get_sendCheckNoneData()){
							sync_fail();
							return;
						}
					}
					// Bytes 17 and 18 together index the packet: (0,0) and (0,1) fill
					// ble_sleep_data, and any other pair is only counted.
					if(comm_data[17]== 0 && comm_data[18] == 0){
						mService.Inc_sendSequence();
						ble_sleep_data.Set_Data_1st_Packet(comm_data);
					}else if(comm_data[17]== 0 && comm_data[18] == 1){
						mService.Inc_sendSequence();
						ble_sleep_data.Set_Data_2nd_Packet(comm_data);
						
					}else{
						mService.Inc_sendSequence();
					}
				}else if(comm_data[19] == (byte)0xFF){
					// The sleep-data end marker completes the sync at once, which closes the link
					// and refreshes the pages.
					sync_ok();
				}
				break;
			case 10: // end connect
				boolean ifEndConnect = true;
				// An end-connect reply must match the first three bytes of End_Connect_BLE_Read;
				// otherwise the sync is reported as failed.
				for(int i=0;i<3;i++){
					if(comm_data[i] != BLECommand.End_Connect_BLE_Read[i] )
						ifEndConnect = false;
				}
				if(ifEndConnect)
					sync_ok();
				else{
					sync_fail();
				}
				break;
			default:
				break;
		}
	}
    private void startBLE(){
    	// Both retry counters restart, so each new sync gets the full allowance of three timeouts.
    	retry_count = 0;
    	retry_times = 0;
		// The connection result arrives later as messages on mHandler, and the timer starts
		// counting from this point.
		mService.connect(mDevice, false);
		sync_handler.postDelayed(run_ic_sync, 250);
		
		// The icon stays unclickable during a sync; closeBLE makes it clickable again.
		ImageFitScreen sync_icon =(ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		sync_icon.setClickable(false);

    }
    @Override
    public void onBackPressed() {
    	 // Back asks for confirmation. Yes closes the link and finishes the activity, and No
    	 // leaves the dialog with no action.
    	 new AlertDialog.Builder(this)
    	 .setIcon(android.R.drawable.ic_dialog_alert)
    	 .setTitle(R.string.popup_title)
    	 .setMessage(R.string.popup_message)
    	 .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener(){
    		 @Override 
    	      public void onClick(DialogInterface dialog, int which){
				// Closing before finish means the later closeBLE in onDestroy runs a second time,
				// with the timer already removed.
				closeBLE();
				finish();
    	      }
    	 })
    	 .setNegativeButton(R.string.popup_no, null)
    	 .show();
    }
    private void closeBLE(){
    	// Notification is turned off and the link dropped only while the service is bound.
    	// Stopping the timer and unlocking the icon happen in every case.
    	if(mService != null){
			mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID,BLEService.NORMAL_READ_CHAR_UUID, false);
    		mService.disconnect(mDevice);
    	}
		sync_handler.removeCallbacks(run_ic_sync);

		ImageFitScreen sync_icon =(ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		sync_icon.setClickable(true);
    }
    private void stopBLE_when_exit(){
        // BT_init ran only when an adapter existed, so this guard keeps unbind and unregister from
        // running when nothing was bound or registered.
        if(mBtAdapter != null){
        	unbindService(mServiceConnection);
        	unregisterReceiver(deviceStateListener);
        	stopService(new Intent(MainActivity.this, BLEService.class));
        }
    }
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions are checked in turn, since the filter delivers either one to this
			// receiver.
			if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				Log.d(TAG,"BluetoothDevice.ACTION_BOND_STATE_CHANGED");
				// Only the bond removal of the selected device clears mDevice; other devices and
				// other bond states are ignored.
				if (device.equals(mDevice) && bondState == BluetoothDevice.BOND_NONE) {
					runOnUiThread(new Runnable() {
						public void run() {
							mDevice = null;
						}
					});
				}
			}
			// Only the adapter turning fully off clears the device and marks the link
			// disconnected; other adapter states change nothing here.
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG,"BluetoothAdapter.ACTION_STATE_CHANGEDstate is"+state);
				runOnUiThread(new Runnable() {
					public void run() {
						if (state == BluetoothAdapter.STATE_OFF) {
							mDevice = null;
							mState = BLE_PROFILE_DISCONNECTED;

						}
					}
				});
			}
		}
	};
	private void sync_ok(){
		Toast getsyncok = Toast.makeText(getApplicationContext(), 
				"Sync Finish", Toast.LENGTH_SHORT);
		// The toast is shown at the top, pushed down by the bar height so it sits just below the
		// action bar.
		getsyncok.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, top_bar_height);
		getsyncok.show();
		
		// The link is closed before the pages are redrawn from the packet holders.
		closeBLE();
		
		// The night and activity pages are refreshed only on success; a failed sync leaves the
		// views as they were.
		Update_View_Night();
		Update_View_Day();
		Update_View_Both();
	}
	private void sync_fail(){
		Toast getsyncfail = Toast.makeText(getApplicationContext(), 
				"Sync Fail. Please retry", Toast.LENGTH_SHORT);
		getsyncfail.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, top_bar_height);
		getsyncfail.show();
		// Failure closes the link and stops the timer but leaves the packet holders and views
		// unchanged.
		closeBLE();
	}
}
