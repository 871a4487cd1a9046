/*
 * Shows the OBD setup screen with its action bar hidden and moves on to FinishSetupActivity when
 * the setup button is tapped.
 */
package com.quadetor.quadetor_release_beta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class SetupOBDActivity extends Activity {

    public TextView OBDSetupButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.obd_setup_layout);
        ActionBar bar = getActionBar();
        bar.hide();
        OBDSetupButton = (TextView)findViewById(R.id.OBDSetupButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        setButtonListener();
    }


    private void setButtonListener() {
        OBDSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims the button to half opacity as feedback for the tap.
                OBDSetupButton.setAlpha((float)0.5);

                startNextActivity();
            }


        });
    }




    private void startNextActivity() {
        // Finishing first takes this screen off the back stack, so Back from FinishSetupActivity
        // doesn't return here; the override then plays a fade-in for the switch.
        finish();
        Intent serverIntent = new Intent(this, FinishSetupActivity.class);
        startActivity(serverIntent);
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
    }




}
