/*
 * Lists nearby Bluetooth LE devices and opens the device screen for the one chosen. Creating the
 * view builds a MyBLEMgr. Its event callback stores the manager state and appends each found
 * device to the adapter. Once permission 102 is granted, initViews posts runui_update_scan. That
 * runnable clears the list and the manager's temporary devices, then asks hdui_scan to start a
 * scan unless MyWatchService is running. A timer polls every 500 ms and stops itself when the
 * state is NONE. While the fragment is resumed, a local "PREF_SCAN_DEVICE" broadcast reruns the
 * same clear-and-scan path, and pausing stops the scan and unregisters the receiver.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.AdapterBleDevice;
import com.miviria.divestory.datas.MWBleDevice;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.services.utils.MyBLEMgr;
import com.miviria.divestory.utils.GPSWatchMgr;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.utils.services.GdService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiveScanFragment extends MWFragment {
	private static final String TAG = DiveScanFragment.class.getSimpleName();
	private static final int UPDATE_UI_SUCCESS = 0;
	//---------------------------------------------------------
	private LinearLayout layoutBack;
	/**
	 * Only filled once permission 102 is granted.
	 */
	private RecyclerView diveList;
	//---------------------------------------------------------
	private AdapterBleDevice adapterBleDevice;

	private Context mContext;
	private BroadcastReceiver broadcastReceiver;
	boolean _isSupportBLE = false;
	MwPref mwPref;

	//---------------------------------------------------------
	MyBLEMgr.State_E _bleMgr_state;	//ble mgr state

	GPSWatchMgr _gps_watch_mgr;
	MyBLEMgr _myble_mgr;

	/**
	 * Clears the list by adding an empty list with the flag set to true, and drops the manager's
	 * temporary devices. It leaves the scan decision to hdui_scan, so the service check below runs
	 * after the clear.
	 */
	Runnable runui_update_scan = new Runnable() {
		@Override
		public void run() {
			if (adapterBleDevice != null) {
				adapterBleDevice.add(new ArrayList<>(), true);
			}

			if (_myble_mgr != null)
				_myble_mgr.cleanTempDevice();

			hdui_scan.obtainMessage(UPDATE_UI_SUCCESS).sendToTarget();
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * _myble_mgr is dereferenced without a null check, so a message must only arrive after
	 * onCreateView has built the manager.
	 */
	private Handler hdui_scan = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Context ctx = getActivity();
			// Falls back to the context kept from onAttach when the fragment is not attached.
			if (ctx == null)
				ctx = mContext;

			if (ctx != null) {

				// No scan starts here while that service is running, and none starts if a scan is
				// already under way.
				if (GdService.isServiceRunning("com.miviria.divestory.services.MyWatchService", ctx) == false) {
					if (_myble_mgr.isScanning() == false) {
						startScan();
					}
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * stateChange feeds _bleMgr_state, which runui_scan polls. findDevice routes every reported
	 * device through refreshList, including auto connect.
	 */
	MyBLEMgr.Event _myble_evt = new MyBLEMgr.Event() {
		@Override
		public void stateChange(MyBLEMgr.State_E state) {
			Log.d(TAG, "stateChange: " + state);
			_bleMgr_state = state;
		}

		@Override
		public void findDevice(MWBleDevice dev) {
			refreshList(dev);
		}

	};

	/**
	 * Null whenever no timer is running; startScanTimer and stopScanTimer use this to keep at most
	 * one timer.
	 */
	Timer _timer_scan = null;
	private Runnable runui_scan = new Runnable() {
		public void run() {
			// Any state other than NONE keeps the 500 ms polling alive.
			if (_bleMgr_state == MyBLEMgr.State_E.NONE)//stop ScanTimer
			{
				stopScanTimer();
			}
		}
	};

	//================================Fragment Override====================================
	public static DiveScanFragment newInstance() {
		return new DiveScanFragment();
	}

	// region: fragment life circle
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);

		mContext = context;

		// Assumes the host is MWMainActivity; the preferences must be set here because
		// onCreateView passes them to both managers.
		mwPref = ((MWMainActivity) getActivity()).getPref();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_isSupportBLE = UtilsMgr.isSupportBle(mContext);
		if (_isSupportBLE) {
			Log.e(TAG, "isSupportBle");
		} else {
			Log.e(TAG, "not support ble 1");
		}

		// A fresh GPSWatchMgr and MyBLEMgr are built every time the view is recreated.
		_gps_watch_mgr = new GPSWatchMgr(mwPref);
		_myble_mgr = new MyBLEMgr(mContext, mwPref, _gps_watch_mgr,
				((MWMainActivity) mContext).getBGHandler(), _myble_evt,
				true, "", "");

		return inflater.inflate(R.layout.frag_dive_scan, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		findViews(v);
		initViews();
	}

	@Override
	public void msgDispatch(Message msg) {

	}

	@Override
	public int msgId() {
		return 610310;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MWMainActivity) getActivity()).addFrag(this);

		// Paired with unregisterReceiver in onPause, so broadcasts only restart scans while the
		// fragment is resumed.
		initReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the scan first, so a paused screen does not keep scanning.
		stopScan();

		((MWMainActivity) getActivity()).removeFrag(this);

		unregisterReceiver();
	}
	// endregion

	// region: function
	private void findViews(View v) {
		layoutBack = v.findViewById(R.id.fragDiveScan_back);
		diveList = v.findViewById(R.id.fragDiveScan_list);
	}

	private void initViews() {
		// On a missing permission this returns early, leaving adapterBleDevice null. refreshList
		// and runui_update_scan then skip the list, and no scan is posted from here.
		boolean isGranted = UtilsMgr.checkPermissions(mContext, 102);
		if (!isGranted) {
			UtilsMgr.requestPermissions(mContext, 102);
			return;
		}

		//test epo
		Consts.testEpoForeground = false;
		Consts.testEpo = false;

		//set back listener
		layoutBack.setOnClickListener(v ->
				getActivity().getSupportFragmentManager().popBackStack());

		//dive list
		diveList.setHasFixedSize(true);
		adapterBleDevice = new AdapterBleDevice(mContext, new ArrayList<>());
		diveList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		diveList.setAdapter(adapterBleDevice);
		adapterBleDevice.setupAdapterListener(new AdapterBleDevice.AdapterListener() {
			@Override
			public void onSelect(MWBleDevice mwBleDev) {
				prepareConnectDevice(mwBleDev);
			}
		});

		//ble start scan
		((MWMainActivity) mContext).runOnUiThread(runui_update_scan);
	}

	private void prepareConnectDevice(MWBleDevice device) {
		Log.e(TAG, "prepareConnectDevice device: " + device);
		// A null selection is ignored and scanning continues.
		if (device != null) {
			stopScan();

			((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.DIVE_DEVICE, false, true, device);
		}
	}

	private void refreshList(MWBleDevice device) {
		if (adapterBleDevice != null) {
			adapterBleDevice.append(device);

			// Auto connect is looked up per hardware address: a device flagged in MwPref connects
			// as soon as it is found, without a tap.
			final String m_addr = device.getDevice().getAddress();
			if (mwPref.autoConnectStatus(m_addr)) {
				prepareConnectDevice(device);
			}
		}
	}

	private void stopScan() {
		Log.e(TAG, "stopScan 1");
		// Guarded by isScanning, so repeated calls are harmless. It leaves the poll timer running;
		// that timer stops once the state reaches NONE.
		if (_myble_mgr != null && _myble_mgr.isScanning()) {
			Log.e(TAG, "stopScan 2");
			_myble_mgr.scanLeDevice(false);
		}
	}

	private void startScan() {
		Log.e(TAG, "startScan");
		// The poll timer starts just before scanning, so polling covers the whole scan.
		if (_myble_mgr != null && !_myble_mgr.isScanning()) {
			startScanTimer();
			_myble_mgr.scanLeDevice(true);
		}
	}

	private void startScanTimer() {
		Log.e(TAG, "startScanTimer");
		if (_timer_scan == null) {
			_timer_scan = new Timer(true);

			// First check after 500 ms, then every 500 ms. The daemon flag keeps this timer thread
			// from holding the process open.
			_timer_scan.schedule(new scanTask(), 500, 500);
		}
	}

	private void stopScanTimer() {
		Log.e(TAG, "stopScanTimer");
		if (_timer_scan != null) {
			_timer_scan.cancel();
			_timer_scan = null;
		}
	}

	/**
	 * Runs on the timer thread and only posts runui_scan. The state check and stopScanTimer
	 * therefore run on the UI handler's thread.
	 */
	public class scanTask extends TimerTask {
		@Override
		public void run() {
			if (((MWMainActivity) mContext).getUIHandler() != null) {
				((MWMainActivity) mContext).getUIHandler().post(runui_scan);
			} else {
				Log.e(TAG, "getUIHandler null");
			}
		}
	}

	private void initReceiver() {
		// A new receiver object is created on each resume and replaces the previous one.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.e(TAG, "action>> " + action);
				if (action != null) {
					if (action.equals("PREF_SCAN_DEVICE")) {
						((MWMainActivity) mContext).runOnUiThread(runui_update_scan);
					}
				}
			}
		};

		registerReceiver();
	}

	/**
	 * Prevents unregistering a receiver that was never registered or was already removed.
	 */
	private boolean isRegister = false;
	private void registerReceiver() {
		LocalBroadcastManager.getInstance(mContext)
				.registerReceiver(broadcastReceiver, new IntentFilter("PREF_SCAN_DEVICE"));
		isRegister = true;
	}

	private void unregisterReceiver() {
		if (isRegister) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
			isRegister = false;
		}
	}
	// endregion
}
