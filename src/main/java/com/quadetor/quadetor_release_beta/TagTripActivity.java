/*
 * Lets the user tag a trip with one of five types, numbered 1 to 5: Commute, Leisure,
 * Reimbursable, Errand and Long Distance. onCreate must run first: it binds the five views, copies
 * the launched_from_map extra into a static flag and sets the static DBhelper used by the static
 * helpers. A tap stores the number in the static tag_trip_type. The database write for
 * MapSectionFragment.selected_trip happens only when the screen was launched from the map or
 * MainActivity.OBD_STATE has reached STATE_INITIALIZED. Otherwise the type only goes to
 * MainActivity and the label to MainSectionFragment. Screen updates are posted through each
 * screen's Handler, and every path ends by finishing this activity.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class TagTripActivity extends Activity{
	String TAG = "Tag Trip Activity";
	boolean DebugOn = false;
    TextView tag_one, tag_two, tag_three, tag_four, tag_five;
	/**
	 * Static, so the last chosen number outlives this activity; it stays 0 until the first tap.
	 */
	public static int tag_trip_type = 0;
	static DatabaseHelper DBhelper;
	/**
	 * Attached only by raiseWarning(1); the taps here pass 2.
	 */
	static final String ERRORMSG = "There isn't an active trip. You can change prior trip tags from the map, or wait for the vehicle connection sequence to finish.";
    /**
     * Static so the static message helpers can read it; each onCreate resets it from the intent
     * extra, defaulting to false.
     */
    private static boolean launched_from_map = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tag_list);

        tag_one = (TextView)findViewById(R.id.tag_one);
        tag_two = (TextView)findViewById(R.id.tag_two);
        tag_three = (TextView)findViewById(R.id.tag_three);
        tag_four = (TextView)findViewById(R.id.tag_four);
        tag_five = (TextView)findViewById(R.id.tag_five);

		// This stays the caller's result, since nothing else is set before finishing.
		setResult(Activity.RESULT_CANCELED); 
		
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size); 

		int height_label = size.y / 24;

        Intent starting_intent = getIntent();
        launched_from_map = starting_intent.getBooleanExtra("launched_from_map", false);
		DBhelper = DatabaseHelper.getInstance(this);
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		//Restore Tag color
		MainSectionFragment.iconNewLabel.setAlpha((float) 0.99);
		transitionOut();
		
		return;
	}
	
	@Override
    public void onBackPressed() {
		// Back doesn't call super; it finishes through transitionOut so the same fade plays.
		transitionOut();
    }

	@Override
	  public void finish() {
	        super.finish(); 
	        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	    }
	
	@Override
    public void onResume() {
		super.onResume();
		// Listeners are reattached on each resume, and the five differ only in number and label.
		tag_one.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // The tapped tag dims to 0.5 and the rest return to 0.99, so only one looks
                // selected.
                tag_one.setAlpha((float)0.5);
				tag_two.setAlpha((float)0.99);
				tag_three.setAlpha((float)0.99);
				tag_four.setAlpha((float)0.99);
				tag_five.setAlpha((float) 0.99);

				tag_trip_type = 1;

                // From the map, the map's type line is posted before the database write is tried.
                if (launched_from_map) {
                    messageMAP("Commute");
                }

			    // For example, with launched_from_map false and OBD_STATE below STATE_INITIALIZED,
			    // the else branch posts type 1 and Commute without touching the database.
			    if (launched_from_map || MainActivity.OBD_STATE >= MainActivity.STATE_INITIALIZED) {
                    if (updateTripType(tag_trip_type, "Commute")) {
                        transitionOut();
                    } else {
                        // A failed write opens the warning screen instead of only closing.
                        raiseWarning(2);
                    }
                } else {
                    messageTripType(tag_trip_type);
                    messageMSF("Commute");
                    transitionOut();
                }
			}
		});

        // Same flow as tag_one, with type 2 and Leisure.
        tag_two.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tag_one.setAlpha((float)0.99);
                tag_two.setAlpha((float)0.5);
                tag_three.setAlpha((float)0.99);
                tag_four.setAlpha((float)0.99);
                tag_five.setAlpha((float)0.99);

                tag_trip_type = 2;

                if (launched_from_map) {
                    messageMAP("Leisure");
                }

                if (launched_from_map || MainActivity.OBD_STATE >= MainActivity.STATE_INITIALIZED) {
                    if (updateTripType(tag_trip_type, "Leisure")) {
                        transitionOut();
                    } else {
                        raiseWarning(2);
                    }
                } else {
                    messageTripType(tag_trip_type);
                    messageMSF("Leisure");
                    transitionOut();
                }
            }
        });

        // Same flow, with type 3 and Reimbursable.
        tag_three.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tag_one.setAlpha((float)0.99);
                tag_two.setAlpha((float)0.99);
                tag_three.setAlpha((float)0.5);
                tag_four.setAlpha((float)0.99);
                tag_five.setAlpha((float) 0.99);

                tag_trip_type = 3;

                if (launched_from_map) {
                    messageMAP("Reimbursable");
                }

                if (launched_from_map || MainActivity.OBD_STATE >= MainActivity.STATE_INITIALIZED) {
                    if (updateTripType(tag_trip_type, "Reimbursable")) {
                        transitionOut();
                    } else {
                        raiseWarning(2);
                    }
                } else {
                    messageTripType(tag_trip_type);
                    messageMSF("Reimbursable");
                    transitionOut();
                }
            }
        });

        // Same flow, with type 4 and Errand.
        tag_four.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tag_one.setAlpha((float)0.99);
                tag_two.setAlpha((float)0.99);
                tag_three.setAlpha((float)0.99);
                tag_four.setAlpha((float)0.5);
                tag_five.setAlpha((float)0.99);

                tag_trip_type = 4;

                if (launched_from_map) {
                    messageMAP("Errand");
                }

                if (launched_from_map || MainActivity.OBD_STATE >= MainActivity.STATE_INITIALIZED) {
                    if (updateTripType(tag_trip_type, "Errand")) {
                        transitionOut();
                    } else {
                        raiseWarning(2);
                    }
                } else {
                    messageTripType(tag_trip_type);
                    messageMSF("Errand");
                    transitionOut();
                }
            }
        });

        // Same flow, with type 5 and Long Distance.
        tag_five.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tag_one.setAlpha((float)0.99);
                tag_two.setAlpha((float)0.99);
                tag_three.setAlpha((float)0.99);
                tag_four.setAlpha((float)0.99);
                tag_five.setAlpha((float)0.5);

                tag_trip_type = 5;

                if (launched_from_map) {
                    messageMAP("Long Distance");
                }

                if (launched_from_map || MainActivity.OBD_STATE >= MainActivity.STATE_INITIALIZED) {
                    if (updateTripType(tag_trip_type, "Long Distance")) {
                        transitionOut();
                    } else {
                        raiseWarning(2);
                    }
                } else {
                    messageTripType(tag_trip_type);
                    messageMSF("Long Distance");
                    transitionOut();
                }
            }
        });

	}

	/**
	 * Everything else depends on the database result. On success it calls queryWaypoints for the
	 * same trip and posts the number and label; on failure it posts nothing and returns false, and
	 * the caller then raises a warning.
	 */
	private static boolean updateTripType(int type, String tag){
		boolean success = false;

		success = DBhelper.updateTripType(MapSectionFragment.selected_trip, type);
        if (success){
            DBhelper.queryWaypoints(MapSectionFragment.selected_trip, 1);
            messageTripType(type);
			messageMSF(tag);
        }

		return success;
	}
	
	/**
	 * Called from onDestroy, from Back and after each successful tap.
	 */
	private void transitionOut() {
	    finish();
	    overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	}
	
	/**
	 * The message extra is set to Unknown Error last, so that is what the warning screen receives
	 * for warn 2; case 1 also calls finish before the warning starts.
	 */
	private void raiseWarning (int warn) {
		if(DebugOn) {
			Log.e(TAG, "RAISE WARNING!!!!!!!!!!!!");
		}
		Intent warning = new Intent(getBaseContext(), RaiseWarningActivity.class);

		switch(warn) {
		  case 1:
		    	warning.putExtra("msg", ERRORMSG);   
		    	finish();
		    break;
		  default:
		  }
		
		warning.putExtra("msg", "Unknown Error");   
		startActivity(warning);
		finish();
	}

    private static void messageMAP(final String type) {
        // The null check runs when the Runnable runs on the handler's thread, not when it is
        // posted.
        MapSectionFragment.MAPtxtHandler.post(new Runnable() {
            @Override
            public void run() {
                if(MapSectionFragment.block6_col_left != null) {
                    MapSectionFragment.block6_col_left.setText("Type: " + type);
                }
            }
        });
    }

    private static void messageMSF(final String type) {
        // Skipped when launched from the map, where messageMAP sets the label instead.
        if (!launched_from_map) {
            MainSectionFragment.MSFtxtHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainSectionFragment.triptypeWindow.setText("Type: " + type);
                }
            });
        }
    }

    private static void messageTripType(final int type) {
        if (!launched_from_map) {
            // mainActivityTripType changes only when MainActivity's handler runs this Runnable,
            // not at the moment of the tap.
            MainActivity.maTextHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mainActivityTripType = type;
                }
            });
        }
    }
}
