/*
 * Lets the user move a seek bar whose positions stand for multiples of 25, showing the amount in
 * local currency as it moves. The chosen amount is kept in a field until the close control is
 * tapped. The close control writes it into BudgetViewActivity's static mMonthlyBudget, raised to
 * at least 25, and finishes. That screen reads the static again when it resumes.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

//Lets the user pick the monthly budget in steps of 25
public class BudgetSettingsActivity extends Activity {
	private SeekBar mBudgetSetBar;
	private TextView mBudgetSetBarLabel,mBudgetSetCloseButton;
	int progress_status=50;
	/**
	 * Starts at the current budget, so closing without touching the bar writes the same value
	 * back.
	 */
	int mNewBudgetAmount=BudgetViewActivity.mMonthlyBudget;
	float monthly_fuel_used= 0,budget_total=150, daily_allotment=0;
	NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.budget_settings);
		
		
		mBudgetSetBar=(SeekBar) findViewById(R.id.mBudgetSetBar);
		mBudgetSetBarLabel=(TextView) findViewById(R.id.mBudgetSetBarLabel);
		mBudgetSetCloseButton=(TextView) findViewById(R.id.mBudgetSetCloseButton);
		// Integer division picks the nearest lower step, e.g. 160 gives position 6. The listener
		// is not attached yet, so the label is set here directly.
		mBudgetSetBar.setProgress(BudgetViewActivity.mMonthlyBudget/25);
		mBudgetSetBarLabel.setText("Budget: "+cf.format(BudgetViewActivity.mMonthlyBudget));
		SetupButtons();
	}
		
	private void SetupButtons(){
		mBudgetSetBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
	    	 
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
 
            }
 
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
 
            }
 
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            	
            	mBudgetSetBarLabel.setText("Budget: "+cf.format(progress*25));
            	// Position 7 gives 175.
            	mNewBudgetAmount=progress*25;
               
            }
        });
		
		mBudgetSetCloseButton.setOnClickListener(new View.OnClickListener() {
			
  		    @Override
  			public void onClick(View arg0) {
  		    
  		    	BudgetViewActivity.mMonthlyBudget=mNewBudgetAmount;
  		    	// Position 0 yields 0, which is stored as 25.
  		    	if(BudgetViewActivity.mMonthlyBudget<25){
  		    		BudgetViewActivity.mMonthlyBudget=25;
  		    	}
  		    	finish();
  		     }
  		 });
	}
}
