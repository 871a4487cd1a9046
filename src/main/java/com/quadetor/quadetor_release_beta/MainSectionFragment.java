/*
 * Builds the app's main screen and keeps its trip status and top controls current. When the view
 * is created, it looks up the shared static views and fills the greeting, weekly distance and
 * trend marker from AppConfig. Each time the fragment resumes, it refreshes that text and attaches
 * the icon listeners. Only on first creation does it add the summary sub-fragment to
 * R.id.container; flipCard then swaps that container between the summary and the cost-per-distance
 * sub-fragments. The metric sub-fragment keeps its last radius and average in MainActivity statics
 * so the next animation can start from them.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main text-filled display of data. Splits into two sub-fragments: summary data with some controls, and
 * Cost Per Mile data. Manages various listeners, shows trip status in several places.
 * 
 *
 */
public class MainSectionFragment extends Fragment
{
    // textViews for drawing state information
    public static Handler MSFtxtHandler = new Handler();
    /**
     * Static, so each new instance overwrites these with its own views; setGreeting and the
     * listeners always write to whichever views SetTextViews found last.
     */
    static TextView triptypeWindow;
    static TextView miles_indicator;
    static TextView monthlyMilesWindow;
    static TextView vehicleWindow;
    static TextView greetWindow;
    // the main layout of the fragment
    static RelativeLayout mainLayout;
    // buttons that call for major change from the main menu of the app
    static View iconMetric;
    static View iconExport;
    static View iconConnect;
    static View iconMarkFuel;
    static View iconNewLabel;
    static View iconOverflowMenu;
    // switches between the summary and the cost-per-mile sub-fragments
    static View switchButton;
    static TimerTask eventTask;
    static Timer eventTimer;
    static TimerTask blinkTask;
    static Timer blinkTimer;
    /**
     * True while the cost-per-distance sub-fragment fills the container; flipCard reads it to pick
     * the other sub-fragment and then toggles it.
     */
    public static boolean mShowingBack = false;
    /**
     * Set when the fragment's view is made; until then flipCard does nothing.
     */
    static FragmentManager mFragmentManager;
    /**
     * Assigned in onCreateView; setGreeting and every listener read it, so none of them may run
     * before the view is created.
     */
    AppConfig mConfig;
    DatabaseHelper dbHelper;
    /**
     * Keeps at most one fraction digit and drops a trailing zero, e.g. 12.34 formats as "12.3" and
     * 12.0 as "12".
     */
    DecimalFormat mf = new DecimalFormat("####.#");
    /**
     * A significant-digit pattern: at least three and at most eight significant digits, so 1.5
     * formats as "1.50".
     */
    DecimalFormat df = new DecimalFormat("@@@#####");
    NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault()); // currency format for cost support
    ApplicationMethods appMethods = new ApplicationMethods();

    Drawable mBackground;

    /**
     * The context argument is not kept; both constructors leave all setup to the lifecycle
     * methods.
     */
    public MainSectionFragment(Context context) {
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment after a state
     * restore.
     */
    public MainSectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        dbHelper = DatabaseHelper.getInstance(getActivity().getBaseContext());
        mConfig = AppConfig.getInstance(getActivity().getBaseContext());


        // Kept in a static field so the static flipCard can start transactions without an
        // instance.
        mFragmentManager = getFragmentManager();
        // After a state restore, the fragment manager brings back the sub-fragment that was
        // already added, so adding another here would stack a second one in the container.
        if (savedInstanceState == null) {
            // Set up the initial sub-fragment (summary)
            mShowingBack = false;
            mFragmentManager.beginTransaction().add(R.id.container, new MainSummaryFragment()).commit();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SetTextViews must come first because setGreeting writes into the views it looks up.
        SetTextViews();
        setGreeting();

        //art background addition
        mBackground = ArtShuffle.getArt(getActivity().getBaseContext());
        // Alpha is on a 0 to 255 scale, so 150 makes the art about 59 percent opaque.
        mBackground.setAlpha(150);

        // mainLayout was assigned in SetTextViews, so this step has to follow that call.
        mainLayout.setBackgroundDrawable(mBackground);
    }

    /**
     * getView() returns the view only after onCreateView has returned, which is why this lookup
     * runs from onViewCreated.
     */
    private void SetTextViews() {
        // set the textViews and the model buttons for gathering state infromation, and setting it.
        mainLayout = (RelativeLayout) getView().findViewById(R.id.mainLayout);
        greetWindow = (TextView) getView().findViewById(R.id.name);
        vehicleWindow = (TextView) getView().findViewById(R.id.vehicle); // the current vehicle
        monthlyMilesWindow = (TextView) getView().findViewById(R.id.monthly_miles);
        triptypeWindow = (TextView) getView().findViewById(R.id.trip_type_display);
        miles_indicator = (TextView) getView().findViewById(R.id.miles_indicator);
        iconNewLabel = getView().findViewById(R.id.icon_new_label);
        iconMarkFuel = getView().findViewById(R.id.icon_mark_fuel);
        iconConnect = getView().findViewById(R.id.icon_connect);
        iconExport = getView().findViewById(R.id.icon_export);
        iconMetric = getView().findViewById(R.id.icon_metric);
        iconOverflowMenu = getView().findViewById(R.id.icon_overflow_menu);
        // Both icons are drawn at 80 percent opacity.
        iconExport.setAlpha(0.8f);
        iconMetric.setAlpha(0.8f);


        switchButton = getView().findViewById(R.id.switch_button);
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // hide the vehicle and greeting on short screens
        final Point size = new Point();
        display.getSize(size);
        // Despite its name, this is the display height in pixels, not a ratio.
        int hratio = size.y;


        // The label comes from the trip-type code held statically in MainActivity.
        triptypeWindow.setText("Type: " + trip_typeToString(MainActivity.mainActivityTripType));

        // For example, a display 480 pixels high hides both the vehicle and the greeting; at 500
        // or more they keep their layout visibility.
        if (hratio < 500) {
            vehicleWindow.setVisibility(View.GONE);
            greetWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Maps trip-type codes 0 to 5 to labels; any other value, negative ones included, falls to
     * "None", the same as 0.
     */
    private String trip_typeToString(int i) {
        String s;

        switch (i) {
            case 0:
                s = "None";
                break;
            case 1:
                s = "Commute";
                break;
            case 2:
                s = "Leisure";
                break;
            case 3:
                s = "Reimbursable";
                break;
            case 4:
                s = "Errand";
                break;
            case 5:
                s = "Long Distance";
                break;
            default:
                s = "None";
                break;
        }

        return s;
    }

    /**
     * Called from onResume; setOnClickListener replaces a view's single listener, so resuming
     * again does not stack duplicates.
     */
    private void setTopIconListeners() {


        iconOverflowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Dimmed as press feedback; the alpha goes back to 0.99 only after the popup is
                // shown.
                iconOverflowMenu.setAlpha(0.5f);

                PopupMenu popup = new PopupMenu(getActivity().getBaseContext(), iconOverflowMenu);
                popup.getMenuInflater().inflate(R.layout.overflow_menu_layout, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their title text, so renaming a title in the menu
                        // layout silently stops its action; unmatched titles are still reported as
                        // handled.
                        String title = (String) item.getTitle();
                        if (title.equals("Close Quadetor")) {
                            getActivity().finish();
                        }
                        if (title.equals("Calendar")) {
                            Intent intent = new Intent(getActivity(), CalendarViewActivity.class);
                            startActivity(intent);
                        }
                        if (title.equals("Budget")) {
                            Intent intent = new Intent(getActivity(), BudgetViewActivity.class);
                            startActivity(intent);
                        }
                        return true;
                    }
                });

                if (getActivity().getBaseContext() != null) {
                    popup.show();
                    iconOverflowMenu.setAlpha(0.99f);
                }
                else //null context may be because the app closed when popup tried to show
                {
                    onDestroy();//attempt to reduce errors on close by killing popup if context points to nothing
                }

            }
        });

        iconNewLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // open the activity for adding labels/tags to the current trip
                MapSectionFragment.selected_trip = MainActivity.mainActivityTripCount; // set the current_trip to the active trip

                // Dimmed to half opacity as press feedback before the tagging activity opens.
                iconNewLabel.setAlpha(0.5f);
                Intent serverIntent = new Intent(getActivity(), TagTripActivity.class);
                startActivity(serverIntent);
            }
        });

        iconMetric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Log.e("MSF", "metric clicked");
                // toggle between metric and imperial units
                Trip mTrip = new Trip(MainActivity.mainActivityTripCount, getActivity().getBaseContext());

                String toastMsg;
                // The stored unit flag is flipped first, then the summary views are relabeled; the
                // label setters do nothing while the summary's views have never been created.
                if (mConfig.isMetric()) {
                    mConfig.setIsMetric(false);

                    MainSummaryFragment.setImperialLabels(mTrip);
                    toastMsg = "Imperial Units. Please price gasoline in gallons.";
                    messageMA(toastMsg, getActivity().getApplicationContext(), true);
                } else {
                    mConfig.setIsMetric(true);
                    MainSummaryFragment.setMetricLabels(mTrip);
                    toastMsg = "Metric Units. Please price petrol in liters.";
                    messageMA(toastMsg, getActivity().getApplicationContext(), true);

                }

                // Re-renders the weekly distance in the new units and updates the cost label when
                // the metric sub-fragment's label exists.
                setGreeting();
                MainMetricFragment.updateLabel(mConfig.isMetric());
            }

        });

        iconMarkFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                iconMarkFuel.setAlpha(0.5f);
                Intent serverIntent = new Intent(getActivity(), MarkFuelingEventActivity.class);
                startActivity(serverIntent);
            }
        });

        iconConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The connect action reads the Bluetooth state from the running MainActivity
                // instance and decides whether to start a connection.
                MainActivity mActivity = MainActivity.getInstance();

                String toastMsg;
                // bluetooth state: 2 is connecting, 3 is connected
                if (mActivity.btState == BluetoothDataService.STATE_CONNECTING) {
                    // Only this message uses the short toast; every other branch posts a long one.
                    toastMsg = "Already Attempting";
                    messageMA(toastMsg, getActivity().getApplicationContext(), false);
                } else if (mActivity.btState == BluetoothDataService.STATE_CONNECTED) {
                    toastMsg = "Already Connected";
                    messageMA(toastMsg, getActivity().getApplicationContext(), true);
                } else if (mConfig.getLastConnectedOBDAddress().equals("00:00:00:00:00:00")) {
                    toastMsg = "Select an OBD in User Preferences";
                    messageMA(toastMsg, getActivity().getApplicationContext(), true);
                } else {
                    if (mConfig.getLastConnectedOBDAddress().equals("00:00:00:00:00:00")) {
                        mActivity.getDevice(getActivity().getBaseContext());
                    }
                    // The toast is posted before the connection starts, and both the address and
                    // status passed to the service come from AppConfig.
                    toastMsg = "Attempting to Connect to OBD";
                    messageMA(toastMsg, getActivity().getApplicationContext(), true);
                    mActivity.startServiceBluetooth(mConfig.getLastConnectedOBDAddress(), mConfig.getLastConnectedOBDStatus());
                }
            }
        });
        // Opens the activity that sends trip data as CSV by mail.
        iconExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent serverIntent = new Intent(getActivity(), SendCSVMailActivity.class);
                startActivity(serverIntent);
            }
        });

        // Start Animation
        switchButton.setOnClickListener(new View.OnClickListener() {
            // the switchbutton press flips between the two sub-fragments

            @Override
            public void onClick(View view) {
                // The button only delegates; all of the swap state lives in the static flipCard.
                flipCard();
            }

        });
    }

    /**
     * Flip between the two states of this fragment. Describes the difference between two screens, and flow control.
     */
    protected static void flipCard() {
        if (mFragmentManager != null) {
            // Each flip builds a fresh sub-fragment, so nothing held by the replaced instance
            // carries over; the new one rebinds its static views in onViewCreated.
            if (mShowingBack) {
                mShowingBack = false;

                mFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
                        .replace(R.id.container, new MainSummaryFragment())
                        .commit();

            } else {
                mShowingBack = true;

                mFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_out, R.anim.fade_in)
                        .replace(R.id.container, new MainMetricFragment())
                        .commit();
            }
        }
    }

    /**
     * Refreshing here means the weekly figures update every time the user returns to this screen,
     * not only when its view is first created.
     */
    @Override
    public void onResume() {
        super.onResume();
        setGreeting();
        setTopIconListeners();
    }

    /**
     * Fills the vehicle, weekly distance, trend marker and time-of-day greeting; it assumes
     * SetTextViews has already run and mConfig is set.
     */
    private void setGreeting() {
        // set the vehicle, weekly mileage and greeting with the user name


        vehicleWindow.setText(mConfig.getVehicle());

        // Imperial text is written first and replaced when metric is on. At 1.60934 km per mile,
        // 100 miles reads "160.9 km this week".
        monthlyMilesWindow.setText(mf.format(mConfig.getWeeklyMiles()) + " miles this week"

                + " (" + mf.format(mConfig.milesLastWeek) + " miles last week)");

        if (mConfig.isMetric()) {
            monthlyMilesWindow.setText(mf.format(mConfig.getWeeklyMiles() * 1.60934) + " km this week"

                    + " (" + mf.format(mConfig.milesLastWeek * 1.60934) + " km last week)");
        }

        miles_indicator.setBackgroundResource(R.drawable.black_bar);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so it scales last week's
        // pace to the days elapsed.
        int day_of_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Last week's miles are prorated by day. With 140 miles last week on Wednesday (4), the
        // expected figure is 140 / 7 * 4 = 80, so more than 88 turns red and less than 76 turns
        // green.
        double mlw_metric = ((float) mConfig.milesLastWeek / 7) * day_of_week;
        double mtw_metric = mConfig.getWeeklyMiles();
        //criteria for if we are above or below the weekly miles
        if (mtw_metric > 1.10 * mlw_metric) {
            miles_indicator.setBackgroundResource(R.drawable.triangle_red);
        }

        if (mtw_metric < 0.95 * mlw_metric) {
            miles_indicator.setBackgroundResource(R.drawable.triangle_green);
        }

        // Checked last so it overrides red or green: under 5 miles this week the marker always
        // stays black.
        if (mtw_metric < 5.0) {
            //what if we dont have many miles? keep it black
            miles_indicator.setBackgroundResource(R.drawable.black_bar);
        }


        // The hour is compared as given: below 12 is morning, above 17 is evening, and 12 through
        // 17 is afternoon.
        int sTime = ApplicationMethods.sTime();//hour of the day

        if (sTime < 12) {
            greetWindow.setText("Good Morning, " + mConfig.getUserName());
        } else if (sTime > 17) {
            greetWindow.setText("Good Evening, " + mConfig.getUserName());
        } else {
            greetWindow.setText("Good Afternoon, " + mConfig.getUserName());
        }
    }


    // Display toasts through MA toast system, so other threads can post messages to the UI thread
    public void messageMA(final String toastMsg, final Context context, final Boolean length_long) {
        // Posting to MainActivity's handler lets callers on any thread show a toast on that
        // handler's thread; a null length_long would throw when the Runnable unboxes it.
        MainActivity.maTextHandler.post(new Runnable() {
            @Override
            public void run() {
                if (length_long)
                    Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows cost per distance as a circle animation whose size and colour come from the
     * moving-average fuel economy.
     */
    public static class MainMetricFragment extends Fragment {

        static TextView metricLabel;
        static View metricView;
        AppConfig mConfig;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_metric, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Static so updateLabel can reach the label without an instance.
            metricView = getView().findViewById(R.id.metricView);
            metricLabel = (TextView) getView().findViewById(R.id.metricLabel);
            mConfig = AppConfig.getInstance(getActivity().getBaseContext());

            double avg = MainActivity.getMovingAvgMPG();

            // This local shadows the field; both come from getInstance with the same context.
            AppConfig mConfig = AppConfig.getInstance(getActivity().getBaseContext());
            if (mConfig.isMetric()) {
                metricLabel.setText("Cost Per Km");
                // Converts miles per gallon to km per liter; one mpg is about 0.425 km/L, so the
                // thresholds below then compare km/L.
                avg *= 0.425143707;
            } else {
                metricLabel.setText("Cost Per Mile");
            }

            // Colour codes as used below: 0 blue, 1 red, 2 green; the radius is a fraction after
            // dividing by 100.
            int color_code = 0;
            float radius = 0;


            //offset and scale for arc size
            //compare old avg and old radius to current avg and current radius
            //enlarge or shrink accordingly

            double bad = 10;
            //adjust these down to make our animations more obvious
            float milesScalar = 2;
            float centsScalar = -5;

            float centsOffset = 50;
            float milesOffset = 0;

            //color codes: 0 blue, 1 red, 2 green
            if (avg > 10) {
                color_code = 1;
                radius = (float) ((avg - bad) * milesScalar + milesOffset);
                if (radius > 0) radius /= 100;
            }
            if (avg < 10) {
                color_code = 2;
                radius = (float) (centsScalar * avg + centsOffset);
                if (radius > 0) radius /= 100;
            }

            // Overrides both branches, so zero or negative averages also draw the smallest blue
            // circle.
            if (avg < .01) {    //this means we havent started a new trip yet
                radius = .01f;
                color_code = 0;
            }

            // Turns economy into cost per distance. A fuel price of 3.50 at 25 mpg gives 0.14 per
            // mile; an average of zero or below is passed on unchanged.
            if (avg > 0) {    //spit everything out as cost per mile for the circle animation
                avg = mConfig.getFuelPrice() / (avg);
            }

            // The previous radius and average from MainActivity let the animation grow or shrink
            // from the last drawn state.
            CircleAnimation anim = new CircleAnimation(radius, MainActivity.oldRadius, color_code, MainActivity.oldAvg, avg);

            if (mConfig.isMetric()) {
                // In metric mode, the stored previous radius is rescaled by the same mpg-to-km/L
                // factor before the animation is built.
                anim = new CircleAnimation(radius, (float) (MainActivity.oldRadius * .425143707), color_code, MainActivity.oldAvg, avg);
            }

            metricView.setBackgroundDrawable(anim);
            anim.setOneShot(true);
            anim.start();

            // Saved for the next time this sub-fragment is created, for example after the next
            // flipCard.
            MainActivity.oldRadius = radius;
            MainActivity.oldAvg = avg;


        }

        /**
         * metricLabel stays null until this sub-fragment's view has been created at least once;
         * after that it keeps the last label found.
         */
        public static void updateLabel(Boolean metric) {
            if (metricLabel != null) {
                if (metric) {
                    metricLabel.setText("Cost Per Km");
                } else {
                    metricLabel.setText("Cost Per Mile");
                }
            }
        }
    }

    /**
     * Shows the current trip's economy, distance, fuel used and cost, in units picked from
     * AppConfig.
     */
    public static class MainSummaryFragment extends Fragment {


        static TextView timeWindow;
        static TextView mpgWindow;
        static TextView milageWindow;
        static TextView costWindow;
        static TextView fueluWindow;

        static TextView timer_title;
        static TextView mpgLabel;
        static TextView milageLabel;
        static TextView fueluLabel;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_info, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            NumberFormat nf = NumberFormat.getInstance();
            NumberFormat mf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(3);
            nf.setMaximumFractionDigits(3);
            mf.setMaximumFractionDigits(0);
            // Output pattern for the trip start: abbreviated month, day, year, then a 12-hour hour
            // and minute with no AM or PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm", Locale.US);
            Date date = null;

            mpgWindow = (TextView) getView().findViewById(R.id.mpg_window);
            timeWindow = (TextView) getView().findViewById(R.id.trip_timer);
            fueluWindow = (TextView) getView().findViewById(R.id.fuel_used_window);
            milageWindow = (TextView) getView().findViewById(R.id.milage_window);
            costWindow = (TextView) getView().findViewById(R.id.cost_window);

            timer_title = (TextView) getView().findViewById(R.id.timer_title);
            mpgLabel = (TextView) getView().findViewById(R.id.mpg_title);
            milageLabel = (TextView) getView().findViewById(R.id.milage_title);
            fueluLabel = (TextView) getView().findViewById(R.id.fuel_used_title);

            // The leading 00 is the alpha byte, so these backgrounds are fully transparent.
            mpgWindow.setBackgroundColor(Color.parseColor("#00666666"));
            timeWindow.setBackgroundColor(Color.parseColor("#00666666"));
            fueluWindow.setBackgroundColor(Color.parseColor("#00666666"));
            milageWindow.setBackgroundColor(Color.parseColor("#00666666"));
            costWindow.setBackgroundColor(Color.parseColor("#00666666"));
            timer_title.setBackgroundColor(Color.parseColor("#00666666"));

            Trip mTrip = new Trip(MainActivity.mainActivityTripCount, getActivity().getBaseContext());

            // While the OBD state is below running, the timer area shows the trip's start date
            // instead; any exception from parsing or formatting is caught and ignored.
            if (MainActivity.OBD_STATE < MainActivity.STATE_RUNNING) {
                try {
                    if (mTrip.getDate() != null)
                        date = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).parse(mTrip.getDate());


                    timer_title.setVisibility(View.GONE);
                    timer_title.setWidth(0);
                    timeWindow.setPadding(5, 0, 5, 0);
                    timeWindow.setGravity(Gravity.CENTER);
                    timeWindow.setText("" + sdf.format(date));
                } //set as trip info and date
                catch (Exception e) {
                }
            }
            // Units are chosen from the stored flag each time the view is created.
            AppConfig mConfig = AppConfig.getInstance(getActivity().getBaseContext());
            if (mConfig.isMetric()) {
                setMetricLabels(mTrip);
            } else {
                setImperialLabels(mTrip);
            }

        }

        /**
         * Static so the metric toggle in the parent fragment can relabel these views; it does
         * nothing until the summary view has been created.
         */
        public static void setMetricLabels(Trip mTrip) {
            if (mpgLabel != null) {
                NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                NumberFormat nf = NumberFormat.getInstance();
                NumberFormat mf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(3);
                nf.setMaximumFractionDigits(3);
                mf.setMaximumFractionDigits(0);
                mpgLabel.setText("L/100km");
                milageLabel.setText("km");

                // Example: 30 mpg is 12.754 km/L, and 100 / 12.754 gives about 7.840 L/100km.
                Double kml = mTrip.getMPG() * .425143707; // miles per gallon -> km per liter
                // With zero MPG, the value stays 0 and shows as 0.000 instead of being divided.
                if (kml > 0) {
                    kml = 100 / kml; // L per 100km = 1/(km/L) * 100
                }

                mpgWindow.setText("" + nf.format(kml));
                milageWindow.setText("" + nf.format(mTrip.getMiles() * 1.60934));
                // 3.78541 liters per US gallon; distance uses 1.60934 km per mile.
                fueluWindow.setText("" + nf.format(mTrip.getFuelUsed() * 3.78541)); // Gal. to L
                // The cost amount is not converted; only its currency formatting follows the
                // device locale.
                costWindow.setText("" + cf.format(mTrip.getTripCost()));

            }
        }

        /**
         * Shows the trip values as stored, each with three decimals, and formats the cost as US
         * currency.
         */
        public static void setImperialLabels(Trip mTrip) {
            if (mpgLabel != null) {
                NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.US);
                NumberFormat nf = NumberFormat.getInstance();
                NumberFormat mf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(3);
                nf.setMaximumFractionDigits(3);
                mf.setMaximumFractionDigits(0);
                mpgWindow.setText("" + nf.format(mTrip.getMPG()));
                milageWindow.setText("" + nf.format(mTrip.getMiles()));
                fueluWindow.setText("" + nf.format(mTrip.getFuelUsed()));
                costWindow.setText("" + cf.format(mTrip.getTripCost()));
                mpgLabel.setText("MPG");
                milageLabel.setText("Miles");
            }
        }
    }

}
