/*
 * Settings screen for a radar detector that also picks a Bluetooth device. Three on/off options,
 * stored as ints 0 or 1, and three numbers are loaded from default preferences. Each checkbox
 * saves at once and shows or hides its settings panel. The seek bars edit the minimum speed,
 * level-1 speed and level-1 level, saving when a drag stops and keeping level-1 speed at or above
 * the minimum speed. Paired devices named "HC-05" are listed; tapping one returns its address
 * under EXTRA_DEVICE_ADDRESS and closes the screen. If Bluetooth is off, the system is asked to
 * enable it and the list is rebuilt once the user agrees.
 */
package com.solvalix.strelkamap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Set;

public class RadarDetectorActivity extends  FragmentActivity {
	CheckBox cbAuto,cbminSpeed,cbLevel1;
	LinearLayout lAuto,lminSpeed,lLevel1;
    SeekBar sbminSpeed,sbLevel1Speed,sbLevel1Level;
    TextView twminSpeed,twLevel1Speed,twLevel1Level;
    SharedPreferences prefs;
    /**
     * Defaults apply when preferences lack the keys. The speeds are shown with the st_kmh unit
     * string, and the level is a plain number.
     */
    int minSpeed=20,level1Speed=50,level1Level=3;
   
    /**
     * Return Intent extra
     */
    public static String EXTRA_DEVICE_ADDRESS = "mac";

