/*
 * Shows one dive record for editing and writes the edits back through a background task.
 * newInstance hands in the record. When the view is created, findViews binds the widgets, then
 * initViews fills the spinner adapters, copies record values into fields and views, and wires the
 * listeners. Spinner selections and dialog-edited text views hold the working state until Save,
 * when prepareUpdateRecord copies them into the same record object and runs
 * UpdateTrainingRecordTask. Delete first asks for confirmation and then runs DeleteRecordTask by
 * record id; on success, either task replaces this screen with the dive log list.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.data.Entry;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.DivePoint;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.frgs.utils.DeleteRecordTask;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.UpdateTrainingRecordTask;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.utils.CustomLineChartNew;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be MWMainActivity, since it is cast to that type in attach, resume, pause, save
 * and delete.
 */
public class DiveRecordEditFragment extends MWFragment{
	private static final String TAG = "DiveRecordEditFragment";
	private LinearLayout layoutSave;
	private LinearLayout layoutBack;
	private LinearLayout layoutDelete;
	private TextView textViewLogIndex;
	private Spinner spinnerDiveType;
	private TextView textViewUtcTime;
	private TextView textViewDivePeriod;
	private LinearLayout layoutDiveChart;
	private TextView textViewDepthMax;
	private TextView textViewDepthAvg;
	private TextView textViewTempWater;
	private TextView textViewTempSurface;
	private TextView textViewDiveTime;
	private Spinner spinnerWeather;
	private Spinner spinnerCurrent;
	private Spinner spinnerWave;
	private EditText editTextName;
	private EditText editTextNote;
	private LinearLayout layoutLocation;
	private TextView textViewLocation;
	private LinearLayout layoutCylinder;
	private TextView textViewCylinder;
	private LinearLayout layoutWeight;
	private TextView textViewWeight;
	private LinearLayout layoutPressureStart;
	private TextView textViewPressureStart;
	private LinearLayout layoutPressureEnd;
	private TextView textViewPressureEnd;
	private LinearLayout layoutNitrox;
	private TextView textViewNitrox;
	private LinearLayout layoutEyeV;
	private TextView textViewEyeV;
	private Spinner spinnerFeel;

	private Context mContext;

	/**
	 * The record being edited. Only newInstance sets it, and saving changes it in place, so the
	 * caller's object sees the edits.
	 */
	private TrainingRecord tr;
	private CustomLineChartNew diveChart;

	/**
	 * Spinner state for weather, current, wave and feel. checkTrData stores 0-based positions here
	 * for setSelection, while the selection listeners store position plus one, the form written
	 * back to the record. The default 1 applies when the record has no analysis data.
	 */
	private int weatherType = 1;
	/**
	 * Text of the chosen weather item, saved to _weather alongside the numeric weather_type.
	 */
	private String tempWeather = "";
	private int velocityType =1;
	private int waveType =1;
	private int statusId = 1;

	/**
	 * Display strings copied from the record by checkTrData and shown in the text views; saving
	 * reads the text views, not these fields.
	 */
	private String tempWeight = "";
	private String tempVisibility = "";
	public String cylinder = "";
	public String start_pressure = "";
	public String end_pressure = "";

	MwPref mwPref;

	/**
	 * The record is kept only in the field, not in the fragment arguments. initViews reads tr._id
	 * without a null check, so a record must be passed.
	 */
	public static DiveRecordEditFragment newInstance(TrainingRecord tr){
		DiveRecordEditFragment f = new DiveRecordEditFragment();
		if(tr != null){
			f.tr = tr;
		}
		return f;
	}

