/*
 * Shows a four-week calendar of daily cost, miles, trips and fuel used in a month fragment, with
 * four selector views that switch which series the fragment draws. onCreate installs the fragment,
 * reads 28 daily slots from the calendar table into parallel arrays together with their sums and
 * maxima, and writes the sums into the selectors. onResume attaches the click handlers. Each
 * handler passes one array, a date and that array's maximum to the fragment and moves a highlight
 * box under the chosen selector.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarViewActivity extends Activity {


	public int date_id; 
	public int dayOfWeek;
	public int line_id;
	TextView SelectorGasCost;
	TextView SelectorMiles;
	TextView SelectorTrips;
	TextView SelectorFuelUsed;
	TextView SelectionBox_1;
	TextView SelectionBox_2;
	TextView SelectionBox_3;
	TextView SelectionBox_4;
	TextView SelectorFuelUsed_label;
	TextView SelectorMiles_label;
	TextView SelectorTrips_label;
	TextView calendar_close_button;
	TextView SelectorGasCost_label;
	TextView SelectionBox_label;
	TextView SelectionBox_Spacer;
	View Frame1;
	View CalendarFrameRL1;
	public String arrow_state;

	/**
	 * One fragment instance, installed by updateCalendarView and refilled through its pop methods
	 * by the selector handlers.
	 */
	CalendarMonthFragment cmf = new CalendarMonthFragment();

	// per-day values for the four weeks shown
	public double[] gas_cost_array={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	public double[] miles_array={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	public double[] trips_array={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	public double[] fuelused_array={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	public double gas_cost_max=0.00;
	public double miles_max=0.00;
	public double fuelused_max=0.00;
	public int dateKey=0; // Sun==1, Sat==7
	/**
	 * Totals over the filled slots, accumulated only by fillArraysFromCDB; onCreate calls it once,
	 * so they start from zero.
	 */
	public double gas_cost_sum=0.00;
	public double miles_sum=0.00;
	public double fuelused_sum=0.00;
	public double trips_count=0;
	public String frag_state = "month";
	DecimalFormat df = new DecimalFormat("####.##"); 
	DecimalFormat LargeNumberDF = new DecimalFormat("####");
	NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
	FragmentManager fm = getFragmentManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.calendar_frame);
		updateCalendarView(); //LOAD FIRST FRAGMENT
		// 0 is RESULT_CANCELED.
		setResult(0);
		Calendar cal = Calendar.getInstance();
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		dateKey=dayOfWeek;// Sun==1, Sat==7
		String sDate=ApplicationMethods.iDate();
		date_id=Integer.parseInt(sDate);
		// Order matters: setViews finds the TextViews that updateSelectorLabels writes, and
		// fillArraysFromCDB must first fill the sums those labels show.
		setViews();    
		fillArraysFromCDB();
		updateSelectorLabels();
		SelectionBox_label.setText(sDate+"."+dayOfWeek);  
		setResult(0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	private void transitionOut() {
		finish();

		// Called right after finish so the closing uses these animations instead of the default
		// ones.
		overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	}

	@Override
	public void onBackPressed() {
		transitionOut();
	}


	private void setViews() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size); //new way to get size
		int width=size.x;int height=size.y; //new way get size
		// Sizes are screen fractions computed with integer division: on a 1080-pixel-wide screen
		// wratio is 49, so each selector and box is 245 wide, and wratioRL is 45, making the frame
		// 1035 wide. Heights use tenths and sixtieths of the screen height.
		int wratio=width/22;
		int wratioRL=width/24; 
		int hratio=height/10;
		int hratio2=height/60;
		Frame1=findViewById(R.id.Top_Pane);
		CalendarFrameRL1=findViewById(R.id.CalendarFrameRL1);
		SelectorGasCost = (TextView)findViewById(R.id.SelectorGasCost);
		SelectorMiles = (TextView)findViewById(R.id.SelectorMiles);
		SelectorTrips = (TextView)findViewById(R.id.SelectorTrips);
		SelectorFuelUsed = (TextView)findViewById(R.id.SelectorFuelUsed);
		SelectionBox_1= (TextView)findViewById(R.id.SelectionBox_1);
		SelectionBox_2= (TextView)findViewById(R.id.SelectionBox_2);
		SelectionBox_3= (TextView)findViewById(R.id.SelectionBox_3);
		SelectionBox_4= (TextView)findViewById(R.id.SelectionBox_4);
		SelectionBox_label= (TextView)findViewById(R.id.SelectionBox_label);
		SelectorTrips_label= (TextView)findViewById(R.id.SelectorTrips_label);
		SelectorGasCost_label= (TextView)findViewById(R.id.SelectorGasCost_label);
		SelectorMiles_label= (TextView)findViewById(R.id.SelectorMiles_label);
		SelectorFuelUsed_label= (TextView)findViewById(R.id.SelectorFuelUsed_label);
		calendar_close_button= (TextView)findViewById(R.id.calendar_close_button);
		CalendarFrameRL1.getLayoutParams().width=(wratioRL)*23;			
		Frame1.getLayoutParams().height=(hratio2)*27;
		SelectionBox_1.getLayoutParams().height=(hratio2)*3;
		SelectionBox_2.getLayoutParams().height=(hratio2)*3;
		SelectionBox_3.getLayoutParams().height=(hratio2)*3;
		SelectionBox_4.getLayoutParams().height=(hratio2)*3;
		SelectionBox_1.getLayoutParams().width=(wratio)*5;
		SelectionBox_2.getLayoutParams().width=(wratio)*5;
		SelectionBox_3.getLayoutParams().width=(wratio)*5;
		SelectionBox_4.getLayoutParams().width=(wratio)*5;
		SelectorGasCost.getLayoutParams().width=(wratio)*5;
		SelectorGasCost.getLayoutParams().height=(hratio);
		SelectorGasCost_label.getLayoutParams().width=(width/5);
		SelectorTrips.getLayoutParams().width=(wratio)*5;
		SelectorTrips.getLayoutParams().height=(hratio);
		SelectorTrips_label.getLayoutParams().width=(wratio*5);
		SelectorMiles.getLayoutParams().width=(wratio)*5;
		SelectorMiles.getLayoutParams().height=(hratio);
		SelectorMiles_label.getLayoutParams().width=(wratio*5);
		SelectorFuelUsed.getLayoutParams().width=(wratio)*5;
		SelectorFuelUsed.getLayoutParams().height=(hratio);
		SelectorFuelUsed_label.getLayoutParams().width=(wratio*5);
		// Only box 2, the cost marker, starts visible, matching the cost chart that onResume
		// selects by default.
		SelectionBox_1.setAlpha(0);SelectionBox_2.setAlpha(1);SelectionBox_3.setAlpha(0);SelectionBox_4.setAlpha(0);
	}



	@Override
	public void onResume() {
		super.onResume();

		// Listeners are set again on every resume, each replacing the previous one on its view.
		calendar_close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transitionOut();
			}
		});

		// Repeats on every resume with the arrays filled once in onCreate; they are not refilled
		// here. The selector box moves back to cost with the chart.
		if (frag_state.equals("month")) {Fuel_Cost_Selected();}
		SelectorMiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arrow_state="miles";
				Miles_Selected();
			}
		});
		SelectorGasCost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arrow_state="gas_cost";
				Fuel_Cost_Selected();
			}
		});
		SelectorTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arrow_state="trips";
				Trips_Selected();
			}
		});
		SelectorFuelUsed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arrow_state="fuelused";
				FuelUsed_Selected();
			}
		});
	}

	/**
	 * Stays null until the first tap, since the default cost selection in onResume does not set
	 * it.
	 */
	public String getArrowState() {
		return arrow_state;
	}

	/**
	 * fills the month fragment with the selected values and moves the selector arrow
	 */
	public void Fuel_Cost_Selected() {
		// Each handler acts only while frag_state is "month", which updateCalendarView sets. Arrow
		// positions are 1 trips, 2 cost, 3 miles and 4 fuel used; the trips handler passes no
		// maximum.
		if (frag_state.equals("month")) {cmf.fuel_cost_pop(gas_cost_array,date_id,gas_cost_max);moveSelectorArrow(2);}
	}
	public void Miles_Selected() {
		if (frag_state.equals("month")) {cmf.miles_pop(miles_array,date_id,miles_max);moveSelectorArrow(3);}
	}
	public void Trips_Selected() {
		if (frag_state.equals("month")) {moveSelectorArrow(1);cmf.trips_pop(trips_array,date_id);}
	}
	public void FuelUsed_Selected() {
		if (frag_state.equals("month")) {cmf.fuelused_pop(fuelused_array,date_id,fuelused_max);moveSelectorArrow(4);}
	}

	private void updateSelectorLabels() {
		SelectorTrips.setText(""+(int)trips_count);
		SelectorGasCost.setText(""+cf.format( gas_cost_sum)); 
		// With the whole-number format, 123.45 shows as "$123".
		if (gas_cost_sum>99.99) {SelectorGasCost.setText("$"+LargeNumberDF.format( gas_cost_sum));} //if the cost is too big, then cost is modified
		SelectorMiles.setText(""+df.format( miles_sum)); 
		// df drops trailing zeros, so 42.50 shows "42.5"; above 99.99 the fraction is dropped and
		// 150.7 shows "151".
		if (miles_sum>99.99) {SelectorMiles.setText(""+LargeNumberDF.format( miles_sum));} // if the miles is too large
		SelectorFuelUsed.setText(""+df.format( fuelused_sum)); 
	}

	private void moveSelectorArrow(int position) {
		// All four boxes are cleared first, so at most one is visible; a position outside 1 to 4
		// leaves none visible.
		SelectionBox_1.setAlpha(0);SelectionBox_2.setAlpha(0);SelectionBox_3.setAlpha(0);SelectionBox_4.setAlpha(0);
		switch (position){
		case 1: SelectionBox_1.setAlpha(1);break;
		case 2: SelectionBox_2.setAlpha(1);break;
		case 3: SelectionBox_3.setAlpha(1);break;
		case 4: SelectionBox_4.setAlpha(1);break;
		default: 
			break;
		}
	}


	private boolean fillArraysFromCDB() {
		DatabaseHelper DBhelper = DatabaseHelper.getInstance(getBaseContext());
		// Result columns used here: 0 is miles, 1 fuel used, 3 gas cost and 4 trips.
		double[] dateQuery={0.0,0.0,0.0,0.0,0.0}; 
		int today_key=dateKey;
		int today=date_id;
		// Equals 20 + dateKey, so Sunday (1) is slot 21 and Saturday (7) is slot 27, the last one.
		// The four weeks therefore start on a Sunday, and any slots after today stay zero;
		// Wednesday (4) gives 24 and leaves 25 to 27 empty.
		int i=26-((dateKey*-1)+6); // today's slot
		while (i>=0) { // walk back one day per slot down to the first one
			// Reads stored calendar rows. date_id moves back one day per slot and ends at the day
			// before slot 0, which is the value later passed to the fragment.
			dateQuery=DBhelper.queryCalendar(date_id);			
			miles_array[i]=dateQuery[0]; 
			gas_cost_array[i]=dateQuery[3];
			trips_array[i]=dateQuery[4];
			fuelused_array[i]=dateQuery[1];
			gas_cost_sum+=gas_cost_array[i]; //prep for SelectorLabel update
			miles_sum+=miles_array[i];
			fuelused_sum+=fuelused_array[i];
			trips_count+=trips_array[i];
			date_id=ApplicationMethods.realDate(date_id-1);
			i--;

		}   	
		// Today's slot is overwritten with dateQuery(today), the same computation
		// CalendarSummaryTask stores; that task writes only days before today.
		int i_reset=26-((today_key*-1)+6);
		i=i_reset; 
		double[] dateQuery2={0.0,0.0,0.0,0.0,0.0}; 
		dateQuery2=DBhelper.dateQuery(today);	
		miles_array[i]=dateQuery2[0]; 
		gas_cost_array[i]=dateQuery2[3];
		trips_array[i]=dateQuery2[4];
		fuelused_array[i]=dateQuery2[1];
		gas_cost_sum+=gas_cost_array[i]; //prep for SelectorLabel update
		miles_sum+=miles_array[i];
		fuelused_sum+=fuelused_array[i];
		trips_count+=trips_array[i]; 

		// Maxima start at zero, so an all-zero array leaves its maximum at 0.
		i=0;
		while (i<gas_cost_array.length) { // goes through all arrays to find max for each
			if (gas_cost_array[i]>gas_cost_max) {gas_cost_max=gas_cost_array[i];}
			i++;
		}
		i=0;
		while (i<miles_array.length) {
			if (miles_array[i]>miles_max) {miles_max=miles_array[i];} 
			i++;
		}
		i=0;
		while (i<fuelused_array.length) {
			if (fuelused_array[i]>fuelused_max) {fuelused_max=fuelused_array[i];} 
			i++;
		}
		return true;
	}


	/** 
	 * updates current fragment to the month fragment, filling the Top_Pane frame
	 */
	public void updateCalendarView() {
		// commit schedules the replacement rather than running it at once; the same cmf instance
		// is reused each time.
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.Top_Pane, cmf);
		frag_state = "month";
		ft.commit();
	} 




}
