/*
 * Shows how much of the monthly budget this month's fuel spending uses, as a glass picture cut by
 * the spent share and as currency labels. onCreate loads the saved budget into the static
 * mMonthlyBudget, sizes the layout from the screen and queries this month's fuel total once.
 * onResume rebuilds the picture and labels from that static on every return, so an amount set in
 * BudgetSettingsActivity shows when that screen closes. The close control writes mMonthlyBudget
 * back to AppConfig, then finishes, first starting MainActivity when MainActivity.getInstance()
 * returns null.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

//Shows this month's fuel spending against the monthly budget
public class BudgetViewActivity extends Activity {
	TextView BudgetAmount, EndDate, MonthAmount, BudgetAmountLabel, PerDiem, StartDate, UnUsedAmount,UnUsedAmountLabel, budget_close_button;
	LinearLayout budget_wheel;
	View BudgetLayout;
	View BudgetSettingsIcon;
	/**
	 * width and height are one 24th of the screen's width and height, the unit that all sizes and
	 * draw positions here are built from.
	 */
	int width, height, progress_status = 0, image_length;
	float monthly_fuel_used= 0,budget_total=125, daily_allotment=0;
	/**
	 * Shared with BudgetSettingsActivity, which writes it; loaded from AppConfig in onCreate and
	 * saved back only by the close control.
	 */
	static int mMonthlyBudget; 
	NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
	float[] values = new float[] { 0f, 0f, 0f };
	AppConfig mConfig;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig=	   AppConfig.getInstance(this);
        DatabaseHelper DBhelper = DatabaseHelper.getInstance(this);
        mMonthlyBudget=mConfig.getMonthlyBudget();
        
		Calendar c = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        String month_name = month_date.format(c.getTime());
        
        
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.budget_view);
		
		/*30 day budget*/
		BudgetLayout=findViewById(R.id.BudgetLayout);
		BudgetAmount=(TextView)findViewById(R.id.BudgetAmount);
		BudgetAmountLabel=(TextView)findViewById(R.id.BudgetAmountLabel);
		MonthAmount=(TextView)findViewById(R.id.MonthAmount);
		UnUsedAmountLabel=(TextView)findViewById(R.id.UnUsedAmountLabel);
		UnUsedAmount=(TextView)findViewById(R.id.UnUsedAmount);
		StartDate=(TextView)findViewById(R.id.StartDate);
		EndDate=(TextView)findViewById(R.id.EndDate);
		budget_close_button=(TextView)findViewById(R.id.budget_close_button);
		PerDiem=(TextView)findViewById(R.id.PerDiem);
		budget_wheel = (LinearLayout) findViewById(R.id.budget_wheel);
		BudgetSettingsIcon=findViewById(R.id.budget_icon_settings);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// A 1080 by 1920 screen gives units of 45 and 80, so the layout becomes 1035 by 1600
		// pixels.
		width = (size.x / 24);
		height = (size.y / 24); 	
		BudgetLayout.getLayoutParams().width = width * 23;
		BudgetLayout.getLayoutParams().height = height * 20;
		
		int current_Month = ApplicationMethods.iMonth();
		
		monthly_fuel_used = (float) DBhelper.fuelQuery(current_Month); //budget picture
		
		StartDate.setVisibility(View.GONE);
		EndDate.setVisibility(View.GONE);
		PerDiem.setVisibility(View.GONE);
		MonthAmount.setVisibility(View.GONE);
		
		BudgetAmountLabel.setText(month_name+" Budget");
		
		// A total under 1 is counted as 1, and that raised value also feeds the fill ratio and the
		// unused amount in onResume.
		if (monthly_fuel_used<1){
			monthly_fuel_used=1;
			MonthAmount.setText("< $1.00");}
		
		
		values[0] = monthly_fuel_used; 
		// Remaining budget, floored at zero when spending exceeds it.
		values[1] = (float) (mMonthlyBudget - monthly_fuel_used);
		if (values[1]<0){values[1]=0;}
		setResult(Activity.RESULT_CANCELED);
		
		// Turns the amounts into degrees of a circle: with a budget of 200 and 50 spent, the
		// entries become 90 and 270, and the third stays 0.
		values = calculateData(values, mMonthlyBudget);
		progress_status=50;
		
	}	

	private void transitionOut( ){
		finish();
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	}
	
	@Override
    public void onBackPressed() {
		transitionOut();
	}
	
	public void onResume(){
		super.onResume();
		
		// Float division since the fuel total is a float; e.g. 50 spent of 200 gives 0.25.
		float percent_remaining=(monthly_fuel_used/mMonthlyBudget); //budget picture
		// With a unit of 45: 45 + 990 - 50 = 985 pixels, then times 0.25 gives 246. Spending over
		// budget gives a length past that, which mLinearView cuts back.
		image_length=(int) ((width + (width * 10 * 2.2))-(width+5)); // filled height
		image_length=(int) (image_length * percent_remaining);
		
		if (image_length < 1){
			image_length = 1;
		}
		
		// onResume runs on every return to this screen, so the old picture is removed before a new
		// one is added.
		budget_wheel.removeAllViews();
		budget_wheel.addView(new mLinearView(this, image_length));
		
		UnUsedAmount.setText(cf.format(mMonthlyBudget-monthly_fuel_used));
		MonthAmount.setText("Fuel Used " + cf.format(monthly_fuel_used));
		// Integer division happens before the float store: a budget of 125 gives 4.0.
		daily_allotment=mMonthlyBudget/30;
		
		BudgetAmount.setText(""+cf.format(mMonthlyBudget));
		PerDiem.setText("Daily Fuel Usage Allotment: " + daily_allotment);
		
		budget_close_button.setOnClickListener(new View.OnClickListener() {
   			
   		    @Override
   			public void onClick(View arg0) {
   		    	mConfig.setMonthlyBudget(mMonthlyBudget);
   		 		// A null result means no MainActivity instance is registered, so one is started
   		 		// before this screen closes.
   		 		MainActivity mActivity = MainActivity.getInstance();
   		 		
   		    	if(mActivity != null) {
   		    		transitionOut();
   		    	} else {
   		    		//no main screen running, start it
   		    		Intent serverIntent = new Intent(getBaseContext(), MainActivity.class);
   		    		startActivity(serverIntent);
   		    		overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in); 
   		    		finish(); 
   		    	}
   		     }
   		 });
		BudgetSettingsIcon.setOnClickListener(new View.OnClickListener() {
			
 		    @Override
 			public void onClick(View arg0) {
 		   
 		    	    // The settings screen writes the static budget directly, and onResume here
 		    	    // picks up the new value when it closes.
 		    	    Intent serverIntent = new Intent(getBaseContext(), BudgetSettingsActivity.class);
     		    	startActivity(serverIntent);
 		     }
 		 });
	}
	
	/**
	 * Rescales each entry in place to its share of 360 degrees of total and returns the same
	 * array.
	 */
	private float[] calculateData(float[] data, float total) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (360 * (data[i] / total));
		}
		return data;
	}
	
	 /**
	  * Draws the scaled glass underlay and, over it, the overlay with its top top_value rows cut
	  * off. The overlay is drawn lower by the same amount, so the remaining rows stay where they
	  * were in the full image.
	  */
	 protected class mLinearView extends View 
		{
		 	
			private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			private Paint foreground_paint = new Paint(Paint.ANTI_ALIAS_FLAG);		
			private Bitmap mBitmapOverlay;
			private Bitmap mBitmapUnderlay;
			private int top_value;
			
			protected mLinearView(Context context, int value) {
				super(context);
				top_value = value;
				
				Resources res = getResources();
				mBitmapUnderlay = BitmapFactory.decodeResource(res, R.drawable.budget_glass_underlay3);
				mBitmapOverlay = BitmapFactory.decodeResource(res, R.drawable.budget_glass_overlay1);
				
				// Both images are 12 units wide and 26.4 units tall, e.g. 540 by 1188 pixels for a
				// unit of 45.
				mBitmapUnderlay = Bitmap.createScaledBitmap(mBitmapUnderlay, ((int) (width *12)), ((int) (width * 12 * 2.2)), false);
				mBitmapOverlay = Bitmap.createScaledBitmap(mBitmapOverlay, ((int) ( width * 12)), ((int) (width * 12* 2.2)), false);
				// createBitmap needs the crop to stay inside the bitmap, so a fill as tall or taller
				// is cut back to leave one row.
				if (top_value >= mBitmapOverlay.getHeight()){
					top_value = mBitmapOverlay.getHeight()-1;
				}
				mBitmapOverlay = Bitmap.createBitmap(mBitmapOverlay, 0, top_value, mBitmapOverlay.getWidth(), mBitmapOverlay.getHeight()-top_value);//crop image from bottom top

			
			}

	 
			@Override
			protected void onDraw(Canvas canvas) 
			{
				super.onDraw(canvas);
				foreground_paint.setAlpha(255);
				// The color carries no alpha byte, so the alpha set next decides the underlay's
				// opacity: 55 of 255.
				paint.setColor(0xFFFF00);
				paint.setAlpha(55);
				
				canvas.drawBitmap(mBitmapUnderlay, 5 * width, width * 1, paint);
				canvas.drawBitmap(mBitmapOverlay, 5 * width, (width * 1) + (top_value), foreground_paint);


			}
			
		}	
}