    /**
     * Member fields
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Mirror the three checkboxes. They are persisted as 1 or 0 ints, not booleans.
     */
    boolean rdIsAuto=false,rdIsMinSpeed=false,rdIsLevel1=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.currentThread().setUncaughtExceptionHandler(new myLog(
                Thread.currentThread().getUncaughtExceptionHandler()));
		setContentView(R.layout.rdactivity);
		//restore data
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			try {
				// Any stored value other than 1 reads as off.
				rdIsAuto = (prefs.getInt("rdIsAuto", 0) == 1);
				rdIsMinSpeed = (prefs.getInt("rdIsMinSpeed", 0) == 1);
				rdIsLevel1 = (prefs.getInt("rdIsLevel1", 0) == 1);
				
				minSpeed = prefs.getInt("rdminSpeed", minSpeed);
				level1Speed = prefs.getInt("rdlevel1Speed", level1Speed);
				level1Level = prefs.getInt("rdlevel1Level", level1Level);
				
			}catch(Exception e){
				myLog.elog(e);
			}
		}
		
		// The device list is built before the other views are looked up; it uses only its own
		// ListView and adapter.
		makeBTList();
		
		
		cbAuto=(CheckBox)findViewById(R.id.cbAuto);
		cbminSpeed=(CheckBox)findViewById(R.id.cbminSpeed);
		cbLevel1=(CheckBox)findViewById(R.id.cbLevel1);
		lAuto=(LinearLayout)findViewById(R.id.lAuto);
		lminSpeed=(LinearLayout)findViewById(R.id.lminSpeed);
		lLevel1=(LinearLayout)findViewById(R.id.lLevel1);
		sbminSpeed=(SeekBar)findViewById(R.id.sbminSpeed);
		sbLevel1Speed=(SeekBar)findViewById(R.id.sbLevel1Speed);
		sbLevel1Level=(SeekBar)findViewById(R.id.sbLevel1Level);
		twminSpeed=(TextView) findViewById(R.id.twminSpeed);
		twLevel1Speed=(TextView) findViewById(R.id.twLevel1Speed);
		twLevel1Level=(TextView) findViewById(R.id.twLevel1Level);
		
		// Each checkbox is set before its listener is attached, so restoring the state does not
		// write preferences again.
		cbAuto.setChecked(rdIsAuto);
		cbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rdIsAuto=isChecked;
				prefs.edit().putInt("rdIsAuto", isChecked?1:0).commit();
				if (lAuto!=null) lAuto.setVisibility(rdIsAuto?View.VISIBLE:View.GONE);
			}});
		cbminSpeed.setChecked(rdIsMinSpeed);
		cbminSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rdIsMinSpeed=isChecked;
				prefs.edit().putInt("rdIsMinSpeed", isChecked?1:0).commit();
				if (lminSpeed!=null) lminSpeed.setVisibility(rdIsMinSpeed?View.VISIBLE:View.GONE);
			}});
		cbLevel1.setChecked(rdIsLevel1);
		cbLevel1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rdIsLevel1=isChecked;
				prefs.edit().putInt("rdIsLevel1", isChecked?1:0).commit();
				if (lLevel1!=null) lLevel1.setVisibility(rdIsLevel1?View.VISIBLE:View.GONE);
			}});
		// Panel visibility is applied directly because restoring the checkboxes fired no listener.
		if (lAuto!=null) lAuto.setVisibility(rdIsAuto?View.VISIBLE:View.GONE);
		if (lminSpeed!=null) lminSpeed.setVisibility(rdIsMinSpeed?View.VISIBLE:View.GONE);
		if (lLevel1!=null) lLevel1.setVisibility(rdIsLevel1?View.VISIBLE:View.GONE);
		sbminSpeed.setMax(100);
		sbminSpeed.setProgress(minSpeed);
		if (twminSpeed!=null) twminSpeed.setText(minSpeed+getString(R.string.st_kmh));
		sbminSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Both speeds are saved because dragging the minimum can push level1Speed up in
				// onProgressChanged.
				prefs.edit().putInt("rdminSpeed", minSpeed).commit();
				prefs.edit().putInt("rdlevel1Speed", level1Speed).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The value is clamped to at least 10, then rounded down to a multiple of 10:
				// progress 37 gives 30, and progress 4 gives 10. Writing a changed progress back
				// re-enters this callback once with the clamped value, and the second pass is
				// stable.
				if (progress<10) progress=10;
				minSpeed=progress/10*10;
				seekBar.setProgress(progress);
				if (twminSpeed!=null) twminSpeed.setText(minSpeed+getString(R.string.st_kmh));
				//если minSpeed>level1Speed - тогда 1 уровень переезжает в мин скорость!!!
				if (minSpeed>level1Speed) {
					level1Speed=minSpeed;
					sbLevel1Speed.setProgress(level1Speed);
					if (twLevel1Speed!=null) twLevel1Speed.setText(level1Speed+getString(R.string.st_kmh));
				}
			}
		});
		sbLevel1Speed.setMax(100);
		sbLevel1Speed.setProgress(level1Speed);
		if (twLevel1Speed!=null) twLevel1Speed.setText(level1Speed+getString(R.string.st_kmh));
		sbLevel1Speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefs.edit().putInt("rdlevel1Speed", level1Speed).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (progress<10) progress=10;
				// With minSpeed 30, progress 25 is raised to 30 and progress 57 gives 50, because
				// values are rounded down to tens after clamping.
				if (progress<minSpeed) progress=minSpeed;
				level1Speed=progress/10*10;
				seekBar.setProgress(progress);
				if (twLevel1Speed!=null) twLevel1Speed.setText(level1Speed+getString(R.string.st_kmh));
				
			}
		});
		
		// The bar runs 0 to 9, but the listener raises 0 to 1, so the saved level stays between 1
		// and 9.
		sbLevel1Level.setMax(9);
		sbLevel1Level.setProgress(level1Level);
		if (twLevel1Level!=null) twLevel1Level.setText(""+level1Level);
		sbLevel1Level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefs.edit().putInt("rdlevel1Level", level1Level).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (progress<1) progress=1;
				level1Level=progress;
				seekBar.setProgress(progress);
				if (twLevel1Level!=null) twLevel1Level.setText(""+level1Level);
				
			}
		});
	}
	/**
	 * Returns at once on a device with no Bluetooth adapter. The device panel is made visible
	 * whenever any device is paired, even if none is named "HC-05". Rows are built as "name
	 * (address)", a format the click listener relies on.
	 */
	void makeBTList(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) return;
		if (mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON){
			// If there are paired devices
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Initialize array adapter for paired devices
			mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.rdlistitem);
	        // Find and set up the ListView for paired devices
	        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
	        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
	        pairedListView.setOnItemClickListener(mDeviceClickListener);
	        if (pairedDevices.size()>0){
	        	findViewById(R.id.devlist).setVisibility(View.VISIBLE);
	        	for (BluetoothDevice device:pairedDevices){
	        		if ((device!=null)&&("HC-05".equals(device.getName()))){
	                // Add the name and address to an array adapter to show in a ListView
	        			mPairedDevicesArrayAdapter.add(device.getName() + " (" + device.getAddress() + ")");
	        		}
	        	}
	        }
		}else{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 573 is matched in onActivityResult to rebuild the list once Bluetooth
			// is enabled.
			startActivityForResult(enableIntent, 573);
		}
	}
    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        	try{
                // Get the device MAC address, which is the last 17 chars in the View
                String info = ((TextView) v).getText().toString();
                // A row ends with the 17-character address followed by ")". The last 18 characters
                // are taken and then the bracket is dropped.
                String address = info.substring(info.length() - 18);//(address+")")
                address=address.substring(0,address.length()-1);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                // A result is set only if parsing succeeds. finish runs either way, so a failure
                // returns the default cancelled result.
                setResult(RESULT_OK, intent);
        	}catch(Exception e) {
        		myLog.elog(e);
        	}
        	finish();
        }
    };
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is rebuilt only when the enable request returns OK; if the user declines, no
		// list is built.
		if (resultCode == RESULT_OK ) {
            switch(requestCode){
            case 573:
            	makeBTList();
            	break;
            }
    	    }
	
	}
}
