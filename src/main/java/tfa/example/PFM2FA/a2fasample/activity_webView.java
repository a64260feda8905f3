/*
 * Gates a trading web page behind a login. On create, the "loginDetails" shared preferences decide
 * between a password dialog and device authentication (a biometric prompt or the lock-screen
 * credential screen). A correct password or a passed device check leads to a background token
 * fetch. The first successful fetch builds the WebView, loads the index page and, once it finishes
 * loading, calls the page's LoginPost script with the stored username and token; later fetches
 * only reload the page. The fields firstLoad, count, loadDatetime and encryptedToken carry state
 * between the lifecycle callbacks, the dialogs and the two AsyncTask subclasses, whose network
 * calls run off the main thread.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sunnic.e2ee.client.SncE2EEClient;

import java.util.Date;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.e2ee;
import tfa.example.PFM2FA.a2fasample.classes.e2eeFunction;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

/**
 * Every path out of a failed or cancelled login ends in MainActivity, and this activity is
 * finished.
 */
public class activity_webView extends AppCompatActivity {
    /**
     * Application context taken in onCreate; it is used for preferences, resources and toasts,
     * including from the background token and password calls.
     */
    Context contx;
    /**
     * Matched in onActivityResult to recognise the result of the device-credential screen.
     */
    private static final int LOCK_REQUEST_CODE = 221;
    private static final int SECURITY_SETTING_REQUEST_CODE = 233;
    /**
     * Replaced by getCancellationSignal each time a biometric prompt is shown.
     */
    private android.os.CancellationSignal cancellationSignal;
    WebView myWebView ;

