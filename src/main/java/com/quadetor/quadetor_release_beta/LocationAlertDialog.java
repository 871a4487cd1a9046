/*
 * Shows a place label with its coordinates in a dialog and lets the user rename the place. Tapping
 * the label swaps it for an edit box; pressing Enter swaps back, shows the new text and stores it
 * in the database keyed by the latitude and longitude given to the constructor.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class LocationAlertDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {

    public Activity c;
    public Dialog d;
    EditText locationLabelEdit;
    TextView locationLabel, latlongLabel;
    String latLongLabel, placelabel;
    double latitude, longitude;

    DatabaseHelper DBhelper;


    public LocationAlertDialog(Context context, String label, double lat, double lng) {
        super(context);
        // argument passed to alert dialog

        placelabel = label;
        latitude = lat;
        longitude = lng;
        // Doubles are joined with two spaces, so 40.5 and -74.25 show as "40.5  -74.25".
        latLongLabel = latitude + "  " + longitude;
        DBhelper = DatabaseHelper.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_layout);

        // assign views
        locationLabel = (TextView) findViewById(R.id.locationLabel);
        locationLabelEdit = (EditText) findViewById(R.id.locationLabelEdit);
        latlongLabel = (TextView) findViewById(R.id.latlongLabel);

        // gone label
        locationLabelEdit.setVisibility(View.GONE);

        // set Label
        locationLabel.setText(placelabel);
        locationLabelEdit.setText(placelabel);

        // set Lat & lng
        latlongLabel.setText(latLongLabel);

        // set listeners
        locationLabel.setOnClickListener(this);
        locationLabelEdit.setOnKeyListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locationLabel:
                locationLabelEdit.setVisibility(View.VISIBLE);
                locationLabel.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {

            // Perform action on key press
            // get string from edit text box
            locationLabelEdit.setVisibility(View.GONE);
            String newLabel = locationLabelEdit.getText().toString();
            locationLabel.setVisibility(View.VISIBLE);
            locationLabel.setText(newLabel);

            // reset location label in database
            DBhelper.setPlaceLabel(latitude, longitude, newLabel);
            // Returning false leaves the key event unconsumed, so the edit box still receives it.
            return false;
        }

        return false;
    }
}
