/*
 * Puts the client portal's WebView behind a login: a password dialog whose value is encrypted and
 * checked by a web service, or device authentication (biometric prompt or screen-lock
 * confirmation). After either passes, a background task asks the web service for a login token,
 * keeps it in encryptedToken, and then loads the portal page. When a portal login page finishes
 * loading, the stored username and that token are passed to the page's LoginPost function. The
 * "loginDetails" preferences hold the first-login and device-authentication flags that choose the
 * path on create and on resume, while loadDatetime, firstLoad and count decide whether a resume
 * just reloads or asks again.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sunnic.e2ee.client.SncE2EEClient;

import java.util.Date;

import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.e2ee;
import tfa.example.PFM2FA.a2fasample.classes.e2eeFunction;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_webView_cp extends AppCompatActivity {

    /**
     * Application context, used for preferences and toasts, including from the background tasks
     * and WebView callbacks.
     */
    Context contx;

    /**
     * Matched in onActivityResult to recognise the screen-lock confirmation started by
     * keyGuardInit.
     */
    private static final int LOCK_REQUEST_CODE = 221;
    private static final int SECURITY_SETTING_REQUEST_CODE = 233;
    private CancellationSignal cancellationSignal;
    /**
     * Filled by getWebViewLoginToken only when the service returns code 0, and read by
     * onPageFinished; it stays empty until a token fetch succeeds.
     */
    private String encryptedToken="";

    private boolean firstTimeLogin=true;
    private boolean localAuthenticationEnable=true;
    /**
     * Stays true until the first successful token fetch, which calls prepareWebView once and
     * clears it; later successful fetches only reload.
     */
    private boolean firstLoad=true;
    /**
     * Set on every pause and resume, so onResume measures roughly how long the activity was in the
     * background.
     */
    private Date loadDatetime= new Date();
    /**
     * Set to 1 when onResume starts a device-authentication prompt and reset to 0 after a later
     * successful token fetch; while it is 1, an expired resume starts no further prompt.
     */
    private int count=0;

    WebView myWebView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx=getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        myWebView =  findViewById(R.id.webview);
        firstLoad=true;
        count=0;

        SharedPreferences sp = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        // Defaults to true, so with no stored value the password path is taken.
        firstTimeLogin=sp.getBoolean(getString(R.string.FirstTimeLogin), true);

        localAuthenticationEnable=sp.getBoolean(getString(R.string.LocalAuthenticationEnable),false);

        // The password dialog runs unless the user has already logged in once and chose device
        // authentication.
        if (firstTimeLogin)
            promptPasswordDialog();

        else if  (localAuthenticationEnable )
        {
            authenticateApp();
        }

        else promptPasswordDialog();
    }
    @Override
    protected void onResume(){
        super.onResume();

        SharedPreferences sp = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        // Timeout in seconds; the default 21600 is six hours.
        int timeOut= sp.getInt(getString(R.string.TradingViewTimeout),21600);

        // Example: paused at 10:00:00 and resumed at 10:05:00 gives 300 seconds, below the default
        // 21600, so the page is only reloaded.
        int seconds=(int)((new Date().getTime()-loadDatetime.getTime())/1000);

        // While firstLoad is still true no portal page has been loaded, so the reload is all that
        // happens and the login flow started in onCreate carries on.
        if (firstLoad || seconds < timeOut) {
            myWebView.reload();
        } else if (count==0) {
            // The flags are read again because the first-login dialog may have changed them since
            // onCreate.
            firstTimeLogin = sp.getBoolean(getString(R.string.FirstTimeLogin), true);
            localAuthenticationEnable = sp.getBoolean(getString(R.string.LocalAuthenticationEnable), false);

            if (localAuthenticationEnable){
                count++;
                authenticateApp();
            }
            else promptPasswordDialog();
        }
        // Restarts the measurement so the next check counts from this resume.
        loadDatetime=new Date();
    }
    @Override
    protected void onPause(){
        super.onPause();
        loadDatetime=new Date();
    }

    /**
     * On Q and above the prompt allows device credentials, so the system offers PIN, pattern or
     * password inside it; on P it is biometric only and "Use Pin" leads to keyGuardInit; below P
     * the screen-lock confirmation is used directly. Every success path ends in
     * getWebViewLoginTokenTask.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void authenticateApp() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricPrompt biometricPrompt=new BiometricPrompt.Builder(this)
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setDeviceCredentialAllowed(true)
                    .build();
            biometricPrompt.authenticate(getCancellationSignal(), getMainExecutor(), getAuthenticationCallback());


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BiometricPrompt biometricPrompt=new BiometricPrompt.Builder(this)
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setNegativeButton("Use Pin", getMainExecutor(), getCancelButtonListener())
                    .build();
            biometricPrompt.authenticate(getCancellationSignal(), getMainExecutor(), getAuthenticationCallback());
        } else {

            keyGuardInit();
        }
    }

    /**
     * User cancel goes back to MainActivity; any other error, for example lockout or no enrolled
     * biometrics, falls back to the screen-lock confirmation. A failed match only defers to the
     * base class, so the prompt stays open for another try.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback()
    {
        return new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if(errorCode==  BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
                {
                    backToHomeScreen();
                } else{
                    keyGuardInit();
                }
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                // The callback runs on the main executor, so the AsyncTask is started from the
                // main thread as it requires.
                new getWebViewLoginTokenTask().execute();
                super.onAuthenticationSucceeded(result);
            }

        };

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private DialogInterface.OnClickListener getCancelButtonListener()
    {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                keyGuardInit();
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private CancellationSignal getCancellationSignal()
    {
        // A new signal is made for every prompt and replaces the field; its cancel listener only
        // shows a toast.
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(
                new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        Toast.makeText(contx,"Cancel via signal", Toast.LENGTH_SHORT).show();
                    }
                });
        return  cancellationSignal;
    }

    /**
     * With a secure screen lock, the confirm-credential screen is started for a result, and a
     * failure to start it leads back to MainActivity. Without a secure lock the password dialog
     * opens only when the first-login flag is already false; while it is still true nothing is
     * shown here. Below Lollipop the token fetch starts with no confirmation.
     */
    private void keyGuardInit()
    {
        KeyguardManager km= (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        Intent i;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i = km.createConfirmDeviceCredentialIntent("Unlock", "Confirm your screen lock PIN,Pattern or Password");
            if (km.isKeyguardSecure()) {
                try {
                    startActivityForResult(i, LOCK_REQUEST_CODE);
                }catch (Exception e){ backToHomeScreen(); }
            } else {
                SharedPreferences loginDetails = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                firstTimeLogin = loginDetails.getBoolean(getString(R.string.FirstTimeLogin), true);

                if (!firstTimeLogin)

                    promptPasswordDialog();

            }
        }
        else {
            new getWebViewLoginTokenTask().execute();
        }
    }
    /**
     * Only the screen-lock request is handled: RESULT_OK starts the token fetch, and any other
     * result, including the user backing out, returns to MainActivity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("RequestCode", "RequestCode_" + requestCode);

        if (requestCode == LOCK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                new getWebViewLoginTokenTask().execute();
            } else {
                backToHomeScreen();
            }
        }

    }

    /**
     * Shows a non-cancelable progress dialog, fetches the login token off the main thread, then
     * prepares or reloads the WebView on code 0, or shows an error dialog that leads to
     * MainActivity.
     */
    private class getWebViewLoginTokenTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        int code=-1;
        AlertDialog.Builder alert;

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(activity_webView_cp.this, "", getString(R.string.msg_validating_user));
            progressDialog.setCancelable(false);


            alert = new AlertDialog.Builder(activity_webView_cp.this);
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Network work runs here on the background thread; getWebViewLoginToken returns -1 on
            // any exception.
            code=getWebViewLoginToken();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            if(code==0) {

                // The first success loads the portal page; later successes, reached after a
                // timeout on resume, reload it and let onResume prompt again next time.
                if (firstLoad){
                    firstLoad=false;
                    prepareWebView();
                }
                else {
                    myWebView.reload();
                    count=0;
                }
            }
            else promptDialogMessage("Invalid User");
        }
    }

    /**
     * Validates the typed password, passed as the first execute argument, and then either asks
     * first-time users about device authentication or goes straight to the token fetch.
     */
    private class validateTfaNovaLoginUserTask extends AsyncTask<String, Void, Void>
    {
        ProgressDialog progressDialog;
        int code=-1;
        AlertDialog.Builder alert;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_webView_cp.this, "", getString(R.string.msg_validating_user));
            progressDialog.setCancelable(false);
            alert = new AlertDialog.Builder(activity_webView_cp.this);
        }

        @Override
        protected Void doInBackground(String... strings) {
            String pinPass= strings[0];
            code=validateTfaNovaLoginUser(pinPass);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            if(code==0){


                // Only on first login is the user asked whether to use device authentication from
                // now on.
                if (firstTimeLogin)
                {
                    alert.setTitle("Do you wish to enable Device Authentication? (Biometric or PIN)");
                    // One of the two buttons must be chosen, as only they go on to the token fetch.
                    alert.setCancelable(false);
                    // Yes stores device authentication as on and clears the first-login flag, then
                    // the token fetch waits for that authentication to succeed.
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.P)
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SharedPreferences.Editor loginDetails = getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit();
                            loginDetails.putBoolean(getString(R.string.LocalAuthenticationEnable),true);
                            loginDetails.putBoolean(getString(R.string.FirstTimeLogin),false);
                            loginDetails.apply();

                            authenticateApp();
                        }
                    });
                    // No stores device authentication as off and fetches the token at once; later
                    // launches then use the password dialog.
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SharedPreferences.Editor loginDetails = getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit();
                            loginDetails.putBoolean(getString(R.string.LocalAuthenticationEnable),false);
                            loginDetails.apply();

                            new getWebViewLoginTokenTask().execute();
                        }
                    });
                    alert.show();

                    // show() does not wait for a button, so this clears the first-login flag as
                    // soon as the dialog appears, whichever answer is chosen.
                    SharedPreferences.Editor loginDetails = getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit();
                    loginDetails.putBoolean(getString(R.string.FirstTimeLogin),false);
                    loginDetails.apply();

                }
                else new getWebViewLoginTokenTask().execute();
            }
            else promptDialogMessage("Invalid Password");
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it or by back: Ok sends the text, even an
     * empty one, to validation, and Cancel returns to MainActivity.
     */
    private void promptPasswordDialog()
    {

        AlertDialog.Builder alert= new AlertDialog.Builder(this);
        alert.setTitle("Please Enter Nova password");
        final EditText input = new EditText(this);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        // The password variation and the transformation method together keep typed characters
        // masked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        alert.setView(input);

        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pinPass = input.getText().toString();
                new validateTfaNovaLoginUserTask().execute(pinPass);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                backToHomeScreen();
            }
        });

        alert.show();
    }

    /**
     * Configures the WebView and loads the portal index page, hidden until it finishes loading;
     * the progress dialog kept in the field is dismissed by onPageFinished.
     */
    private void prepareWebView()
    {
        final SharedPreferences sp = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        progressDialog = ProgressDialog.show(this, "",  getString(R.string.msg_please_wait));

        String Page = getString(R.string.clientPortal_url) + '/'+ getString(R.string.clientPortal_webviewIndex);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            android.webkit.WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // This is the inner WebViewClient class below, whose name shadows the framework class in
        // this file.
        myWebView.setWebViewClient(new WebViewClient());

        //Enable HW Acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Page alert() calls become native dialogs; returning true tells the WebView the app
        // handles the alert, and result.confirm() releases the page script only when OK is
        // pressed.
        myWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {

                new AlertDialog.Builder(activity_webView_cp.this)
                        .setTitle(null)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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

        // Passing true also clears cached files on disk, so the page is fetched fresh.
        myWebView.clearCache(true);
        myWebView.setVisibility(View.GONE);

        myWebView.loadUrl(Page);

    }

    /**
     * Sends the portal base URL back to MainActivity, reveals the page once loaded, hands the
     * login token to the portal's login page, and reports connection timeouts.
     */
    private class WebViewClient extends android.webkit.WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The match is exact string equality, so the base URL with a trailing slash or any
            // path is not caught here.
            if (url.equals(getString(R.string.clientPortal_url))) {
                backToHomeScreen();
                return true;
            }

            view.loadUrl(url);
            return false;
        }

        /**
         * Every finished page makes the WebView visible and dismisses the progress dialog; only a
         * portal login page also gets the LoginPost call.
         */
        public void onPageFinished(final WebView view, String url) {

            String TokenString= encryptedToken;

            view.setVisibility(View.VISIBLE);


            // Besides the URL containing "login", its scheme, host and port must match the portal,
            // so the token is only injected into portal pages.
            if(url.contains("login") && isClientPortalUrl(url)) {

                SharedPreferences sp = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

                // A missing username is null here, and String.valueOf turns it into the text
                // "null" before quoting.
                String userID = sp.getString(getString(R.string.username), null);
                progressDialog.dismiss();
                // values are passed as escaped JS string literals
                view.loadUrl("javascript:LoginPost(" + JSONObject.quote(String.valueOf(userID)) + ", " + JSONObject.quote(String.valueOf(TokenString)) + ");");

                Runnable run=new Runnable() {
                    @Override
                    public void run() {
                    }
                };

                Handler delay=new Handler();
                delay.postDelayed(run,5000);
            }
            else progressDialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // Loading about:blank replaces the WebView's built-in error page before the message is
            // shown.
            if(errorCode == ERROR_TIMEOUT) {
                // Only timeouts are handled; other load errors keep the WebView's default
                // handling.
                view.loadUrl("about:blank");
                promptDialogMessage("Your Internet Connection May not be active or connection timeout");
            }
        }
    }

    /**
     * Scheme and host are compared ignoring case, and ports must be equal; Uri.getPort() gives -1
     * when no port is written, so a URL with an explicit default port does not match one that
     * omits it.
     */
    private boolean isClientPortalUrl(String url) {
        Uri portal = Uri.parse(getString(R.string.clientPortal_url));
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        return scheme != null && host != null
                && scheme.equalsIgnoreCase(portal.getScheme())
                && host.equalsIgnoreCase(portal.getHost())
                && target.getPort() == portal.getPort();
    }

    /**
     * Posts the stored app id, register key and username as "MobileAppUser" and reads Code from
     * the "<method>Result" object; code 0 stores its Message as the token. Runs on the background
     * thread, and any network, parse or missing-key exception yields -1.
     */
    private int getWebViewLoginToken(){
        SharedPreferences sp = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);

        String acctID= sp.getString(getString(R.string.username), null);
        String AppID= sp.getString(getString(R.string.AppID), null);
        String RegisterKey= sp.getString(getString(R.string.registerKey), null);
        String postURL = "";
        int code=-1;
        webServices ws = new webServices();

        // The method name from resources forms the end of the URL and also the prefix of the
        // result key read below.
        postURL= getString(R.string.wcf_url) + getString(R.string.wcf_GetWebViewLoginToken);

        try{
            JSONObject mobileAppUser = new JSONObject();
            mobileAppUser.put("AppId", AppID);
            mobileAppUser.put("RegisterKey", RegisterKey);
            mobileAppUser.put("username", acctID);

            JSONObject params = new JSONObject();
            params.put("MobileAppUser", mobileAppUser);

            String WS_Result= ws.postRequest(postURL, params, "");
            JSONObject mainJsonResult = new JSONObject(WS_Result);

            // With a method name M, the reply must hold an object "MResult" with an integer Code.
            code = mainJsonResult.getJSONObject(contx.getString(R.string.wcf_GetWebViewLoginToken)+"Result").getInt("Code");

            if(code==0) {
                encryptedToken = mainJsonResult.getJSONObject(contx.getString(R.string.wcf_GetWebViewLoginToken) + "Result").getString("Message");
            }
            else
            {
                    mainJsonResult.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title)).getString("Message");
            }
        }
        catch (Exception e){ code=-1;Log.i("tois", e.getMessage()); }


        return code;
    }
    /**
     * Same request shape as getWebViewLoginToken plus the encrypted password and the random value
     * paired with it; returns the service's Code, or -1 on any exception.
     */
    private int validateTfaNovaLoginUser(String userPass){
        SharedPreferences sp = contx.getSharedPreferences("loginDetails",Context.MODE_PRIVATE);

        String acctID= sp.getString(getString(R.string.username), null);
        String AppID= sp.getString(getString(R.string.AppID), null);
        String RegisterKey= sp.getString(getString(R.string.registerKey), null);
        String postURL = "";
        int code=-1;
        webServices ws = new webServices();

        postURL= getString(R.string.wcf_url) + getString(R.string.wcf_ValidateNovaLogin);



        try{
            // Encryption runs before the JSON is built, so an exception from the presession is
            // caught below and yields -1.
            e2ee encryptedPassStruc=encryptPIN(userPass);

            JSONObject mobileAppUser = new JSONObject();
            mobileAppUser.put("AppId", AppID);
            mobileAppUser.put("RegisterKey", RegisterKey);
            mobileAppUser.put("username", acctID);
            mobileAppUser.put("password", encryptedPassStruc.encrptedPas);
            // The same RandomNumber used during encryption is sent alongside the encrypted
            // password.
            mobileAppUser.put("randomKey", encryptedPassStruc.RandomNumber);

            JSONObject params = new JSONObject();
            params.put("MobileAppUser", mobileAppUser);

            String WS_Result= ws.postRequest(postURL, params, "");
            JSONObject mainJsonResult = new JSONObject(WS_Result);

            code = mainJsonResult.getJSONObject(contx.getString(R.string.wcf_ValidateNovaLogin)+"Result").getInt("Code");

            if(code!=0){
                mainJsonResult.getJSONObject(contx.getString(R.string.json_UpdatePushNotificationSettingResult_return_title)).getString("Message");
            }
        }
        catch (Exception e){ code=-1;Log.i("tois", e.getMessage()); }

        return code;
    }

    /**
     * The presession returns an e2ee holding PublicKey and RandomNumber, and encryptPIN1 fills
     * encrptedPas from them and the password. An exception from encryption is caught, and the
     * result is returned with encrptedPas as the presession left it.
     */
    private e2ee encryptPIN(String password)
    {
        e2ee result;

        SncE2EEClient e2eeClient = new SncE2EEClient();
        e2eeFunction e2eefun = new e2eeFunction();

        result= e2eefun.presession(contx);


        try{
            result.encrptedPas= e2eeClient.encryptPIN1(result.PublicKey,result.RandomNumber,password);
        }catch (Exception ee){ }


        return result;
    }

    /**
     * The only way out of this dialog is OK, which starts MainActivity and finishes this activity.
     */
    private void promptDialogMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent1 = new Intent(activity_webView_cp.this, MainActivity.class);
                        startActivity(intent1);
                        finish();
                    }
                })
        ;

        AlertDialog dialog = builder.create();
        dialog.show();


    }

    private void backToHomeScreen(){

        // The WebView is destroyed before the home screen starts, and this activity is finished
        // with it.
        myWebView.destroy();
        // After this the WebView must not be used, since the activity is finishing.
        startActivity(new Intent(activity_webView_cp.this, MainActivity.class));
        finish();


    }

    /**
     * Calls the default back handling and skips the WebView history logic below; it exists because
     * the dialog's listener cannot call super directly.
     */
    private void goBack(){
        super.onBackPressed();
    }
    /**
     * Back walks the WebView history, except that stepping back onto the portal index page, or
     * onto an empty URL, asks first; Yes leaves the activity through the default back handling.
     * With no history the default handling runs at once.
     */
    @Override
    public void onBackPressed() {

        SharedPreferences sp = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        // The same page that prepareWebView loads: base URL, '/', index page.
        String homeUrl = getString(R.string.clientPortal_url) + '/' + getString(R.string.clientPortal_webviewIndex);

        WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
        int indexOfCurrentPage = mWebBackForwardList.getCurrentIndex();
        if (myWebView.canGoBack()) {
            if (indexOfCurrentPage > 0) {
                int moveBackBy = -1;
                String url = mWebBackForwardList.getItemAtIndex(indexOfCurrentPage + moveBackBy).getUrl();
                // Example: history [index, page2] at index 1 gives the index page as previous, so
                // the dialog shows; history [index, page2, page3] at index 2 gives page2, so the
                // WebView just goes back.
                if (url.equals("") || url.equals(homeUrl))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Do you want to leave Fx Invest and Withdrawal?");
                    builder.setCancelable(false);
                    builder
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    goBack();
                                }
                            }).setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,	int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog Alert = builder.create();
                    Alert.show();
                }
                else myWebView.goBack();
            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }

}
