/*
 * Shows a month's race events filtered by country, with a date button and a country spinner as the
 * two query inputs. onViewCreated reads the user's country and the current month, starts the
 * asynchronous country load, and builds the EventView that fills the list and drives the progress
 * bar. When the country list arrives, the spinner is filled and set to the user's country. Picking
 * another country, or a month in the date dialog, goes through changeQuery, which resets the list
 * and asks the EventView for the new selection. The fragment is registered with the main activity
 * only while resumed.
 */
package com.miviria.divestory.frgs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.datas.mgrs.CountryMgr;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.UrLoadCountryTask;
import com.miviria.divestory.views.DatePickerView;
import com.miviria.divestory.views.EventView;
import com.miviria.divestory.views.dlgs.SimpleDlg;

import java.util.Calendar;

public class EventsFragment extends MWFragment {

	CountryMgr _countryMgr;

	ProgressBar _spinner;
	Spinner _spinner_country;
	TextView _spinner_text;
	ListView _race_list;
	EventView _race_view;
	Button _date_btn;

	/**
	 * _cal holds the month being shown and is pinned to day 1 once changeQuery runs; _year and
	 * _month mirror it with a 1-based month, and _country is the selected country id.
	 */
	Calendar _cal;
	int _year;
	int _month;
	int _country;

	MenuItem _menu_date;

	Button _selector_date;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_event, container, false);
		
		return view;
		
	}



	EventView.Event _race_view_evt = new EventView.Event() {

		@Override
		public void doAction(EventView.EventType e) {
			switch(e) {
			}
		}

	};

	/**
	 * Does nothing unless the month or country differs from what is shown, so picking the same
	 * value again never clears the list. The month is 1-based here and is converted to Calendar's
	 * 0-based index when stored.
	 */
	void changeQuery(int year, int month, int country) {
		if((_cal.get(Calendar.YEAR) != year || (_cal.get(Calendar.MONTH) + 1) != month) || _country != country) {
			_year = year;
			_month = month;
			_country = country;
			_cal.set(year, month - 1, 1);  //try don't change
			_race_view.clearRaces();
			_spinner.setVisibility(View.VISIBLE);
			_race_view.changeSelect(_year, _month, _country);
			_selector_date.setText(getYM());
		}
	}

	/**
	 * The adapter is built when the task's result arrives on the main thread. A failed load (no
	 * reply) leaves the country spinner empty.
	 */
	void getCountryList() throws Exception{
		UrLoadCountryTask getcontask = new UrLoadCountryTask(getActivity());
		getcontask.setTaskCallback(new UrLoadCountryTask.TaskCallback() {
		@Override
		public void onFinish(String con) {
			// A null reply, or a fragment already detached from its activity, ends here, so the
			// spinner keeps no adapter and its item listener never fires.
			if (con == null || getActivity() == null) return;
			_countryMgr = new CountryMgr(con);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_event, _countryMgr.getCountryNameArray());
			adapter.setDropDownViewResource(R.layout.sport_spinner_dropdown_text);
			_spinner_country.setAdapter(adapter);
			
			UserProfile user = ((MWMainActivity)getActivity()).getPref().getUserProfile();
			
			if(_countryMgr != null && user != null) {
					int pos = _countryMgr.id2pos(user.country_id);
					// Setting the selection fires the item listener; _country already holds the
					// user's country id, so that first event matches and starts no second query.
					_spinner_country.setSelection(pos);
			}
			

		}
		});
		getcontask.execute();
	}

	/**
	 * Formats the shown month as the year, a slash and a two-digit 1-based month, so Calendar
	 * month index 8 prints as /09.
	 */
	String getYM() {
		return String.format("%d/%02d", _cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH) + 1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_spinner = view.findViewById(R.id.progressBar1);
		_cal = Calendar.getInstance();

		_race_list = view.findViewById(R.id.race_list);
		_selector_date = view.findViewById(R.id.event_date_selector);
		_spinner_country = view.findViewById(R.id.event_spinner_country);

		// Calendar months are 0-based, so 1 is added to match the 1-based month that changeQuery
		// and EventView take.
		_year = _cal.get(Calendar.YEAR);
		_month = _cal.get(Calendar.MONTH) + 1;
		UserProfile user = ((MWMainActivity)getActivity()).getPref().getUserProfile();
		_country = user.country_id;

		// The country list arrives later; if the call itself throws, setup stops here, and the
		// EventView, date label and listeners are never created.
		try {
			getCountryList();
		} catch(Exception e) {
			Log.d("", "getCountryList exception modify later");
			e.printStackTrace();
			return;
		}
		_race_view = new EventView(((MWMainActivity)getActivity()).getPref(), _race_list, _race_view_evt, _year,
				_month, _spinner, getActivity());

		_selector_date.setText(getYM());
		_selector_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DatePickerView dpv = new DatePickerView(getActivity());

				// The picker opens on the month currently shown.
				dpv.setDate(_cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH) + 1, _cal.get(Calendar.DAY_OF_MONTH));
				dpv.hideDate();
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Any dialog still open under the same tag is removed first so only one date
				// dialog exists, and adding to the back stack lets Back close it.
				Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("simple_dlg_tag");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				SimpleDlg newFragment = new SimpleDlg(getActivity());
				newFragment.setTitle(R.string.date);
				newFragment.setView(dpv.getView());
				newFragment.setOnOkClick(new SimpleDlg.onOKClick() {

					@Override
					public void okClick(View v) {
						// The picker is read from the clicked view's tag, and with no tag nothing
						// changes; only year and month are used, and the current country is kept.
						DatePickerView aview = (DatePickerView) v.getTag();
						if (aview != null) {
							Calendar selected_cal = aview.getCalendar();

							changeQuery(selected_cal.get(Calendar.YEAR), selected_cal.get(Calendar.MONTH) + 1, _country);
						}

					}

				});
				newFragment.show(ft, "simple_dlg_tag");
			}

		});
		_spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The listener is set before any adapter exists, but it only fires once onFinish
				// has installed the adapter, by which point _countryMgr is set, so the position
				// can be mapped to a country id.
				int id = _countryMgr.pos2Id(_spinner_country.getSelectedItemPosition());
				if(_country != id)
					changeQuery(_year, _month, id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> spn) {
			}
		});
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enables onCreateOptionsMenu, which only sets up the action bar title here.
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.race_list);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	public int msgId() {
		return 67328;
	}


	@Override
	public void msgDispatch(Message msg) {
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Added to the main activity before super.onResume and removed after super.onPause, so the
	 * activity holds this fragment only while it is resumed.
	 */
	@Override
	public void onResume() {
		((MWMainActivity)getActivity()).addFrag(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		((MWMainActivity)getActivity()).removeFrag(this);
	}

}