	/**
	 * Caches the context and the app preferences used by the dialogs and tasks below.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mwPref = ((MWMainActivity)getActivity()).getPref();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_dive_record_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// findViews must run first, since initViews uses every bound widget.
		findViews(view);
		initViews();
	}

	/**
	 * Registers with the activity only while resumed; onPause removes it again, so the two calls
	 * must stay paired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MWMainActivity)getActivity()).addFrag(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		((MWMainActivity)getActivity()).removeFrag(this);
	}

	private void findViews(View v){
		layoutSave = v.findViewById(R.id.fragDiveRecordEdit_save);
		layoutBack = v.findViewById(R.id.fragDiveRecordEdit_back);
		layoutDelete = v.findViewById(R.id.fragDiveRecordEdit_delete);
		textViewLogIndex = v.findViewById(R.id.fragDiveRecordEdit_logIndex);
		spinnerDiveType = v.findViewById(R.id.fragDiveRecordEdit_spinnerDiveType);
		textViewUtcTime = v.findViewById(R.id.fragDiveRecordEdit_utcTime);
		textViewDivePeriod = v.findViewById(R.id.fragDiveRecordEdit_divePeriod);
		layoutDiveChart = v.findViewById(R.id.fragDiveRecordEdit_layoutDiveChart);
		textViewDepthMax = v.findViewById(R.id.fragDiveRecordEdit_depthMax);
		textViewDepthAvg = v.findViewById(R.id.fragDiveRecordEdit_depthAvg);
		textViewTempWater = v.findViewById(R.id.fragDiveRecordEdit_tempWater);
		textViewTempSurface = v.findViewById(R.id.fragDiveRecordEdit_tempSurface);
		textViewDiveTime = v.findViewById(R.id.fragDiveRecordEdit_diveTime);
		spinnerWeather = v.findViewById(R.id.fragDiveRecordEdit_spinnerWeather);
		spinnerCurrent = v.findViewById(R.id.fragDiveRecordEdit_spinnerCurrent);
		spinnerWave = v.findViewById(R.id.fragDiveRecordEdit_spinnerWave);
		editTextName = v.findViewById(R.id.fragDiveRecordEdit_name);
		editTextNote = v.findViewById(R.id.fragDiveRecordEdit_note);
		layoutLocation = v.findViewById(R.id.fragDiveRecordEdit_locationFrame);
		textViewLocation = v.findViewById(R.id.fragDiveRecordEdit_location);
		layoutCylinder = v.findViewById(R.id.fragDiveRecordEdit_cylinder);
		textViewCylinder = v.findViewById(R.id.fragDiveRecordEdit_cylinderValue);
		layoutWeight = v.findViewById(R.id.fragDiveRecordEdit_weight);
		textViewWeight = v.findViewById(R.id.fragDiveRecordEdit_weightValue);
		layoutPressureStart = v.findViewById(R.id.fragDiveRecordEdit_pressureStart);
		textViewPressureStart = v.findViewById(R.id.fragDiveRecordEdit_pressureStartValue);
		layoutPressureEnd = v.findViewById(R.id.fragDiveRecordEdit_pressureEnd);
		textViewPressureEnd = v.findViewById(R.id.fragDiveRecordEdit_pressureEndValue);

		layoutNitrox = v.findViewById(R.id.fragDiveRecordEdit_nitrox);
		textViewNitrox = v.findViewById(R.id.fragDiveRecordEdit_nitroxValue);
		layoutEyeV = v.findViewById(R.id.fragDiveRecordEdit_eyeVisibility);
		textViewEyeV = v.findViewById(R.id.fragDiveRecordEdit_eyeVisibilityValue);
		spinnerFeel = v.findViewById(R.id.fragDiveRecordEdit_spinnerFeel);


	}

	/**
	 * Spinner adapters are set before any setSelection below, since selecting needs the items
	 * present. Record values are filled in only when tr._ana exists; otherwise the spinners stay
	 * at position 0 and the text fields stay empty. Location and all listeners are set up in both
	 * cases.
	 */
	private void initViews(){
		initSpinnerData(); //init all spinner list from localizing string

		Log.e(TAG,"rid: "+tr._id);

		if(tr._ana != null) {
			// checkTrData must run before the spinner selections and text fields below, because it
			// loads the fields they read.
			checkTrData();
			textViewDepthMax.setText(String.format("%.2f", tr._ana.maxDepth) + " m");
			textViewDepthAvg.setText(String.format("%.2f", tr._ana.avgDepth) + " m");
			// The minimum temperature of the dive is shown as the water temperature, to one
			// decimal.
			textViewTempWater.setText(String.format("%.1f",tr._ana.minTemp) + "\u00B0C");
			textViewDiveTime.setText(Consts.strTime(tr._ana.diveTime));

			// Zero-pads to three digits, e.g. logIndex 7 shows as #007.
			textViewLogIndex.setText(String.format("#%03d",tr._ana.logIndex));
			Log.e(TAG,"diveType>> "+tr._ana.diveType);

			// diveType is used directly as a position, unlike the other spinners, whose stored
			// values checkTrData shifts down by one.
			spinnerDiveType.setSelection(tr._ana.diveType);
			textViewUtcTime.setText(Consts.getDateFormatWithType(tr._ana.startUtc, 0));
			// Hours and minutes are not padded, so hour 9 and minute 5 show as 9:5.
			String start = String.format("%d:%d", tr._ana.startHour, tr._ana.startMinute);
			String end = String.format("%d:%d", tr._ana.endHour, tr._ana.endMinute);
			textViewDivePeriod.setText(String.format("%s   %s",start,end));

			// The chart is built only when depth samples exist; otherwise layoutDiveChart stays
			// empty.
			if (tr._ana.points != null){
				createDiveChart(tr._ana.points);
			}

			// the values are spinner indices here; index 0 is already the default selection
			if(statusId > 0){
				spinnerFeel.setSelection(statusId);
			}

			if(weatherType > 0){
				spinnerWeather.setSelection(weatherType);
			}

			if(velocityType > 0){
				spinnerCurrent.setSelection(velocityType);
			}

			if(waveType > 0){
				spinnerWave.setSelection(waveType);
			}

			textViewWeight.setText(tempWeight);
			textViewEyeV.setText(tempVisibility);
			editTextNote.setText(tr._description);

			textViewCylinder.setText(cylinder);
			textViewPressureStart.setText(start_pressure);
			textViewPressureEnd.setText(end_pressure);
			// Nitrox is shown straight from percentageO2_1, not through checkTrData.
			textViewNitrox.setText(tr.percentageO2_1);
		}

		// Location is shown even when the record has no analysis data.
		textViewLocation.setText(tr._place);

		// Location takes free text; the dialogs below request a numeric keyboard.
		layoutLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewLocation, mContext.getString(R.string.your_location),false);
			}
		});

		layoutWeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewWeight, mContext.getString(R.string.item_dive_weight),true);
			}
		});

		layoutCylinder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewCylinder, mContext.getString(R.string.item_dive_cylinder),true);
			}
		});

		layoutPressureStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewPressureStart, mContext.getString(R.string.item_dive_start_pressure),true);
			}
		});

		layoutPressureEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewPressureEnd, mContext.getString(R.string.item_dive_end_pressure),true);
			}
		});

		layoutNitrox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewNitrox, mContext.getString(R.string.item_dive_nitrox),true);
			}
		});

		layoutEyeV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(textViewEyeV, mContext.getString(R.string.item_dive_eye_visibility),true);
			}
		});

		spinnerFeel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
				// Converts back to the stored 1-based value, so position 0 saves status 1.
				statusId = i+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

		//spinner
		spinnerWeather.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				//Get the selected item text
				String selectedItem = adapterView.getItemAtPosition(i).toString();
				// Both the item text and its 1-based number are kept, so _weather and weather_type
				// are saved together.
				tempWeather  = selectedItem;
				weatherType = i+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		spinnerCurrent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				velocityType = i+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		spinnerWave.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				waveType = i+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		layoutDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//confirm and delete
				confirmDelete();
			}
		});

		// Leaves without saving. tr changes only in prepareUpdateRecord, so any edits made here
		// are dropped.
		layoutBack.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
		layoutSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareUpdateRecord();
			}
		});

	}

	private void checkTrData(){
		tempWeather = tr._weather;
		// Stored values start at 1 and spinner positions at 0, so each is shifted down, and 0 or a
		// negative value becomes position 0. E.g. weather_type 3 selects position 2, which the
		// listener saves back as 3.
		weatherType = tr.weather_type >0?tr.weather_type-1:0;
		statusId = tr._status >0?tr._status-1:0;
		waveType = tr.wave_type>0?tr.wave_type-1:0;
		velocityType = tr.velocity_type>0?tr.velocity_type-1:0;

		tempWeight = tr.dive_weight;
		tempVisibility = tr.dive_visibility;

		cylinder = tr.cylinder;
		start_pressure = tr.start_pressure;
		end_pressure = tr.end_pressure;
	}

	private void prepareUpdateRecord(){

		// Fields are written into the same record object before the task runs, so the record holds
		// the edits even if the update fails.
		tr._description = editTextNote.getText().toString();

		tr._weather = tempWeather;
		tr._status = statusId;
		// Text views are read rather than fields because the edit dialogs write only into the
		// views.
		tr._place = textViewLocation.getText().toString();
		tr.wave_type = waveType;
		tr.velocity_type = velocityType;
		tr.wave_type = waveType;

		tr.weather_type = weatherType;
		tr.dive_weight = textViewWeight.getText().toString();
		tr.dive_visibility = textViewEyeV.getText().toString();
		tr.cylinder = textViewCylinder.getText().toString();
		tr.start_pressure = textViewPressureStart.getText().toString();
		tr.end_pressure = textViewPressureEnd.getText().toString();
		tr.percentageO2_1 = textViewNitrox.getText().toString();

		// The task works on the changed record.
		UpdateTrainingRecordTask task = new UpdateTrainingRecordTask(mContext, tr);

		task.setTaskCallback(new UpdateTrainingRecordTask.TaskCallback() {
			@Override
			public void onFinish(boolean isSuccess) {
				// Only a successful update navigates to the dive logs; after a failure the screen
				// stays open with the edits.
				if(isSuccess) {
					((MWMainActivity)mContext).replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
				}
			}
		});

		task.execute();


	}

	/**
	 * Opens a dialog prefilled with the target view's current text. OK copies the typed text, even
	 * when empty, into textOut; Cancel leaves it as it was. intOnly sets a number input type on
	 * the field, which selects a numeric keyboard.
	 */
	private void showEditDialog(final TextView textOut, String title, final boolean intOnly){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		final EditText editText = new EditText(mContext);
		if(intOnly){
			editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		}
		editText.setText(textOut.getText());
		builder.setView(editText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = editText.getText().toString();
				textOut.setText(text);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.show();
	}

	/**
	 * Each adapter reads its items from a string-array resource. Spinner positions therefore
	 * follow the array order, and the saved numbers are those positions plus one.
	 */
	private void initSpinnerData(){
		ArrayAdapter<CharSequence> adapterDiveType = ArrayAdapter.createFromResource(mContext,
				R.array.array_dive_type, R.layout.spinner_workout_type_black);
		adapterDiveType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDiveType.setAdapter(adapterDiveType);
		// The dive type spinner is made non-clickable, so it only shows the value from the record.
		spinnerDiveType.setClickable(false);

		ArrayAdapter<CharSequence> adapterWeather = ArrayAdapter.createFromResource(mContext,
				R.array.array_weather, R.layout.spinner_workout_type_black);
		adapterWeather.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWeather.setAdapter(adapterWeather);

		ArrayAdapter<CharSequence> adapterCurrent = ArrayAdapter.createFromResource(mContext,
				R.array.array_current, R.layout.spinner_workout_type_black);
		adapterCurrent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCurrent.setAdapter(adapterCurrent);

		ArrayAdapter<CharSequence> adapterWave = ArrayAdapter.createFromResource(mContext,
				R.array.array_wave, R.layout.spinner_workout_type_black);
		adapterWave.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWave.setAdapter(adapterWave);

		ArrayAdapter<CharSequence> adapterFeel = ArrayAdapter.createFromResource(mContext,
				R.array.array_feel, R.layout.spinner_workout_type_black);
		adapterFeel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFeel.setAdapter(adapterFeel);
	}

	/**
	 * Builds one depth entry per sample, using the sample's position as its x index, plus a
	 * matching empty label so the x axis shows no text. E.g. three samples give entries at x 0, 1
	 * and 2. The chart is added to layoutDiveChart, so each call adds one more chart view.
	 */
	private void createDiveChart(ArrayList<DivePoint> array){
		Log.e(TAG,"createDiveChart>> " + array.size());

		ArrayList<Entry> yValsBig = new ArrayList<Entry>();
		ArrayList<Entry> yValsSmall = new ArrayList<Entry>();

		List<String> xVals = new ArrayList<String>();


		for(int i=0;i<array.size();i++){
			Entry depthEntry = new Entry(array.get(i).depth, i);
			yValsBig.add(depthEntry);

			Entry temperatureEntry = new Entry(array.get(i).temperature, i);
			yValsSmall.add(temperatureEntry);

			xVals.add("");
		}

		diveChart = new CustomLineChartNew(mContext,
				null,
				"" ,
				xVals,
				yValsBig,
				5,
				2.0f,0.0f);
		layoutDiveChart.addView(diveChart);

	}

	@Override
	public int msgId() {
		return 610312;
	}

	/**
	 * Messages sent to this fragment are ignored.
	 */
	@Override
	public void msgDispatch(Message msg) {

	}

	/**
	 * Shows the delete prompt as a dialog fragment. The record is deleted only when the listener
	 * reports confirm as true; cancelling changes nothing.
	 */
	public void confirmDelete(){
		String confirm = mContext.getString(R.string.delete_record);

		FragmentManager fragmentManager = ((MWMainActivity)mContext).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		SimpleConfirmDialogFragment dialogFragment = new SimpleConfirmDialogFragment();
		dialogFragment.setDisplayContent(confirm, null, null);
		dialogFragment.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener()
		{
			@Override
			public void onClick(boolean confirm)
			{
				if (confirm) {
					prepareDeleteRecord();
				}
			}
		});

		dialogFragment.show(fragmentTransaction, TAG);
	}

	private void prepareDeleteRecord(){
		Log.e(TAG,"prepareDeleteRecord");
		// Deletion goes by record id alone.
		DeleteRecordTask task = new DeleteRecordTask(mContext,tr._id);
		task.setTaskCallback(new DeleteRecordTask.TaskCallback() {
			@Override
			public void onFinish(boolean isSuccess) {
				// Navigation is skipped if the fragment is no longer attached when the task
				// finishes, so a null getActivity() is never cast.
				if (isSuccess && getActivity() != null)
					((MWMainActivity)getActivity()).replaceFragment(FragUtils.FragID.DIVE_LOGS, false, true, null);
			}
		});

		task.execute();

	}


}
