/*
 * Builds a four-week grid of 28 day boxes whose last row is the current week, sized from the
 * screen in units of one 24th of its width and height. onViewCreated records today, sizes the
 * day-name labels, dims every box except today's and writes each box's day of the month. The four
 * *_pop methods then take arrays indexed like the boxes, oldest day first, and fill every box from
 * today's back to the first. Three of them also set each box's opacity from its value's ratio to a
 * given maximum, and boxes after today keep their setup state.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarMonthFragment extends Fragment {
	
	/**
	 * dateKey copies the day of week, Sunday being 1, so dateKey + 20 is today's box index, from
	 * 21 for Sunday to 27 for Saturday.
	 */
	public int width, height, dayOfWeek, dateKey=0;
	int dayOfMonth;
	Calendar today; // the day the grid is built for
	View calendarRL1;
	TextView label1,label2,label3,label4,label5,label6,label7,box1, box2, box3, box4, box5, box6, box7, box8, box9, box10,box11,box12,box13,box14, box15,box16,box17,box18,box19,box20,box21,box22,box23,box24,box25,box26,box27,box28;
	TextView numlabel1,numlabel2,numlabel3,numlabel4,numlabel5,numlabel6,numlabel7,numlabel8,numlabel9,numlabel10,numlabel11,numlabel12,numlabel13,numlabel14,numlabel15,numlabel16,numlabel17,numlabel18,numlabel19,numlabel20,numlabel21,numlabel22,numlabel23,numlabel24,numlabel25,numlabel26,numlabel27,numlabel28;// date labels
	NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());	
	/**
	 * Prints at most two decimals and drops trailing zeros: 12.5 stays 12.5 and 3.0 prints as 3.
	 */
	DecimalFormat df = new DecimalFormat("####.##");
	AppConfig mConfig;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calendar_layout, container, false);
		return rootView;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mConfig=	   AppConfig.getInstance(getActivity().getBaseContext());
		
		today = Calendar.getInstance();
		dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		dayOfMonth = today.get(Calendar.DATE);
		dateKey = dayOfWeek;
		
		// These lookups go through getView(), which returns the inflated layout only once
		// onCreateView has returned, so they belong here rather than there.
		calendarRL1 = getView().findViewById(R.id.calendarRL1);
		label1 = (TextView) getView().findViewById(R.id.label1);//day names
		label2 = (TextView) getView().findViewById(R.id.label2);
		label3 = (TextView) getView().findViewById(R.id.label3);
		label4 = (TextView) getView().findViewById(R.id.label4);
		label5 = (TextView) getView().findViewById(R.id.label5);
		label6 = (TextView) getView().findViewById(R.id.label6);
		label7 = (TextView) getView().findViewById(R.id.label7);
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = (size.x / 24);
		height = (size.y / 24); 

		// Seven labels of 3 units take 21 of the grid's 23 units; a 1080-pixel-wide screen gives
		// 45-pixel units and 135-pixel columns.
		calendarRL1.getLayoutParams().width = width * 23;
		calendarRL1.getLayoutParams().height = height * 10;		
		label1.getLayoutParams().width = width * 3;
		label2.getLayoutParams().width = width * 3;
		label3.getLayoutParams().width = width * 3;
		label4.getLayoutParams().width = width * 3;
		label5.getLayoutParams().width = width * 3;
		label6.getLayoutParams().width = width * 3;
		label7.getLayoutParams().width = width * 3;
		
		// Both steps rely on dayOfWeek and today, set above.
		inflate_date_boxes();
		add_date_labels();
		
	}

	public void inflate_date_boxes(){
		ArrayList<TextView> box_list = getTextViewArray();
		// Today's box: a Wednesday (day 4) is box 24, in the last row.
		TextView tvDay = box_list.get(dayOfWeek + 20);
		
		for (int i = 0; i < 28; i++){
			TextView box = box_list.get(i);
			box.getLayoutParams().width = width * 3;
			box.getLayoutParams().height = height * 2;
			// Every box starts nearly transparent; only today's is raised to full opacity after
			// the loop.
			box.setAlpha(.07f);
		}
		tvDay.setAlpha(1.0f);	
	}
	
	public void add_date_labels(){
		// Holds numlabel1 to numlabel28 in order, so list index i matches box index i.
		ArrayList<TextView> date_list = new ArrayList<TextView>(); 	
		date_list.add((TextView) getView().findViewById(R.id.numlabel1));
		date_list.add((TextView) getView().findViewById(R.id.numlabel2));
		date_list.add((TextView) getView().findViewById(R.id.numlabel3));
		date_list.add((TextView) getView().findViewById(R.id.numlabel4));
		date_list.add((TextView) getView().findViewById(R.id.numlabel5));
		date_list.add((TextView) getView().findViewById(R.id.numlabel6));
		date_list.add((TextView) getView().findViewById(R.id.numlabel7));
		date_list.add((TextView) getView().findViewById(R.id.numlabel8));
		date_list.add((TextView) getView().findViewById(R.id.numlabel9));
		date_list.add((TextView) getView().findViewById(R.id.numlabel10));
		date_list.add((TextView) getView().findViewById(R.id.numlabel11));
		date_list.add((TextView) getView().findViewById(R.id.numlabel12));
		date_list.add((TextView) getView().findViewById(R.id.numlabel13));
		date_list.add((TextView) getView().findViewById(R.id.numlabel14));
		date_list.add((TextView) getView().findViewById(R.id.numlabel15));
		date_list.add((TextView) getView().findViewById(R.id.numlabel16));
		date_list.add((TextView) getView().findViewById(R.id.numlabel17));
		date_list.add((TextView) getView().findViewById(R.id.numlabel18));
		date_list.add((TextView) getView().findViewById(R.id.numlabel19));
		date_list.add((TextView) getView().findViewById(R.id.numlabel20));
		date_list.add((TextView) getView().findViewById(R.id.numlabel21));
		date_list.add((TextView) getView().findViewById(R.id.numlabel22));
		date_list.add((TextView) getView().findViewById(R.id.numlabel23));
		date_list.add((TextView) getView().findViewById(R.id.numlabel24));
		date_list.add((TextView) getView().findViewById(R.id.numlabel25));
		date_list.add((TextView) getView().findViewById(R.id.numlabel26));
		date_list.add((TextView) getView().findViewById(R.id.numlabel27));
		date_list.add((TextView) getView().findViewById(R.id.numlabel28));	
		
		// The first box is the Sunday three weeks before this week's; each box is a day on.
		Calendar day = (Calendar) today.clone();
		// For a Wednesday this goes back 24 days, so box 24 shows today's date. Calendar rolls
		// across month ends, so labels wrap, e.g. 29, 30, 1.
		day.add(Calendar.DATE, -(today.get(Calendar.DAY_OF_WEEK) + 20));
		for (int i = 0; i < 28; i++){
			date_list.get(i).setText(Integer.toString(day.get(Calendar.DATE)));
			day.add(Calendar.DATE, 1);
		}	
	}
	
	/**
	 * Expects fuel_cost_array to hold at least dateKey + 21 entries, entry i for box i. Works from
	 * today's box back to box 0; on a Wednesday that is boxes 24 to 0, leaving Thursday to
	 * Saturday untouched.
	 */
	public void fuel_cost_pop(double[] fuel_cost_array, int date_id, double gas_cost_max){
	//  used to populate date boxes with various values
		ArrayList<TextView> box_list = getTextViewArray();
			for (int i = dateKey + 20; i >= 0 ; i--){
				TextView box = box_list.get(i);
				box.setText("" + cf.format(fuel_cost_array[i]));
				date_id--; 
				// Opacity follows the value's share of the maximum: a cost of 3 against a maximum
				// of 12 gives 0.25, which the 0.3 floor raises to 0.4.
				double max_ratio = (fuel_cost_array[i] / gas_cost_max);
				box.setAlpha(.60f);
				box.setTextSize(12);
				box.setAlpha((float) max_ratio);/* convert to alpha value*/
				if(max_ratio<=.3){box.setAlpha(.40f);}
				// At or below 5% the box gets the blue frame background and opacity 0.5,
				// overriding the 0.4 set just above.
				if(max_ratio<=.05){box.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_frame_bluefield));box.setAlpha(.50f);}
				TextView view = box_list.get(dayOfWeek + 20);
			}
	}
	
	/**
	 * Same walk and opacity rule as fuel_cost_pop, with values printed through df instead of as
	 * currency.
	 */
	public void miles_pop(double[] miles_array, int date_id, double miles_max){
		//  used to populate date boxes with various values
			ArrayList<TextView> box_list = getTextViewArray();
				for (int i = dateKey + 20; i >= 0 ; i--){
					TextView box = box_list.get(i);
					box.setText("" + df.format(miles_array[i]));
					date_id--; 
					double max_ratio = (miles_array[i] / miles_max);
					box.setAlpha(.60f);
					box.setTextSize(12);
					box.setAlpha((float) max_ratio);/* convert to alpha value*/
					// The floor here applies from 0.4 rather than 0.3, so a ratio of 0.35 shows at
					// 0.4.
					if(max_ratio<=.4){box.setAlpha(.40f);}
					if(max_ratio<=.05){box.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_frame_bluefield));box.setAlpha(.50f);}
					TextView view = box_list.get(dayOfWeek + 20);
				}
		}
	
	/**
	 * Writes the same range of boxes as the other fill methods but changes only their text,
	 * leaving each box's opacity as it was.
	 */
	public void trips_pop(double[] trips_array, int date_id){
		//  used to populate date boxes with various values
		ArrayList<TextView> box_list = getTextViewArray();
			for (int i = dateKey + 20; i >= 0 ; i--){
				TextView box = box_list.get(i);
				box.setText("" + df.format(trips_array[i]));
				date_id--; 
			}
			TextView view = box_list.get(dayOfWeek + 20);
	}
	
	/**
	 * Same walk and thresholds as fuel_cost_pop (0.3 and 0.05), with values printed through df.
	 */
	public void fuelused_pop(double[] fuelused_array, int date_id, double fuelused_max){
		//  used to populate date boxes with various values
			ArrayList<TextView> box_list = getTextViewArray();
				for (int i = dateKey + 20; i >= 0 ; i--){
					TextView box = box_list.get(i);
					box.setText("" + df.format(fuelused_array[i]));
					date_id--; 
					double max_ratio = (fuelused_array[i] / fuelused_max);
					box.setTextSize(12);
					box.setAlpha((float) max_ratio);/* convert to alpha value*/
					if(max_ratio<=.3){box.setAlpha(.40f);}
					if(max_ratio<=.05){box.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_frame_bluefield));box.setAlpha(.50f);}
					TextView view = box_list.get(dayOfWeek + 20);
				}
		}
	
	/**
	 * Looks the 28 boxes up again on each call, box1 first, so index i is the i-th day from the
	 * grid's first Sunday. getView() must be non-null, as it is after onViewCreated.
	 */
	private ArrayList<TextView> getTextViewArray(){
		ArrayList<TextView> box_list = new ArrayList<TextView>(); 
		box_list.add((TextView) getView().findViewById(R.id.box1));
		box_list.add((TextView) getView().findViewById(R.id.box2));
		box_list.add((TextView) getView().findViewById(R.id.box3));
		box_list.add((TextView) getView().findViewById(R.id.box4));
		box_list.add((TextView) getView().findViewById(R.id.box5));
		box_list.add((TextView) getView().findViewById(R.id.box6));
		box_list.add((TextView) getView().findViewById(R.id.box7));
		box_list.add((TextView) getView().findViewById(R.id.box8));
		box_list.add((TextView) getView().findViewById(R.id.box9));
		box_list.add((TextView) getView().findViewById(R.id.box10));
		box_list.add((TextView) getView().findViewById(R.id.box11));
		box_list.add((TextView) getView().findViewById(R.id.box12));
		box_list.add((TextView) getView().findViewById(R.id.box13));
		box_list.add((TextView) getView().findViewById(R.id.box14));
		box_list.add((TextView) getView().findViewById(R.id.box15));
		box_list.add((TextView) getView().findViewById(R.id.box16));
		box_list.add((TextView) getView().findViewById(R.id.box17));
		box_list.add((TextView) getView().findViewById(R.id.box18));
		box_list.add((TextView) getView().findViewById(R.id.box19));
		box_list.add((TextView) getView().findViewById(R.id.box20));
		box_list.add((TextView) getView().findViewById(R.id.box21));
		box_list.add((TextView) getView().findViewById(R.id.box22));
		box_list.add((TextView) getView().findViewById(R.id.box23));
		box_list.add((TextView) getView().findViewById(R.id.box24));
		box_list.add((TextView) getView().findViewById(R.id.box25));
		box_list.add((TextView) getView().findViewById(R.id.box26));
		box_list.add((TextView) getView().findViewById(R.id.box27));
		box_list.add((TextView) getView().findViewById(R.id.box28));
		return box_list;		
	}
		
}
