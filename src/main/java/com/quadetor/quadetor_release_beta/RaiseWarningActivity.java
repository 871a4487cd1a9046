/*
 * Shows a warning whose text comes from the launching intent's "msg" extra, and closes with a fade
 * animation when the ok button is tapped.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RaiseWarningActivity extends Activity{

	protected TextView warningDialog;
	protected TextView cancelBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.raise_warning_layout);
		
		warningDialog = (TextView)findViewById(R.id.warningDialog);
		cancelBtn = (TextView)findViewById(R.id.ok_button);

		// Must run after cancelBtn is assigned from the layout; otherwise setting its listener
		// fails on a null view.
		setupButtons();
		
		String msg = getIntent().getStringExtra("msg");
		warningDialog.setText(msg);
	}
	
	private void transitionOut(){
		finish();
		// Called right after finish so that these animations replace the default exit transition.
		overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	}
	
	private void setupButtons(){
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				transitionOut();
			}
		});
		
	}
}
