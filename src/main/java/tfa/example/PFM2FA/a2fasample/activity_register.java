/*
 * Registration screen that sends a username, an encrypted password and a register key to a login
 * web service. If a register key is already stored, onCreate skips the form and forwards to
 * MainActivity. Otherwise the sign-in click disables the inputs and starts registerTask on a new
 * thread. That thread posts the login, then posts the Firebase push token, saves the returned
 * settings in the "loginDetails" preferences and opens MainActivity. Any failure goes through
 * showMsg, which shows a toast on the UI thread and re-enables the form.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sunnic.e2ee.client.SncE2EEClient;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.InsertUpdatePushNotificationResult;
import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.e2ee;
import tfa.example.PFM2FA.a2fasample.classes.e2eeFunction;
import tfa.example.PFM2FA.a2fasample.classes.login;
import tfa.example.PFM2FA.a2fasample.classes.sharedPreferences;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_register extends AppCompatActivity {

    /**
     * editUsername and editPassword are assigned only in the sign-in click handler, yet
     * registerTask and showMsg read them, so those paths work only after a click; editRegKey is
     * also found in onCreate for the editor listener.
     */
    EditText editUsername;
    EditText editPassword;
    EditText editRegKey;

    /**
     * Application context, set before anything else in onCreate; the layout listener and the
     * worker thread use it for resources, the window service and preferences.
     */
    Context contx;

    private final String res = "Result";
    /**
     * Same view as the sign-in button; the register key editor action calls performClick on it.
     */
    ActionProcessButton btnLoginClick;

    /**
     * Built once in onCreate with slide animations and the primary toolbar colour, and reused by
     * every openPolicy call.
     */
    CustomTabsIntent customTabsIntent;
    CustomTabsIntent.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        builder = new CustomTabsIntent.Builder();
        builder.setExitAnimations(this, R.anim.right_to_left_end,
                R.anim.left_to_right_end);
        builder.setStartAnimations(this, R.anim.left_to_right_start,
                R.anim.right_to_left_start);
        builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
        customTabsIntent = builder.build();


        ImageView title = (ImageView) findViewById(R.id.iv_reg_phillipnova);

        // ADJUST_RESIZE makes activity_sub shrink when the keyboard opens, which is the height
        // difference the layout listener below measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View activityRootView = findViewById(R.id.activity_sub);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {


                        // Only the natural portrait rotation is handled; in any other rotation the
                        // logo margin is left as it was.
                        Display display = ((WindowManager) contx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int screenOrientation = display.getRotation();


                        if (screenOrientation == Surface.ROTATION_0) {
                            // Height the root view has beyond activity_sub; for example a 2000 px
                            // root over a 1200 px subview gives 800, above the 550 px that 200 dp
                            // makes at density 2.75.
                            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                            int oldTopMargin = params.topMargin;

                            // move the logo up while the keyboard is shown
                            float density = contx.getResources().getDisplayMetrics().density;
                            if (heightDiff > dpToPx(contx, 200)) { // if more than 200 dp, it's probably a keyboard...
                                // At density 2.75 this is 13.75, which the int cast truncates to
                                // 13 px.
                                params.topMargin = (int) (5 * density);
                            }
                            else {
                                // At density 2.75 this gives 385 px, the margin used while no
                                // keyboard is open.
                                params.topMargin = (int) (140 * density);
                            }

                            // Setting the params requests another layout, so they are set only
                            // when the margin changed, or each layout would start the next.
                            if (params.topMargin != oldTopMargin) {
                                title.setLayoutParams(params);
                            }
                        }
                    }


                });


        // editRegKey must be found before setupEditTextRegisterKeyEvent, which attaches its
        // listener to this field.
        editRegKey = (EditText)findViewById(R.id.editText_registerKey);
        btnLoginClick = (ActionProcessButton) findViewById(R.id.btnSignIn);

        setupEditTextRegisterKeyEvent();

        // if a register key is already stored, skip registration and go to the main screen
        SharedPreferences loginDetails = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        String entryKey = loginDetails.getString("entryKey", null);
        String registerKey = loginDetails.getString("registerKey", null);

        // No stored key means the user must register, so only then is the click listener attached.
        if (registerKey == null) {
            btnWcfButtonListener();
        }
        else {
            ImageView bgFade = (ImageView) findViewById(R.id.fadeBackground);
            ProgressBar pbProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            pbProgressBar.setVisibility(View.VISIBLE);
            // Blocks touches on the window while MainActivity starts; finish() then removes this
            // screen so Back does not return to it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Intent myIntent = new Intent(activity_register.this, MainActivity.class);
            startActivity(myIntent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Tells Android's backup service that app data changed so it schedules a backup of this
     * package.
     */
    public void requestBackup() {
        BackupManager bm = new BackupManager(this);
        bm.dataChanged();
    }

    private void btnWcfButtonListener() {


        Button btnSignIn = (Button) findViewById(R.id.btnSignIn);

        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                // The fields are looked up again on each click, which is what makes them non-null
                // for registerTask.
                editUsername = (EditText) findViewById(R.id.editText_username);
                editPassword = (EditText) findViewById(R.id.editText_password);
                editRegKey = (EditText) findViewById(R.id.editText_registerKey);

                String tmpUsername = editUsername.getText().toString();
                String tmpPassword = editPassword.getText().toString();
                String tmpRegKey = editRegKey.getText().toString();


                // check if user has input username and password
                if (tmpUsername.trim().length() > 0 && tmpPassword.trim().length() > 0) {

                    // Same button as the outer btnSignIn, cast to ActionProcessButton to get the
                    // progress and colour methods.
                    final ActionProcessButton btnSignIn = (ActionProcessButton) findViewById(R.id.btnSignIn);
                    btnSignIn.setEnabled(false);

                    // The inputs stay disabled while the worker thread reads them; showMsg turns
                    // them back on.
                    editUsername.setEnabled(false);
                    editPassword.setEnabled(false);
                    editRegKey.setEnabled(false);

                    btnSignIn.setLoadingText("Loading");
                    btnSignIn.setTextColor(Color.argb(85,85,75,75));
                    btnSignIn.setMode(ActionProcessButton.Mode.ENDLESS);
                    btnSignIn.setColorScheme(Color.rgb(00, 00, 120),
                            Color.rgb(75, 85, 230),
                            Color.rgb(00, 00, 120),
                            Color.rgb(100, 150, 220)
                    );
                    // In ENDLESS mode a progress of 1 shows the running animation; showMsg resets
                    // it to 0.
                    btnSignIn.setProgress(1);

                    // Set so the worker's loop runs at least once, since a previous run leaves it
                    // false.
                    cont =true;
                    // A new thread on each accepted click keeps the network calls off the UI
                    // thread.
                    new Thread(registerTask).start();

                }else{
                    // Only username and password gate the request; an empty register key is
                    // flagged only in this branch, so it is still sent when the other two are
                    // filled.
                    if (tmpUsername.trim().length() < 1)    {
                        editUsername.setError("Please insert username");
                    }
                    if (tmpPassword.trim().length() < 1)    {
                        editPassword.setError("Please insert password");
                    }

                    if (tmpRegKey.trim().length() < 1)  {




                        Drawable errorIcon = getResources().getDrawable(R.drawable.scan);
                        // The icon passed to setError needs bounds set before it can be drawn,
                        // here its intrinsic size.
                        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());


                        editRegKey.setError("Please insert register key", errorIcon);
                    }
                }
            }

        });
    }

    /**
     * Loop flag of registerTask: the click handler and done() set it true, and the task clears it
     * after its five-second sleep.
     */
    Boolean cont = true;

    private Runnable registerTask = new Runnable() {


        public void run() {

            // The body normally runs once per start, because cont is cleared after the sleep at
            // the end of each pass.
            while (cont == true) {


                try {

                    String path = getString(R.string.wcf_url) +  getString(R.string.wcf_Login);

                    // The username is trimmed but the password is encrypted exactly as typed,
                    // spaces included.
                    String tmpUsername = editUsername.getText().toString().trim();
                    String tmpPassword = editPassword.getText().toString();
                    String tmpRegKey = editRegKey.getText().toString();

                    // The returned session carries RandomNumber for the request and encrptedPas;
                    // if encryption threw, encrptedPas keeps whatever presession left in it.
                    e2ee e2eeData = encryptPIN(tmpPassword);

                    // to check uuid exist
                    String uuidValue = sharedPreferences.getDefaults("uuid", contx);
                    // The id is replaced when missing, empty or containing "NULL"; ANDROID_ID is
                    // then read and stored under "uuid".
                    if ((uuidValue == null || (uuidValue.isEmpty() == true) ||
                            (uuidValue.contains("NULL") == true))) {


                        uuidValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        sharedPreferences.setDefaults("uuid", uuidValue, contx); // set uuid value
                    }

                    try {

                        login tmpLogin = new login();
                        JSONObject jsonObjSend = new JSONObject();
                        jsonObjSend.put("username", tmpUsername);
                        jsonObjSend.put("password", e2eeData.encrptedPas);
                        jsonObjSend.put("RegisterKey", tmpRegKey);
                        // The random number from the same session used to encrypt the password is
                        // sent alongside it.
                        jsonObjSend.put("randomKey", e2eeData.RandomNumber);

                        webServices wcf = new webServices();
                        String strValue = wcf.postRequest(path, jsonObjSend, getString(R.string.json_login_title));

                        JSONObject jsonObj = new JSONObject(strValue);

                        String strResultKey = getString(R.string.json_login_return_title);

                        // getString and getInt throw JSONException when a field is absent; the
                        // outer catch turns that into showMsg(-1).
                        JSONObject returnObj = jsonObj.getJSONObject(strResultKey);
                        login.loginResult lr = tmpLogin.new loginResult();
                        lr.AppName = returnObj.getString("AppName");
                        lr.AppID = returnObj.getString("AppID");
                        lr.Msg = returnObj.getString("Msg");
                        lr.ServiceHost = returnObj.getString("ServiceHost");
                        lr.ServiceNamePath = returnObj.getString("ServiceNamePath");
                        lr.DefaultTradingPlatform = returnObj.getString("TradingPlatformDomain");

                        lr.ResultCode = returnObj.getInt("ResultCode");
                        lr.RegisterKey = returnObj.getString("RegisterKey");

                        // A JSON null read with getString comes back as the text "null", so that
                        // text or an empty host counts as a failed login.
                        if (!(lr.ServiceHost.equals("null"))
                        && lr.ServiceHost != null
                        && !(lr.ServiceHost.isEmpty())) {

                            // register as usual
                            jsonObjSend = new JSONObject();

                            jsonObjSend.put("username", tmpUsername);
                            // The key saved and sent here is the one returned by the server, not
                            // the one typed in.
                            jsonObjSend.put("RegisterKey", lr.RegisterKey);
                            jsonObjSend.put("PushToken", FirebaseInstanceId.getInstance().getToken());
                            jsonObjSend.put("DeviceOS", "ANDROID");

                            strResultKey = getString(R.string.json_insUpdPushN_update_title);
                            strValue = wcf.postRequest(getString(R.string.wcf_url) + getString(R.string.wcf_insUpdPushN),
                                                        jsonObjSend, strResultKey);

                            jsonObj = new JSONObject(strValue);

                            InsertUpdatePushNotificationResult insertUpdatePushNotificationResultObj = new InsertUpdatePushNotificationResult();
                            strResultKey = getString(R.string.json_insUpdPushN_return_title);
                            // getBoolean throws if the result key is missing, which also ends in
                            // showMsg(-1) and skips saving.
                            insertUpdatePushNotificationResultObj.setResult(jsonObj.getBoolean(strResultKey));


                            // Saving registerKey here is what makes onCreate skip the form next
                            // time.
                            SharedPreferences settings = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("ServiceHost", lr.ServiceHost);
                            editor.putString("ServiceNamePath", lr.ServiceNamePath);
                            editor.putString("AppName", lr.AppName);
                            editor.putString("AppID", lr.AppID);
                            editor.putString("registerKey", lr.RegisterKey);
                            editor.putString("TradingPlatformDomain", lr.DefaultTradingPlatform);
                            editor.putString("username", tmpUsername);
                            editor.putString("FirebaseToken", FirebaseInstanceId.getInstance().getToken());
                            editor.putBoolean("FirstTimeLogin", true);
                            editor.putBoolean(getString(R.string.LocalAuthenticationEnable), false);
                            editor.putInt(getString(R.string.TradingViewTimeout), 21600);

                            // apply() commits to memory at once and writes to disk later, so
                            // MainActivity already sees these values.
                            editor.apply();


                            Intent intent = new Intent(activity_register.this, MainActivity.class);
                            // CLEAR_TASK removes this activity from the task so Back from
                            // MainActivity does not return to the form.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                        else {
                            // Shows the server's ResultCode; only some codes get a specific
                            // message in showMsg.
                            showMsg(lr.ResultCode);
                        }

                    } catch (IOException e) {

                        // A failed postRequest is logged under the "Result" tag and reported as
                        // code -1.
                        Log.i(res, "Exception : " + e.toString());



                        showMsg(-1);
                    }

                } catch (Exception e) {
                    // Any other failure, including JSON parsing, is also reported as -1.
                    e.printStackTrace();
                    showMsg(-1);
                }


                try {
                    // If the sleep is interrupted, cont is not cleared and the loop runs the whole
                    // request again.
                    Thread.sleep(5000);
                    cont = false;
                } catch (InterruptedException e) {
                }

            }
        }
    };


    /**
     * Sets cont so a registerTask loop still running keeps going until its next sleep clears the
     * flag.
     */
    public void done() {
        cont = true;
    }

    /**
     * Gets a session with PublicKey and RandomNumber from e2eeFunction, then encrypts the PIN with
     * both; exceptions are caught and the session is returned anyway.
     */
    private e2ee encryptPIN(String acctPIN){
        SncE2EEClient client = new SncE2EEClient();
        e2eeFunction cls = new e2eeFunction();
        e2ee session = cls.presession(contx);

        try{
            session.encrptedPas = client.encryptPIN1(session.PublicKey, session.RandomNumber, acctPIN);
        }catch (Exception ex){}
        return session;
    }

    public void showMsg (final int code) {
        // Called from the worker thread, so the toast and widget changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.textView);

                // Only codes -2 and 5 set a message; any other code shows the text already in the
                // toast layout.
                if (code == -2 || code ==  5 ) {
                    text.setText(getText(R.string.msg_admin_password_detected));
                }

                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                // Shown near the top with a 100 px vertical offset.
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.setView(layout);
                toast.show();

                final ActionProcessButton btnSignIn = (ActionProcessButton) findViewById(R.id.btnSignIn);

                // Puts the button back in its idle state and re-enables the inputs for another
                // attempt.
                btnSignIn.setProgress(0);
                btnSignIn.setTextColor(Color.BLACK);
                btnSignIn.setLoadingText("Login");
                btnSignIn.setEnabled(true);

                editUsername.setEnabled(true);
                editPassword.setEnabled(true);
                editRegKey.setEnabled(true);

            }
        });
    }

    /**
     * Opens the policy URL in a Chrome custom tab when the Chrome package has matching activities,
     * or else through a plain ACTION_VIEW intent.
     */
    public void openPolicy(View view){


        Intent chromeIntent = new Intent();
        chromeIntent.setPackage("com.android.chrome");

        List<ResolveInfo> matches = getPackageManager()
                .queryIntentActivities(chromeIntent, -1);

        if (matches.size() > 0)
        {
            customTabsIntent.launchUrl(this, Uri.parse(this.getResources().getString(R.string.policy_url)));
        }
        else
        {
            Uri webpage = Uri.parse(this.getResources().getString(R.string.policy_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }


    }

    /**
     * Converts dp to pixels with the display density; for example 200 dp at density 2.0 is 400 px.
     */
    private float dpToPx(Context c, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }


    private void setupEditTextRegisterKeyEvent() {

        editRegKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {


            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this is (Enter key event) or the Done action; Done
                // alone triggers it even when event is null.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide virtual keyboard
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Submits through the sign-in button's listener, which exists only when no
                    // register key was stored.
                    btnLoginClick.performClick();
                }
                // Returning false lets the default editor action handling continue.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tells MyApplication that an activity resumed; onPause makes the matching paused call.
        MyApplication.activityResumed();
    }


    @Override
    protected void onPause() {
        super.onPause();

        MyApplication.activityPaused();
    }
}