    /**
     * Written by getWebViewLoginToken only when the service returns Code 0; prepareWebView copies
     * the current value into the script it injects.
     */
    private String encryptedToken = "";
    private boolean firstTimeLogin = true;
    private boolean localAuthenticationEnable = true;
    /**
     * True until the first successful token fetch has built the WebView; after that a successful
     * fetch only reloads the page.
     */
    private boolean firstLoad = true;
    /**
     * Time of the last pause or resume; onResume measures the idle time from it.
     */
    private Date loadDatetime = new Date();
    /**
     * Set to 1 when onResume starts device authentication and reset to 0 by the next successful
     * token fetch; while it is non-zero, onResume starts no new login.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        contx=getApplicationContext();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Reset here so that the first successful token fetch in this instance builds the WebView
        // instead of reloading it.
        firstLoad = true;
        count = 0;

        myWebView  = (WebView) findViewById(R.id.webview);

        SharedPreferences sharedPrefs=getSharedPreferences("loginDetails", Context.MODE_PRIVATE);


        // A missing FirstTimeLogin key counts as a first login, and a missing
        // LocalAuthenticationEnable key counts as disabled.
        firstTimeLogin = sharedPrefs.getBoolean(getString(R.string.FirstTimeLogin),true);
        localAuthenticationEnable = sharedPrefs.getBoolean(getString(R.string.LocalAuthenticationEnable),false);

        // A first login always uses the password; later logins use device authentication only when
        // it was enabled, e.g. first=false and enabled=true gives authenticateApp, first=false and
        // enabled=false gives the password dialog.
        if(firstTimeLogin)
            promptPasswordDialog();
        else
        {
            if(localAuthenticationEnable)
                authenticateApp();
            else
                promptPasswordDialog();
        }

    }

    @Override
    protected void onResume() {
        // onResume also runs straight after onCreate, while firstLoad is still true, so that first
        // pass only reloads the WebView, which has not been given a URL yet.
        super.onResume();

        SharedPreferences sharedPrefs=getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        // The timeout is in seconds; 21600 seconds is 6 hours.
        int tradingViewTimout = sharedPrefs.getInt(getString(R.string.TradingViewTimeout), 21600);   // default 6hrs
        // Idle time since the last pause, e.g. 7 hours away gives 25,200,000 ms, which is 25200 s;
        // that is not below 21600, so the user must log in again.
        long diff = new Date().getTime() - loadDatetime.getTime();
        // Integer division drops the milliseconds.
        int diffSeconds = (int)(diff / 1000);

        if(firstLoad || diffSeconds < tradingViewTimout)
            myWebView.reload();
        else
        {
            if(count == 0)
            {
                // Re-read because the first-login dialog may have changed these flags since
                // onCreate.
                firstTimeLogin = sharedPrefs.getBoolean(getString(R.string.FirstTimeLogin),true);
                localAuthenticationEnable = sharedPrefs.getBoolean(getString(R.string.LocalAuthenticationEnable),false);

                if(localAuthenticationEnable)
                {
                    // Raised before prompting so that later resumes skip this branch until a token
                    // fetch resets it.
                    count++;
                    authenticateApp();
                }
                else
                    promptPasswordDialog();
            }
        }

        // Restarts the idle clock whichever branch ran.
        loadDatetime = new Date();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks when the activity left the foreground; the next onResume compares against this
        // time.
        loadDatetime = new Date();
    }

    private void authenticateApp() {
        // On Android 10 and later, setDeviceCredentialAllowed lets the prompt itself offer the
        // PIN, pattern or password, so no negative button is set; the builder does not accept both
        // together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(this)
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setDeviceCredentialAllowed(true)
                    .build();

            biometricPrompt.authenticate(getCancellationSignal(), getMainExecutor(), getAuthenticationCallback());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9 has no device-credential option in the prompt, so the negative button
            // opens the lock-screen credential screen instead.
            final BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(this)
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setNegativeButton("Use Pin", getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            keyGuardInit();

                        }
                    })
                    .build();

            biometricPrompt.authenticate(getCancellationSignal(), getMainExecutor(), getAuthenticationCallback());

        } else {
            // Below Android 9 there is no BiometricPrompt, so the credential screen is used
            // directly.
            keyGuardInit();
        }
    }

    /**
     * The callback's outcomes are success, which fetches the token, and error, which goes home or
     * to the credential screen. Help and failure only call super, so a rejected fingerprint leaves
     * the system prompt open for another try.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        // Callback for biometric authentication result
        final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {

                    // A user cancel sends the user home; every other error falls back to the device
                    // credential screen.
                    if(errorCode==BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
                    {
                        backToHomeScreen();
                    }
                    else keyGuardInit();

                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // A passed check leads straight to the token fetch, which then builds or reloads
                // the page.
                new getWebViewLoginTokenTask().execute();

                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
        return authenticationCallback;
    }

    /**
     * A new signal is made for each prompt and kept in the field; its listener only shows a toast.
     */
    private android.os.CancellationSignal getCancellationSignal() {
        // Create a cancellation signal and set its listener
        cancellationSignal = new android.os.CancellationSignal();
        cancellationSignal.setOnCancelListener(new android.os.CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                // Handle cancellation of biometric prompt
                Toast.makeText(contx,"Cancel via signal",Toast.LENGTH_SHORT).show();

            }
        });
        return cancellationSignal;
    }

    /**
     * On Lollipop and later, with a secure lock screen, this opens the confirm-credential screen
     * and the outcome arrives in onActivityResult under LOCK_REQUEST_CODE. Without a secure lock,
     * a login that is not the first falls back to the password dialog.
     */
    private void keyGuardInit() {

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // createConfirmDeviceCredentialIntent gives null when no secure lock is set, which is
            // why the intent is only started after isKeyguardSecure is checked.
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent("Unlock", "Confirm your screen lock PIN,Pattern or Password");
            if (keyguardManager.isKeyguardSecure()) {
                //prompt user to input credentials
                try {
                    // If the credential screen cannot be started, the user is sent home.
                    startActivityForResult(authIntent, LOCK_REQUEST_CODE);
                } catch (Exception e) {
                    backToHomeScreen();
                }
            } else {

                SharedPreferences sharedPrefs=getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                firstTimeLogin = sharedPrefs.getBoolean(getString(R.string.FirstTimeLogin),true);

                if(firstTimeLogin)
                {

                }
                else
                {
                    promptPasswordDialog();
                }

            }
        } else {
            // Below Lollipop there is no credential screen, so the token fetch starts directly.
            new getWebViewLoginTokenTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("RequestCode", "RequestCode_"+requestCode);

        // Only the credential screen's result is handled: RESULT_OK fetches the token; back or
        // cancel sends the user home.
        if (requestCode == LOCK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                new getWebViewLoginTokenTask().execute();
            } else {
                backToHomeScreen();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it, so the user must press Ok or Cancel.
     * Ok hands the raw text, even if empty, to the validation task, which encrypts it and calls
     * the service off the main thread.
     */
    private void promptPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Enter Nova password");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        // The password input type together with the transformation method shows dots in place of
        // the characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(input);
        builder.setCancelable(false);

        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                // Run as an AsyncTask because Android does not allow network calls on the main
                // thread.
                new validateTfaNovaLoginUserTask().execute(password);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backToHomeScreen();
            }
        });

        builder.show();

    }

    private void prepareWebView()
    {
        SharedPreferences sharedPrefs=contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        String domain = sharedPrefs.getString(getString(R.string.TradingPlatformDomain),null);
        String htmlIndex = getString(R.string.webview_index);
        String url = "https://" + (domain.contains("/mobile")?domain.replace("/mobile", "/Mobile"):domain) + "/" + htmlIndex;
        // Captured into a final local for the anonymous client, so onPageFinished always posts the
        // token held when prepareWebView ran, even after later fetches change the field.
        final String token = encryptedToken;

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be on for the LoginPost call that onPageFinished injects.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Remote debugging of the page is on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }


        myWebView.setWebViewClient(new WebViewClient() {
            // Shared between onPageFinished calls of this client, so a later page can dismiss the
            // dialog that the index page opened.
            ProgressDialog progressDialog;

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any navigation to an index.html whose URL does not contain StockChartX sends the
                // user home; returning true stops the WebView from loading it.
                if (url.contains("index.html") && !url.contains("StockChartX")) {
                    backToHomeScreen();
                    return true; // then it is not handled by default action

                }

                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(WebView.VISIBLE);

                // Runs each time the index page finishes loading, so every reload posts the login
                // again.
                if (url.contains(getString(R.string.webview_index))) {

                    // String.valueOf turns a missing username into the text "null".
                    // JSONObject.quote wraps each value in double quotes and escapes quotes and
                    // backslashes, e.g. a"b becomes "a\"b", so neither value can end the
                    // JavaScript string early.
                    String userName = String.valueOf(contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getString(getString(R.string.username), null));
                    // Arguments are passed as quoted JS string literals
                    String jsCommand = "javascript:" + "LoginPost(" + JSONObject.quote(userName) + ", " + JSONObject.quote(token) + ");";
                    // A "javascript:" URL runs the script in the page that is already loaded.
                    view.loadUrl(jsCommand);

                    // Covers the page-side login; it is dismissed after 5000 ms or earlier when
                    // another page finishes.
                    progressDialog = ProgressDialog.show(activity_webView.this, "", getString(R.string.msg_logging_in));
                    progressDialog.setCancelable(false);

                    Runnable progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    };

                    // Created on the UI thread, where onPageFinished runs, so the dismiss also
                    // runs on that thread.
                    Handler pdCanceller = new Handler();
                    pdCanceller.postDelayed(progressRunnable, 5000);
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only a timeout is handled: the page is blanked and the message dialog then leads
                // back to MainActivity. Other errors are left to the WebView.
                switch (errorCode) {
                    case ERROR_TIMEOUT:
                        view.loadUrl("about:blank");

                        promptDialogMessage("Your Internet Connection May not be active or connection timeout");

                        break;
                }
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient() {
            // Shows the page's alert() as a native dialog; returning true tells the WebView that
            // the app handles it, and result.confirm on Ok lets the script continue.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(activity_webView.this)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
});
        // Passing true also clears the disk cache, so the index page is fetched fresh.
        myWebView.clearCache(true);
        myWebView.loadUrl(url);
    }

    /**
     * Runs on the background thread. It posts {"MobileAppUser":{AppId, RegisterKey, username,
     * password, randomKey}} to the service URL joined with the endpoint name, and returns the Code
     * of the reply. Callers treat only 0 as success.
     */
    private int validateTfaNovaLoginUser(String password)
    {
        int code = -1;

        SharedPreferences sharedPrefs = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);

        String UserName = sharedPrefs.getString(getString(R.string.username),null);
        String AppId = sharedPrefs.getString(getString(R.string.AppID),null);
        String RegisterKey = sharedPrefs.getString(getString(R.string.registerKey),null);

        final String url = getString(R.string.wcf_url)
                + getString(R.string.wcf_ValidateNovaLogin);

        try {
            e2ee cryptData = encryptPIN(password);
            JSONObject userParam = new JSONObject();
            userParam.put("AppId", AppId);
            userParam.put("RegisterKey", RegisterKey);
            userParam.put("username", UserName);
            // The encrypted password is sent together with the random number from the same
            // presession.
            userParam.put("password",cryptData.encrptedPas);
            userParam.put("randomKey",cryptData.RandomNumber);

            JSONObject finalParam = new JSONObject();
            finalParam.put("MobileAppUser", userParam);

            webServices service = new webServices();
            String stringResponse = service.postRequest(url,finalParam,"");

            JSONObject jObjectResults = new JSONObject(stringResponse);

            // The reply object is keyed by the endpoint name with "Result" appended, e.g. an
            // endpoint named X answers under "XResult".
            JSONObject myResponse = jObjectResults.getJSONObject(contx.getString(R.string.wcf_ValidateNovaLogin) + "Result");

            code = myResponse.getInt("Code");
            if (code!=0) {
                myResponse = jObjectResults.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title));
                myResponse.getString("Message");
            }
        } catch (Exception e) {
            // Any failure, such as a network error, a reply that is not JSON or a missing key, is
            // reported as -1.
            code = -1;
            Log.i("tois",e.getMessage());
        }

        return code;
    }

    /**
     * Same request as the password check but without the password. A reply with Code 0 supplies
     * the token in its Message field.
     */
    private int getWebViewLoginToken()
    {
        int code = -1;

        SharedPreferences sharedPrefs = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);

        String UserName = sharedPrefs.getString(getString(R.string.username),null);
        String AppId = sharedPrefs.getString(getString(R.string.AppID),null);
        String RegisterKey = sharedPrefs.getString(getString(R.string.registerKey),null);

        final String url = getString(R.string.wcf_url)
                + getString(R.string.wcf_GetWebViewLoginToken);

        try {
            JSONObject userParam = new JSONObject();
            userParam.put("AppId", AppId);
            userParam.put("RegisterKey", RegisterKey);
            userParam.put("username", UserName);

            JSONObject finalParam = new JSONObject();
            finalParam.put("MobileAppUser", userParam);

            webServices service = new webServices();
            String stringResponse = service.postRequest(url,finalParam,"");

            JSONObject jObjectResults = new JSONObject(stringResponse);

            JSONObject myResponse = jObjectResults.getJSONObject(contx.getString(R.string.wcf_GetWebViewLoginToken) + "Result");

            code = myResponse.getInt("Code");
            if (code==0) {
                myResponse = jObjectResults.getJSONObject(contx.getString(R.string.wcf_GetWebViewLoginToken) + "Result");
                // The token is stored only on success, so a failed fetch keeps whatever token was
                // held before.
                encryptedToken = myResponse.getString("Message");
            } else {
                myResponse = jObjectResults.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title));
                myResponse.getString("Message");
            }
        } catch (Exception e) {
            code = -1;
            Log.i("tois",e.getMessage());
        }

        return code;
    }

    /**
     * The presession result supplies the PublicKey and RandomNumber used to encrypt the password;
     * the encrypted text is stored back into the same object, which is returned.
     */
    private e2ee encryptPIN(String password)
    {
        SncE2EEClient e2eeClient = new SncE2EEClient();
        e2eeFunction e2eefunction = new e2eeFunction();

        e2ee cryptData = e2eefunction.presession(contx);

        try {
            cryptData.encrptedPas =  e2eeClient.encryptPIN1(cryptData.PublicKey,cryptData.RandomNumber,password);
        } catch (Exception ex)
        {

        }

        return cryptData;
    }

    /**
     * The dialog cannot be dismissed by touching outside it, and its Ok button always returns to
     * MainActivity and finishes this activity.
     */
    private void promptDialogMessage(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity_webView.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).create().show();
    }

    private void backToHomeScreen()
    {
        // The WebView cannot be used after destroy(), so this activity is finished as well; coming
        // back starts a new login.
        myWebView.destroy();

        // Finishing after the start takes this activity off the back stack, so back from
        // MainActivity does not return to it.
        Intent homeIntent = new Intent(this, MainActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Calls the base class directly, skipping this class's onBackPressed override, so the leave
     * dialog is not shown again.
     */
    private void goBack()
    {
        super.onBackPressed();
    }

    /**
     * onPreExecute shows a blocking progress dialog on the main thread, doInBackground fetches the
     * token, and onPostExecute acts on the code back on the main thread.
     */
    private class getWebViewLoginTokenTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        AlertDialog.Builder alert;

        int code = -1;

        @Override
        protected void onPreExecute() {

            // Show the progress dialog
            progressDialog = ProgressDialog.show(activity_webView.this, "", getString(R.string.msg_validating_user));
            progressDialog.setCancelable(false);
            alert = new AlertDialog.Builder(activity_webView.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            code = getWebViewLoginToken();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismiss the progress dialog
            progressDialog.dismiss();

            if(code==0) // success
            {
                // The first success builds the WebView; later ones reload it and clear count, so
                // onResume may prompt again.
                if(firstLoad)
                {
                    firstLoad = false;
                    prepareWebView();
                }
                else
                {
                    count=0;
                    myWebView.reload();
                }
            }
            else {
                // A failed fetch ends at MainActivity through the message dialog.
                promptDialogMessage("Invalid User");
            }
        }
    }

    /**
     * Checks the password typed in promptPasswordDialog, then either asks about device
     * authentication or goes on to the token fetch.
     */
    private class validateTfaNovaLoginUserTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        AlertDialog.Builder alert;

        int code = -1;

        @Override
        protected void onPreExecute() {
            // Show the progress dialog
            progressDialog = ProgressDialog.show(activity_webView.this, "", getString(R.string.msg_validating_user));
            progressDialog.setCancelable(false);
            alert = new AlertDialog.Builder(activity_webView.this);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Exactly one parameter is expected: the password text.
            String param = params[0];
            code = validateTfaNovaLoginUser(param);

           return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            progressDialog.dismiss();

            if(code==0) // success
            {
                // After a first successful login the user chooses whether later logins use device
                // authentication.
                if(firstTimeLogin)
                {

                    alert.setTitle("Do you wish to enable Device Authentication? (Biometric or PIN)");
                    // One of the two buttons must be chosen, as only they go on to the token fetch.
                    alert.setCancelable(false);

                    // Yes stores the choice, clears the first-login flag and runs device
                    // authentication, whose success fetches the token.
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            SharedPreferences sharedPrefs=getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor=sharedPrefs.edit();

                            prefsEditor.putBoolean(getString(R.string.LocalAuthenticationEnable), true);
                            prefsEditor.putBoolean(getString(R.string.FirstTimeLogin), false);
                            prefsEditor.apply();

                            authenticateApp();
                        }
                    });

                    // No stores device authentication as disabled and fetches the token directly.
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            SharedPreferences sharedPrefs=getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor=sharedPrefs.edit();

                            prefsEditor.putBoolean(getString(R.string.LocalAuthenticationEnable), false);
                            prefsEditor.apply();
                            new getWebViewLoginTokenTask().execute();
                        }
                    });

                    // show() returns at once, so the write below runs before either button is
                    // pressed; the question is not asked again even if the app closes before the
                    // user answers.
                    alert.show();

                    SharedPreferences sharedPrefs=getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor=sharedPrefs.edit();

                    prefsEditor.putBoolean(getString(R.string.FirstTimeLogin), false);
                    prefsEditor.apply();
                }
                else
                {
                    new getWebViewLoginTokenTask().execute();
                }

            }
            else {
                // A wrong password ends at MainActivity, where the user starts the login again.
                promptDialogMessage("Invalid Password");
            }

        }
    }

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // Rebuilds the index URL exactly as prepareWebView does, so it can be matched against the
        // history.
        SharedPreferences sharedPrefs=contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        String domain = sharedPrefs.getString(getString(R.string.TradingPlatformDomain),null);
        String htmlIndex = getString(R.string.webview_index);
        final String newDomain = (domain.contains("/mobile")?domain.replace("/mobile", "/Mobile"):domain);
        final String url = "https://" + newDomain + "/" + htmlIndex;

        // Takes a snapshot of the WebView history so the entry before the current one can be
        // inspected.
        WebBackForwardList myWebBackForwardList = myWebView.copyBackForwardList();
        int index = myWebBackForwardList.getCurrentIndex();

        if(myWebView.canGoBack())
        {
            if(index > 0)
            {
                String backURL = myWebBackForwardList.getItemAtIndex(index-1).getUrl();
                // If the previous entry is empty or is the index page, going back would return to
                // the login page, so the user is asked whether to leave instead, e.g. history
                // [index, chart] on chart shows the dialog.
                if(backURL.equals("") || backURL.equals(url))
                {
                    AlertDialog.Builder alertDialogBuilder;

                    alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Do you want to leave Nova Trading Platform?");
                    alertDialogBuilder.setCancelable(false);

                    alertDialogBuilder
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    // Yes leaves through the default back behaviour; No only
                                    // closes the dialog.
                                    goBack();
                                }
                            })
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertD = alertDialogBuilder.create();
                    alertD.show();
                }
                else
                {
                    // Any other previous page is reached with normal WebView history navigation.
                    myWebView.goBack();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }
}
