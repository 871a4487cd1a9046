/*
 * Shows a settings screen for the OBD link, where buttons for VIN, DTC codes and module reset
 * mostly set flags on the shared AppConfig singleton and write status text. onViewCreated drives
 * the setup in a fixed order: it gets AppConfig, binds and hides views in CreateViews, loads the
 * saved switch states, and only then attaches the switch, picker and button listeners. The VIN and
 * DTC buttons act only when MainActivity.OBD_STATE equals STATE_RUNNING; otherwise they just show
 * a prompt. Several controls are bound and wired but set to GONE, so the user never sees them.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

public class UserPreferencesFragment extends Fragment {

    TextView nameLabel;
    EditText userName;
    View commitUsrName;
    Switch AutoConnect;
    Switch AutoUpload;
    RadioButton rbOff;
    RadioButton rbOn;
    RadioButton rbAuto;
    Switch DeveloperMode;
    /**
     * These three labels are static, so they always point at the views bound by the most recent
     * CreateViews call, even across fragment instances.
     */
    static TextView obd_label;
    TextView Login_Reset;
    TextView pollratefield;
    TextView obd_status;
    TextView obd_reset;
    TextView get_VIN_button;
    TextView get_DTC_button;
    TextView OBD_Reset;
    static TextView VINnumber;
    static TextView DTCcodes;
    AppConfig mAppConfig;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * it is created once for the whole process.
     */
    public static Handler UPtxtHandler = new Handler();

    public UserPreferencesFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pref, container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AppConfig has to be fetched before CreateViews, because CreateViews reads the last OBD
        // address and status from it to fill the labels.
        mAppConfig = AppConfig.getInstance(getActivity().getBaseContext());
        CreateViews();
        VINnumber.setText("VIN: "+mAppConfig.getVehicleVIN());
        commitUsrName.setAlpha(0.8f);
        // The switches get their saved states here, before SetSwitchOptions attaches the
        // listeners, so this initial setChecked does not go through the listeners that write back
        // to AppConfig.
        if (mAppConfig.AutoConnectOn) AutoConnect.setChecked(true);
        else AutoConnect.setChecked(false);
        if (mAppConfig.DeveloperModeOn) DeveloperMode.setChecked(true);
        else DeveloperMode.setChecked(false);
        SetSwitchOptions();
        SetNumberPicker();
        SetButtonListeners();
    }

    private void SetButtonListeners() {
        // Returning false leaves the touch unconsumed, so the normal click handling still runs
        // after the icon and alpha change.
        commitUsrName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                commitUsrName.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_accept));
                commitUsrName.setAlpha(0.9F);
                return false;
            }
        });
        commitUsrName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Unlike the VIN and DTC buttons, this handler does not check OBD_STATE, so it sets
        // getOBD_flag and relabels obd_label on every tap.
        obd_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                obd_label.setText("RESETTING MODULE");
                mAppConfig.getOBD_flag = true;
            }
        });
        get_VIN_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the OBD state is running, this sets VIN_flag on AppConfig and shows a wait
                // message; in any other state only the prompt text changes.
                if(MainActivity.OBD_STATE == MainActivity.STATE_RUNNING){
                    Log.d("MA: ", "GETTING VIN##............................... ");
                    mAppConfig.VIN_flag = true;
                    UserPreferencesFragment.VINnumber.setText("Please Wait... Getting VIN #");
                } else {
                    UserPreferencesFragment.VINnumber.setText("Please Start Vehicle to Retrieve VIN...");
                }
            }
        });
        get_DTC_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works the same way as the VIN button, but with DTC_flag and the DTCcodes label.
                if(MainActivity.OBD_STATE == MainActivity.STATE_RUNNING){
                    Log.d("MA: ", "GETTING DTC CODES##............................... ");
                    mAppConfig.DTC_flag = true;
                    UserPreferencesFragment.DTCcodes.setText("Please Wait... Getting Codes...");
                } else {
                    UserPreferencesFragment.DTCcodes.setText("Please Start Vehicle to Retrieve DTC Codes...");
                }
            }
        });
        OBD_Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branches depend on how the state constants are ordered: equal to
                // STATE_INITIALIZED counts as resettable, lower means not yet connected, and
                // higher means running. Every branch only changes this button's text.
                if(MainActivity.OBD_STATE == MainActivity.STATE_INITIALIZED) {
                    OBD_Reset.setText("Sending Init Request");
                } else if (MainActivity.OBD_STATE < MainActivity.STATE_INITIALIZED){
                    OBD_Reset.setText("Can't reset unless OBD is connected");
                } else {
                    OBD_Reset.setText("OBD Working | Can't Reset");
                }
            }
        });
        Login_Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the authorization screen with enable_upload set to true and leaves this
                // fragment in place.
                Intent serverIntent = new Intent(getActivity(), UserAuthorizationActivity.class);
                serverIntent.putExtra("enable_upload",true);
                startActivity(serverIntent);
            }
        });
    }

    /**
     * Needs getView() to be non-null, which is why it is called from onViewCreated after
     * onCreateView has returned the inflated layout.
     */
    private void CreateViews(){
        nameLabel = (TextView) getView().findViewById(R.id.nameLabel);
        userName = (EditText) getView().findViewById(R.id.editUsrName);
        commitUsrName = getView().findViewById(R.id.commitUsrName);
        pollratefield = (TextView) getView().findViewById(R.id.pollrate);
        obd_label = (TextView) getView().findViewById(R.id.OBDinfo);
        obd_label.setText("CURRENT OBD: "+ mAppConfig.getLastConnectedOBDAddress());
        obd_status = (TextView) getView().findViewById(R.id.OBDstatus);
        obd_status.setText("CURRENT OBD STATUS: "+ mAppConfig.getLastConnectedOBDStatus());
        obd_reset  = (TextView) getView().findViewById(R.id.OBDreset);
        get_VIN_button = (TextView) getView().findViewById(R.id.get_VIN_button);
        VINnumber = (TextView) getView().findViewById(R.id.VINnumber);
        AutoConnect = (Switch) getView().findViewById(R.id.switch1);
        AutoUpload = (Switch) getView().findViewById(R.id.switch2);
        DeveloperMode = (Switch) getView().findViewById(R.id.switch3);
        DTCcodes = (TextView) getView().findViewById(R.id.DTCcodes);
        get_DTC_button = (TextView) getView().findViewById(R.id.get_DTC_button);
        OBD_Reset = (TextView) getView().findViewById(R.id.OBD_Reset);
        Login_Reset = (TextView) getView().findViewById(R.id.Login_Reset);

        // These controls are still bound, and some get listeners later, but they stay hidden, so
        // only the OBD, VIN, DTC and login rows are visible.
        nameLabel.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        commitUsrName.setVisibility(View.GONE);
        AutoConnect.setVisibility(View.GONE);
        AutoUpload.setVisibility(View.GONE);
        pollratefield.setVisibility(View.GONE);
        DeveloperMode.setVisibility(View.GONE);
        OBD_Reset.setVisibility(View.GONE);

    }
    public void SetSwitchOptions(){
        // Each switch copies its checked state straight into the matching public field on
        // AppConfig, so a change takes effect with no save step.
        AutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("Switch State=", ""+isChecked);
                if (!isChecked) mAppConfig.AutoConnectOn = false;
                else if (isChecked){mAppConfig.AutoConnectOn = true;}
            }
        });
        DeveloperMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v("Switch State=", ""+isChecked);
                if (!isChecked) mAppConfig.DeveloperModeOn = false;
                else if (isChecked){mAppConfig.DeveloperModeOn = true;}
            }
        });
    }
    private void SetNumberPicker(){
        final NumberPicker np = (NumberPicker) getView().findViewById(R.id.numberPicker1);
        np.setVisibility(View.GONE);
        // The size comes from the whole-device display metrics, not the fragment's parent. For
        // example, a 1080x1920 screen gives a width of 1080/4 = 270 and a height of
        // (int)(1920/3.5) = 548.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        np.getLayoutParams().width = width/4;
        np.getLayoutParams().height = (int) (height/3.5);
        // The range is 4 to 10. With wrapping off, scrolling stops at each end instead of going
        // round from 10 to 4.
        np.setMaxValue(10);
        np.setMinValue(4);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

    }
    private void MessageMSF(String NewUserName){
        MainSectionFragment.MSFtxtHandler.post(new Runnable() {
            @Override
            public void run() {
                int sTime = ApplicationMethods.sTime();
                if(sTime < 12){
                    MainSectionFragment.greetWindow.setText("Good Morning, "+NewUserName);
                }
                else if (sTime > 17){
                    MainSectionFragment.greetWindow.setText("Good Evening, "+NewUserName);
                }
                else MainSectionFragment.greetWindow.setText("Good Afternoon, "+NewUserName);
            }
        });
    }
}
