/*
 * Shows and edits the settings kept in a tag memory: operating hours, on/off count, PWM frequency,
 * duty cycle, a rising or falling monotony, and an eight-row table that pairs a time spinner with
 * a duty-cycle seekbar. onCreateView binds the widgets and fills them either from the memory
 * cached in MainActivity or from defaults, and setMemoryContent refreshes them after every read.
 * The public getters expose the edited values, and MainActivity hands this fragment to
 * NfcWorker_QuickSettings to write them. readOnly, flipped from the options menu, decides whether
 * the widgets are enabled, and the listener callbacks keep the text labels in step with the
 * widgets.
 */
package com.belvozo.cre.agedperfect.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvozo.cre.agedperfect.NLM001X.Memory;
import com.belvozo.cre.agedperfect.R;
import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.nightonke.jellytogglebutton.State;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentQuickSettings extends IFragment implements AdapterView.OnItemSelectedListener,
																OnSeekChangeListener, JellyToggleButton.OnStateChangeListener, View.OnFocusChangeListener
{
	public final static String TITLE = "Quick Settings";
	/**
	 * Compared against State.name() in onStateChange; any other state name is ignored there.
	 */
	public final static String STATE_LEFT = "LEFT";
	public final static String STATE_RIGHT = "RIGHT";
	/**
	 * Prefix of a table row's hour label, joined with the hour value and HOURS in onItemSelected
	 * and setMemoryContent.
	 */
	public final static String EQUATES = "\u2259";
	public final static String HOURS = "h";
	/**
	 * The seekbar's indicator replaces ${PROGRESS} with the current progress.
	 */
	public final static String SEEKBAR_FREQ_FORMAT = "${PROGRESS} kHz";
	public final static String SEEKBAR_PERCENT_FORMAT = "${PROGRESS} %";
	/**
	 * Starts true, which matches the enableViews(false) at the end of onCreateView. The read-only
	 * menu item flips it, and MainActivity reads it to choose between a read and a write when a
	 * tag arrives.
	 */
	private boolean readOnly = true;
	/**
	 * getRisingMonotony maps true to Memory.Monotony.RISING. setMemoryContent sets it from memory
	 * and onStateChange sets it from user toggles.
	 */
	private boolean risingMonotony = true;
	/**
	 * Set before setMemoryContent calls setChecked, so onStateChange skips the callbacks of that
	 * flip instead of resetting the table; it is cleared once the toggle reports LEFT or RIGHT.
	 */
	private boolean programmaticallyTriggeredToggle = false;

	private EditText edittextOperatingHours;

	private EditText edittextOnOffCount;

	// Frequency selection
	private TextView labelFrequency;
	private IndicatorSeekBar seekbarFrequency;

	// Duty-Cycle Current imax
	private TextView labelDutyCycle;
	private IndicatorSeekBar seekbarDutyCycle;

	// monotony
	private JellyToggleButton tbRisingFalling;

	// Duty-Cycle Table
	private IndicatorSeekBar[] seekbarDutyCycleTable = new IndicatorSeekBar[8];
	/**
	 * Index i in all four arrays belongs to the same table row; onCreateView fills them together.
	 */
	private Spinner[] spinnerDutyCycleTable = new Spinner[8];
	private TextView[] textViewDutyCycleHourTable = new TextView[8];
	private TextView[] textViewDutyCycleTable = new TextView[8];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_quick_settings, container, false);

		labelFrequency = (TextView) v.findViewById(R.id.textview_frequency);
		labelDutyCycle = (TextView) v.findViewById(R.id.textview_dutycycle);

		seekbarFrequency = (IndicatorSeekBar) v.findViewById(R.id.seekbar_frequency);
		seekbarFrequency.setIndicatorTextFormat(SEEKBAR_FREQ_FORMAT);
		seekbarFrequency.setOnSeekChangeListener(this);

		seekbarDutyCycle = (IndicatorSeekBar) v.findViewById(R.id.seekbar_dutycycle);
		seekbarDutyCycle.setIndicatorTextFormat(SEEKBAR_PERCENT_FORMAT);
		seekbarDutyCycle.setOnSeekChangeListener(this);

		edittextOperatingHours = (EditText) v.findViewById(R.id.edittext_operatinghours);
		edittextOperatingHours.setOnFocusChangeListener(this);

		edittextOnOffCount = (EditText) v.findViewById(R.id.edittext_onoffcount);
		edittextOnOffCount.setOnFocusChangeListener(this);

		//toggle
		tbRisingFalling = (JellyToggleButton) v.findViewById(R.id.toggleButton_monotony);
		tbRisingFalling.setOnStateChangeListener(this);

		// Duty-Cycle Table
		seekbarDutyCycleTable[0] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t0);
		seekbarDutyCycleTable[1] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t1);
		seekbarDutyCycleTable[2] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t2);
		seekbarDutyCycleTable[3] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t3);
		seekbarDutyCycleTable[4] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t4);
		seekbarDutyCycleTable[5] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t5);
		seekbarDutyCycleTable[6] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t6);
		seekbarDutyCycleTable[7] = (IndicatorSeekBar)v.findViewById(R.id.seekbar_dutycycle_t7);
		// The default range 50..100 is the rising range; setMemoryContent and onStateChange change
		// it to match the monotony.
		for(int i = 0; i < seekbarDutyCycleTable.length; i++)
		{
			seekbarDutyCycleTable[i].setOnSeekChangeListener(this);
			seekbarDutyCycleTable[i].setIndicatorTextFormat(SEEKBAR_PERCENT_FORMAT);
			seekbarDutyCycleTable[i].setMin(50);
			seekbarDutyCycleTable[i].setMax(100);
		}

		spinnerDutyCycleTable[0] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t0);
		spinnerDutyCycleTable[1] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t1);
		spinnerDutyCycleTable[2] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t2);
		spinnerDutyCycleTable[3] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t3);
		spinnerDutyCycleTable[4] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t4);
		spinnerDutyCycleTable[5] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t5);
		spinnerDutyCycleTable[6] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t6);
		spinnerDutyCycleTable[7] = (Spinner)v.findViewById(R.id.spinner_operatinghours_t7);

		textViewDutyCycleHourTable[0] = (TextView)v.findViewById(R.id.tv_operatinghours_t0);
		textViewDutyCycleHourTable[1] = (TextView)v.findViewById(R.id.tv_operatinghours_t1);
		textViewDutyCycleHourTable[2] = (TextView)v.findViewById(R.id.tv_operatinghours_t2);
		textViewDutyCycleHourTable[3] = (TextView)v.findViewById(R.id.tv_operatinghours_t3);
		textViewDutyCycleHourTable[4] = (TextView)v.findViewById(R.id.tv_operatinghours_t4);
		textViewDutyCycleHourTable[5] = (TextView)v.findViewById(R.id.tv_operatinghours_t5);
		textViewDutyCycleHourTable[6] = (TextView)v.findViewById(R.id.tv_operatinghours_t6);
		textViewDutyCycleHourTable[7] = (TextView)v.findViewById(R.id.tv_operatinghours_t7);

		textViewDutyCycleTable[0] = (TextView)v.findViewById(R.id.textview_dutycycle_t0);
		textViewDutyCycleTable[1] = (TextView)v.findViewById(R.id.textview_dutycycle_t1);
		textViewDutyCycleTable[2] = (TextView)v.findViewById(R.id.textview_dutycycle_t2);
		textViewDutyCycleTable[3] = (TextView)v.findViewById(R.id.textview_dutycycle_t3);
		textViewDutyCycleTable[4] = (TextView)v.findViewById(R.id.textview_dutycycle_t4);
		textViewDutyCycleTable[5] = (TextView)v.findViewById(R.id.textview_dutycycle_t5);
		textViewDutyCycleTable[6] = (TextView)v.findViewById(R.id.textview_dutycycle_t6);
		textViewDutyCycleTable[7] = (TextView)v.findViewById(R.id.textview_dutycycle_t7);

		// MainActivity caches the last memory read statically, so a re-created view starts with
		// the tag's values instead of defaults.
		if(MainActivity.getMem() != null)
		{
			setMemoryContent(MainActivity.getMem());
		}
		else
		{
			// Defaults used when no tag has been read: spinner i selects position i, and the
			// seekbars form a rising ramp. For example, row 3 gets 50 + 3 * 7.15 = 71.45, which
			// shows as 71%.
			ArrayAdapter<String> adapter = generateAdapter();

			edittextOperatingHours.setText("0");
			edittextOnOffCount.setText("0");
			seekbarFrequency.setProgress(10.0f);
			seekbarDutyCycle.setProgress(50.0f);
			for(int i = 0; i < seekbarDutyCycleTable.length; i++)
			{
				spinnerDutyCycleTable[i].setAdapter(adapter);
				spinnerDutyCycleTable[i].setSelection(i);
				spinnerDutyCycleTable[i].setOnItemSelectedListener(this);

				// The label uses row index i, which equals the default selection set just above.
				textViewDutyCycleHourTable[i].setText(String.valueOf(Memory.tableTimeRegToTime(i)));

				seekbarDutyCycleTable[i].setOnSeekChangeListener(this);
				setSeekbarAndTextview(i, 50 + (i * 7.15f));
			}
		}

		// Views start disabled because readOnly starts true.
		enableViews(false);

		return v;
	}


	/**
	 * Sets a row's seekbar and its percent label together; the label truncates the float, so 71.45
	 * shows as 71%. Programmatic changes need this because onSeeking updates table labels only for
	 * user moves.
	 */
	private void setSeekbarAndTextview(int index, float progress)
	{
		seekbarDutyCycleTable[index].setProgress(progress);
		textViewDutyCycleTable[index].setText(String.format("%d%% ", (int)progress));
	}


	/**
	 * Rising rows span 50..100 %, falling rows 0..50 %.
	 */
	private void setSeekbarMinMax(int index, Memory.Monotony monotony)
	{
		seekbarDutyCycleTable[index].setMin(monotony.equals(Memory.Monotony.RISING) ? 50 : 0);
		seekbarDutyCycleTable[index].setMax(monotony.equals(Memory.Monotony.RISING) ? 100 : 50);
	}


	/**
	 * Items "0" to "15", so a spinner's selected position equals the value it shows. A fresh
	 * adapter is built each time the views are filled.
	 */
	private ArrayAdapter<String> generateAdapter()
	{
		List<String> spinnerArray = new ArrayList<String>();
		for(int i = 0; i < 16; i++)
		{
			spinnerArray.add(String.valueOf(i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}


	public boolean readOnly()
	{
		return readOnly;
	}


	/**
	 * When disabled, the spinners are also dimmed to 30 % alpha.
	 */
	public void enableViews(boolean enable)
	{
		seekbarFrequency.setEnabled(enable);
		seekbarDutyCycle.setEnabled(enable);
		edittextOnOffCount.setEnabled(enable);
		tbRisingFalling.setEnabled(enable);
		edittextOperatingHours.setEnabled(enable);

		for(int i = 0; i < seekbarDutyCycleTable.length; i++)
		{
			spinnerDutyCycleTable[i].setAlpha(enable ? 1.0f : 0.3f);
			seekbarDutyCycleTable[i].setEnabled(enable);
			spinnerDutyCycleTable[i].setEnabled(enable);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Removes items already in the menu before inflating, so only the items of R.menu.main
		// appear.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.action_read_only:
			// The menu item's checked state is the source of truth: readOnly copies it after the
			// flip, and widgets are enabled only when the fragment is not read-only.
			item.setChecked(!item.isChecked());
			readOnly = item.isChecked();
			enableViews(!readOnly);
			break;
			default:
			Toast.makeText(getContext(), getResources().getString(R.string.msg_unknown_action), Toast.LENGTH_SHORT).show();
			break;
		}
		// Returns true for every item, so unknown items are consumed after the toast.
		return true;
	}


	/**
	 * Parses the text as a double and truncates it. A comma becomes a dot first, because
	 * setMemoryContent formats with %.2f in the default locale, so "12,75" gives 12. Returns 0
	 * before the view exists; empty or non-numeric text makes parseDouble throw
	 * NumberFormatException.
	 */
	public int getOperatingHours()
	{
		if(edittextOperatingHours != null)
			return (int) Double.parseDouble(edittextOperatingHours.getText().toString().replace(",", "."));
		return 0;
	}


	/**
	 * Parses the same way as getOperatingHours; setMemoryContent fills this field with %d.
	 */
	public int getOnOffCount()
	{
		if(edittextOnOffCount != null)
			return (int) Double.parseDouble(edittextOnOffCount.getText().toString().replace(",", "."));
		return 0;
	}


	/**
	 * Progress truncated to int; -1 means onCreateView has not run yet.
	 */
	public int getDutyCycle()
	{
		if(seekbarDutyCycle != null)
			return ((int) seekbarDutyCycle.getProgress());
		return -1;
	}


	/**
	 * Progress truncated to int, in the kHz shown by the indicator; -1 before onCreateView.
	 */
	public int getFrequency()
	{
		if(seekbarFrequency != null)
			return ((int) seekbarFrequency.getProgress());
		return -1;
	}


	/**
	 * All eight entries stay -1 until onCreateView has bound the seekbars. Checking index 0 is
	 * enough because all rows are bound together.
	 */
	public int[] getDutyCycleTable()
	{
		int[] dutyCycleTable = new int[8];
		Arrays.fill(dutyCycleTable, -1);

		if(seekbarDutyCycleTable[0] != null)
			for(int i = 0; i < 8; i++)
				dutyCycleTable[i] = (int) seekbarDutyCycleTable[i].getProgress();
		return dutyCycleTable;
	}


	/**
	 * Returns spinner positions 0..15, which equal the values shown given the adapter from
	 * generateAdapter; each entry is -1 before the views exist.
	 */
	public int[] getDutyCycleTimeTable()
	{
		int[] timeTable = new int[8];
		Arrays.fill(timeTable, -1);

		if(spinnerDutyCycleTable[0] != null)
			for(int i = 0; i < 8; i++)
				timeTable[i] = spinnerDutyCycleTable[i].getSelectedItemPosition();
		return timeTable;
	}


	public Memory.Monotony getRisingMonotony()
	{
		return (risingMonotony ? Memory.Monotony.RISING : Memory.Monotony.FALLING);
	}


	/**
	 * Fills every widget from a tag memory. Any exception from reading or converting is caught and
	 * printed, so the widgets keep the updates made up to the failing step.
	 */
	@Override
	public void setMemoryContent(Memory mem)
	{
		ArrayAdapter<String> adapter = generateAdapter();
		try
		{
			edittextOperatingHours.setText(String.format("%.2f", mem.readOperatingTime()));
			edittextOnOffCount.setText(String.format("%d", mem.readOnOffCount()));
			Memory.Monotony monotony = mem.readMonotony();
			// The register value is multiplied by 1000 before conversion; the result serves as
			// both the seekbar progress and the label value.
			int freq = Memory.freqRegToFrequency(mem.readPwmFrequency() * 1000);
			seekbarFrequency.setProgress(freq);
			labelFrequency.setText(getResources().getString(R.string.qs_pwm_frequency, freq));
			risingMonotony = monotony.equals(Memory.Monotony.RISING);
			// The toggle is checked for falling (setChecked(!risingMonotony)), so equal values
			// mean it shows the wrong side and must be flipped. The flag makes onStateChange
			// ignore that flip.
			if(tbRisingFalling.isChecked() == risingMonotony)
			{
				programmaticallyTriggeredToggle = true;
				tbRisingFalling.setChecked(!risingMonotony);
			}

			seekbarDutyCycle.setProgress(Memory.dutyCycleRegToDutyCycle(mem.readDutyCycleIMax(), mem.readPwmFrequency()));
			for(int i = 0; i < spinnerDutyCycleTable.length; i++)
			{
				spinnerDutyCycleTable[i].setAdapter(adapter);
				spinnerDutyCycleTable[i].setSelection(mem.readCloTime(i));
				spinnerDutyCycleTable[i].setOnItemSelectedListener(this);

				// The range is set before the progress so the value read from memory falls inside
				// this monotony's range.
				seekbarDutyCycleTable[i].setMin(monotony.equals(Memory.Monotony.RISING) ? 50 : 0);
				seekbarDutyCycleTable[i].setMax(monotony.equals(Memory.Monotony.RISING) ? 100 : 50);
				int cloDC = Memory.cloDutyCycleRegToPercent(mem.readCloDutyCycle(i), monotony);
				seekbarDutyCycleTable[i].setProgress(cloDC);
				textViewDutyCycleTable[i].setText(String.format("%d%% ", cloDC));

				textViewDutyCycleHourTable[i].setText(EQUATES + Memory.tableTimeRegToTime(mem.readCloTime(i)) + HOURS);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Finds the row by comparing view ids, then shows the hours for the chosen position as EQUATES
	 * + t + HOURS.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		for(int i = 0; i < spinnerDutyCycleTable.length; i++)
		{
			if(spinnerDutyCycleTable[i].getId() == parent.getId())
			{
				int t = Memory.tableTimeRegToTime(pos);
				textViewDutyCycleHourTable[i].setText(EQUATES + t + HOURS);
				return;
			}
		}
	}


	/**
	 * The frequency and duty-cycle labels update on every change. Table labels update only on user
	 * moves, because programmatic changes go through setSeekbarAndTextview.
	 */
	@Override
	public void onSeeking(SeekParams seekParams)
	{
		if(seekParams.seekBar.equals(seekbarFrequency))
		{
			labelFrequency.setText(getResources().getString(R.string.qs_pwm_frequency, (int) seekParams.seekBar.getProgress()));
		}
		else if(seekParams.seekBar.equals(seekbarDutyCycle))
		{
			labelDutyCycle.setText(getResources().getString(R.string.qs_pwm_dc_imax, (int) seekParams.seekBar.getProgress()));
		}
		else if(seekParams.fromUser)
		{
			for(int i = 0; i < seekbarDutyCycleTable.length; i++)
			{
				if(seekParams.seekBar.equals(seekbarDutyCycleTable[i]))
				{
					textViewDutyCycleTable[i].setText(String.format("%d%% ", (int) seekParams.seekBar.getProgress()));
					return;
				}
			}
		}
	}


	@Override
	public void onStartTrackingTouch(IndicatorSeekBar seekBar)
	{
		// unused
	}


	@Override
	public void onStopTrackingTouch(IndicatorSeekBar seekBar)
	{
		// unused
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// unused
	}


	/**
	 * LEFT selects rising and RIGHT selects falling. Either one resets every row to a default ramp
	 * with the new range; for example, falling row 2 gets 50 - 14.3 = 35.7, which shows as 35%.
	 * Any table values read from memory are replaced.
	 */
	@Override
	public void onStateChange(float process, State state, JellyToggleButton jtb)
	{
		// Swallows the callbacks caused by setMemoryContent until the toggle settles.
		if(programmaticallyTriggeredToggle)
		{
			if(state.name().equals(STATE_LEFT) || state.name().equals(STATE_RIGHT))
			{
				programmaticallyTriggeredToggle = false;
			}
			return;
		}

		if(state.name().equals(STATE_LEFT))
		{
			for(int i = 0; i < seekbarDutyCycleTable.length; i++)
			{
				setSeekbarMinMax(i, Memory.Monotony.RISING);
				setSeekbarAndTextview(i, 50 + (i * 7.15f));
			}
			risingMonotony = true;
		}
		else if(state.name().equals(STATE_RIGHT))
		{
			for(int i = 0; i < seekbarDutyCycleTable.length; i++)
			{
				setSeekbarMinMax(i, Memory.Monotony.FALLING);
				setSeekbarAndTextview(i, 50 - (i * 7.15f));
			}
			risingMonotony = false;
		}
	}


	/**
	 * Leaving a text field hides the soft keyboard.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(!hasFocus)
		{
			hideKeyboard(v);
		}
	}


	public void hideKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
