/*
 * Runs account sign-up. onCreate hides the form and immediately opens VehicleSelectorActivity for
 * a result, and onResume then shows the user-name, password and email fields and attaches the
 * click handler. A click checks connectivity and the inputs in order, then starts CreateUserTask,
 * which posts the form from a background thread through sendCreateForm. The reply text is matched
 * on the UI thread. On success the credentials and unit settings are stored in AppConfig and
 * UserAuthorizationActivity takes over. The views and vehicle_pk are static, so they are shared by
 * every instance of this activity.
 */
package com.quadetor.quadetor_release_beta;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UserRegistrationActivity extends Activity {
    public static TextView createBtn;
    public static TextView regExitBtn;
    public static TextView regTextView1;
    public static TextView regSpacer;
    public static EditText userNameEdit;
    public static EditText passwordEdit;
    public static EditText password2Edit;
    public static EditText regLastName;
    public static EditText regEmailAdd;
    private RelativeLayout mainLayout;
    /**
     * Controls the extra error and lifecycle logging below.
     */
    private Boolean Debug = true;
    public static String CREATE_USER_TANK = "https://server.example/tank/create_user/";
    /**
     * A value of zero or below means no vehicle is chosen yet. Both the click handler and
     * sendCreateForm test it with <= 0.
     */
    public static Integer vehicle_pk = -1;
    private ConnectionDetector cd;
    private AppConfig mAppConfig;
    private String last_name_str, code_str, username, password, email_str;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; the window rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.user_reg_layout);
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        cd = new ConnectionDetector(this);
        mAppConfig = AppConfig.getInstance(this);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        userNameEdit = (EditText) findViewById(R.id.regUserName);
        passwordEdit = (EditText) findViewById(R.id.regPassword);
        password2Edit = (EditText) findViewById(R.id.regPassword2);
        regEmailAdd = (EditText) findViewById(R.id.regEmailAdd);
        regLastName = (EditText) findViewById(R.id.regLastName);
        createBtn = (TextView) findViewById(R.id.regLoginBtn);
        regSpacer = (TextView) findViewById(R.id.regSpacer);
        regExitBtn = (TextView) findViewById(R.id.regExitBtn);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The spacer is set to three tenths of the screen height. For example, a height of 1920
        // gives hratio 192 and a spacer of 576 pixels.
        int hratio = size.y / 10;
        userNameEdit.setVisibility(View.GONE);

        passwordEdit.setVisibility(View.GONE);
        password2Edit.setVisibility(View.GONE);
        regExitBtn.setVisibility(View.GONE);
        createBtn.setText("Sign Up");
        regSpacer.getLayoutParams().height = hratio * 3;
        Drawable mBackground = ArtShuffle.getArt(getBaseContext());
        // An alpha of 150 out of 255 lets the layout show partly through the background art.
        mBackground.setAlpha(150);
        mainLayout.setBackgroundDrawable(mBackground);
        regSpacer.setText("");

        // Send the user right to the vehicle selector for OBD/vehicle selection
        Intent intent = new Intent(getBaseContext(), VehicleSelectorActivity.class);
        // Request code 1 is sent, but onActivityResult switches only on resultCode and ignores it.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        // finish() here removes this screen from the back stack, so returning from the
        // authorization screen does not land back on sign-up.
        finish();
        Intent serverIntent = new Intent(getBaseContext(), UserAuthorizationActivity.class);
        startActivity(serverIntent);
        overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
    }
    private class CreateUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            // The urls argument passed to execute is ignored; the URL always comes from the static
            // field.
            String url = CREATE_USER_TANK;
            result = UserRegistrationActivity.this.sendCreateForm(url);
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // 667 is checked first. Any other reply without 444, such as 556, the empty string
            // sendCreateForm returns after an IOException or the "error" text from
            // convertResponseToString, shows the request failed.
            if (result.contains("667")){
                regSpacer.setTextColor(Color.RED);
                regSpacer.setText("User Name Already Exists");

            }else if (!result.contains("444")){
                regSpacer.setTextColor(Color.RED);
                regSpacer.setText("Request Failed");
            }else if (result.contains("444")){
                // username and password are the fields captured at the last click, so the stored
                // credentials match exactly what was posted.
                createBtn.setText("Success!");
                mAppConfig.setAuthUser(username);
                mAppConfig.setAuthPass(password);
                mAppConfig.setUserValidated(true);

                Intent serverIntent = new Intent(getBaseContext(), UserAuthorizationActivity.class);
                serverIntent.putExtra("enable_upload", false);
                serverIntent.putExtra("isFirstLaunch", true);
                // Unit and fuel settings are written before the next screen starts, so it can read
                // them from AppConfig.
                setAppMetrics();
                startActivity(serverIntent);
                finish();
            }
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // Listeners and field visibility are set up again on every resume, including after
        // returning from the vehicle selector.
        setButtonListeners();
        setViewUserCreate();
        if (Debug) Log.e("USER REG", "ON RESUME CALLED");
        // This runs after setViewUserCreate, so the button shows "Sign Up" and not "Create User".
        createBtn.setText("Sign Up");
    }
    protected void setButtonListeners(){
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no connection, only the button text changes and none of the inputs
                // are checked.
                if (!cd.isConnectedToInternet()){
                    createBtn.setText("No Internet Connection");
                } else {
                    // Opening the selector does not end this handler, so validation and the
                    // network request continue in the same click while vehicle_pk is still
                    // non-positive.
                    if (vehicle_pk <= 0) {
                        Intent intent = new Intent(getBaseContext(), VehicleSelectorActivity.class);
                        UserRegistrationActivity.this.startActivityForResult(intent, 1);
                    }
                    // Errors are checked in a fixed order (user name, then password, then email),
                    // and only the first failing one is shown.
                    if(isEmpty(userNameEdit)){
                        regSpacer.setTextColor(Color.RED);
                        regSpacer.setText("Please Enter a User Name");
                    }else if(isEmpty(passwordEdit)){
                        regSpacer.setTextColor(Color.RED);
                        regSpacer.setText("Please Enter a Password");
                    }
                    else {
                        email_str = regEmailAdd.getText().toString();
                        if (!isValidEmail(email_str)) {
                            regSpacer.setText("Invalid Email Address");
                        }else {
                            username = userNameEdit.getText().toString();
                            password = passwordEdit.getText().toString();
                            String password2 = passwordEdit.getText().toString();
                            if (password.equals(password2)) {
                                CreateUserTask task = new CreateUserTask();
                                // onPostExecute is delivered later on the UI thread, so "Creating
                                // User" always shows first and is overwritten once the reply
                                // arrives.
                                task.execute(CREATE_USER_TANK);
                                regSpacer.setText("Creating User");
                                regSpacer.setTextColor(Color.WHITE);
                            } else {
                                regSpacer.setTextColor(Color.RED);
                                regSpacer.setText("Password Mismatch");
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Any exception while reading the body is logged and turned into the literal "error".
     */
    protected static String convertResponseToString(HttpResponse response){
        String django_response;
        try{
            django_response = EntityUtils.toString(response.getEntity());
        } catch (Exception e){
            Log.e("MA", "Error: "+e);
            django_response = "error";
        }
        return django_response;
    }
    protected String sendInviteCode(String url) {
        String result = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("code", code_str));
            pairs.add(new BasicNameValuePair("last_name", last_name_str));

            UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(pairs);
            httpPost.setEntity(uefe);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            result = UserRegistrationActivity.convertResponseToString(httpResponse);
            Log.e("USER REG", "Response: " + result);
        } catch (Exception exp) {
        }
        return result;
    }
    /**
     * Shows the email, user-name and password fields with sign-up hints, and hides the last-name
     * field and the second password field.
     */
    protected void setViewUserCreate(){
        regEmailAdd.setVisibility(View.VISIBLE);
        regLastName.setVisibility(View.GONE);
        userNameEdit.setVisibility(View.VISIBLE);
        userNameEdit.setHint("Select UserName");
        passwordEdit.setVisibility(View.VISIBLE);
        passwordEdit.setHint("Select Password");
        password2Edit.setVisibility(View.GONE);
        createBtn.setText("Create User");
    }
    /** This method sends the user name, password, email, and vehicle pk to the Tank**/
    protected String sendCreateForm(String url) {
        String result = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
            // A non-positive value is replaced by a fixed value before sending. The replacement is
            // written back to the static field, so later clicks no longer open the vehicle
            // selector.
            if (vehicle_pk <= 0) vehicle_pk = 19155 ;
            pairs.add(new BasicNameValuePair("vehicle_pk", vehicle_pk.toString()));
            pairs.add(new BasicNameValuePair("usrn", username));
            pairs.add(new BasicNameValuePair("passw", password));
            pairs.add(new BasicNameValuePair("email", email_str));
            UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(pairs);
            httpPost.setEntity(uefe);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            result = UserRegistrationActivity.convertResponseToString(httpResponse);
            Log.e("USER REG", "Response: " + result);
        } catch (IOException e) {
            if (Debug) Log.e("USER REG", "Error on User Create Form Network Call");
        }
        return result;
    }
    /**
     * Returns false for null; otherwise the whole sequence must match the platform's email
     * pattern, since matches() allows no partial match.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * Whitespace is trimmed first, so input made only of spaces counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only RESULT_OK is handled, and only with a log of the current static vehicle_pk. The
        // returned Intent is never read.
        switch(resultCode){
            case(Activity.RESULT_OK):
                Log.e("USER REG","This is the onActivity Result result: "+vehicle_pk.toString());
        }
    }

    private void setAppMetrics() {
        //get locale, if US Imperial, if else metric
        if(getApplicationContext().getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("US")){
            mAppConfig.setIsMetric(false);
        } else{
            mAppConfig.setIsMetric(true);
            mAppConfig.setFuelPrice(mAppConfig.defaultLiterPrice);
        }
    }

}
