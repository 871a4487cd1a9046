/*
 * Shows a final setup screen whose single button fades and hands over to the main activity. The
 * button listener is attached in onResume, after onCreate has looked the button up.
 */
package com.quadetor.quadetor_release_beta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class FinishSetupActivity  extends Activity {
    public static TextView FinishSetupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.finish_setup_layout);

        // hide action bar
        ActionBar actionBar = getActionBar();
        actionBar.hide();

        FinishSetupButton = (TextView) findViewById(R.id.FinishSetupButton);

    }

    @Override
    public void onResume(){
        super.onResume();

        // set button listener (script below)
        setButtonListener();
    }



    private void setButtonListener() {

        FinishSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // fade FinishSetupButton text
                FinishSetupButton.setAlpha((float) 0.5);

                // start main activity
                startNextActivity();
            }
        });
    }


    private void startNextActivity() {
        // Finishing first removes this screen from the back stack, so Back from the main activity
        // does not return here; the transition override must follow startActivity to apply to it.
        finish();
        Intent serverIntent = new Intent(this, MainActivity.class);
        startActivity(serverIntent);
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);

    }

}
