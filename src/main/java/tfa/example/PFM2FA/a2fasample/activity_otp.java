/*
 * Displays a time-based one-time password derived from the entry key stored in the "loginDetails"
 * preferences, with a countdown ring that updates each second. If a key is already stored,
 * onCreate shows the code and starts the countdown at once. A launch with "from" set to "ACTIVATE"
 * first validates the user with the web service. It then fetches the entry key from a URL built
 * from stored service settings, saves it and shows the code. The countdown threads and showOTP
 * share intrp, which stops the loops, and shownPeriod, which tells a tick that a new 30-second
 * period needs a fresh code.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.cheergoivan.totp.TOTPAuthenticator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.UpdateApplicationIdTask;
import tfa.example.PFM2FA.a2fasample.classes.UpdatePushNotificationTokenTask;
import tfa.example.PFM2FA.a2fasample.classes.webServices;

public class activity_otp extends AppCompatActivity {
    private Toolbar toolbar;
    Context contx;
    TextView tvOTP;
    String totp;

    /**
     * Countdown loops in updateTV keep running while this is above 0. onBackPressed and onDestroy
     * set it to 0; volatile so the loop threads see the change.
     */
    volatile int intrp = 1;

    /**
     * The 30-second period of the code on screen, so a tick in a later period renews it.
     */
    long shownPeriod = -1;

    /**
     * Run on its own thread by GetEntryKeyAsyncTask, because getEntryKey makes a blocking network
     * request.
     */
    Runnable getWebserviceRun = new Runnable() {
        public void run()
        {
            getEntryKey();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        tvOTP = (TextView) findViewById(R.id.textViewOTP);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupUI();
        setToolbar();
        // tvOTP is bound above before this call, because a stored key makes checkEntryKey write
        // the code into it right away.
        checkEntryKey();
        checkApplicationId();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String from = bundle.getString("from");
            if (from.equals("NOTIFICATION")) {
                Intent intent = new Intent(this, activity_history.class);
                startActivity(intent);
            } else if (from.equals("ACTIVATE")) {
                // Without a connection, activation is not attempted, and the dialog's OK goes to
                // MainActivity.
                if(isOnline()) {
                    activateTFA();
                } else {
                    new AlertDialog.Builder(activity_otp.this)
                        .setMessage(R.string.no_internet_message)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent in = new Intent(activity_otp.this, MainActivity.class);
                                startActivity(in);
                            }
                        })
                        .create()
                        .show();
                }
            }
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Stops the countdown loops before leaving. CLEAR_TOP closes any activities above an
        // existing MainActivity in its task, so that instance is reused instead of a new copy
        // being stacked.
        intrp = 0;
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onDestroy()
    {
        // Ends the countdown loops, however the screen is left.
        intrp = 0;
        super.onDestroy();
    }

    private void checkEntryKey() {
        SharedPreferences pref = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        String entryKey = pref.getString("entryKey", null);

        // Only an already stored key shows a code here. On activation the key arrives later
        // through getEntryKey.
        if(entryKey != null) {
            new UpdatePushNotificationTokenTask(contx).execute();

            showOTP();
            updateTV();

        }
    }

    private void checkApplicationId() {
        SharedPreferences pref = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        String appID = pref.getString("AppID", null);

        // An application id is requested only when none is stored. userValidation later sends the
        // stored AppID.
        if(appID == null) {
            new UpdateApplicationIdTask(contx).execute();
        }
    }

    /**
     * BackupManager.dataChanged asks the Android backup service to schedule a backup of this app's
     * data.
     */
    public void requestBackup() {
        BackupManager bm = new BackupManager(activity_otp.this);
        bm.dataChanged();
    }

    private void getEntryKey() {
        SharedPreferences pref = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        // Missing settings fall back to the literal text "NULL", which then becomes part of the
        // URL.
        String serviceHost = pref.getString("ServiceHost", "NULL");
        String serviceNamePath = pref.getString("ServiceNamePath", "NULL");
        String registerKey = pref.getString("registerKey", "NULL");
        String username = pref.getString("username", "NULL");

        SharedPreferences pref2 = getSharedPreferences("uuid", Context.MODE_PRIVATE);
        pref2.getString("uuid", "NULL");

        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Pieces are joined with no separator among the first three. For example, ServiceHost
        // "h/", ServiceNamePath "p/" and registerKey "k" give "h/p/k/<android id>/<username>".
        String url = serviceHost + serviceNamePath + registerKey + "/" + android_id + "/"  + username;

        String response;
        try {
            webServices ws = new webServices();
            response = ws.getRequest(url);

            JSONObject jsonObjResp = new JSONObject(response);
            JSONObject jsonObject = jsonObjResp.getJSONObject(getString(R.string.json_otp_return_title));
            String entryKeyValue = jsonObject.getString("EntryKey");

            SharedPreferences.Editor editor = pref.edit();
            // commit stores the key before showOTP below reads it back from the same preferences.
            editor.putString("entryKey", entryKeyValue);

            editor.commit();

            // This runs on a worker thread, and showOTP posts its text change to the UI thread.
            showOTP();
        } catch (Exception e) {
            e.printStackTrace();
            // The same message as a refused user, whose OK returns to MainActivity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity_otp.this)
                        .setCancelable(false)
                        .setMessage(getString(R.string.msg_unable_register_OTP))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(activity_otp.this, MainActivity.class));
                            }
                        }).create().show();
                }
            });
        }
    }

    private void updateTV() {
        // The outer thread only starts the inner loop thread. The loop sleeps one second per pass
        // and does all view work through runOnUiThread. Each call to updateTV starts another loop,
        // and every loop ends once intrp drops to 0.
        new Thread() {
            public void run() {
                try {
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            while(intrp > 0) {
                                try {
                                    Thread.sleep(1000);
                                    activity_otp.this.runOnUiThread(new Runnable() { // runs this code in UI.
                                        public void run() {

                                            int i = 30;
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("ss");
                                            Date date = new Date();
                                            String d = dateFormat.format(date);
                                            // seconds elapsed in the current 30-second OTP period
                                            int progressCount = Integer.parseInt(d);
                                            // Folds the clock's seconds, 0 to 59, into the current
                                            // period, 0 to 29. At 47 s, progressCount becomes 17.
                                            if(progressCount >= 30) {
                                                progressCount = progressCount - 30;
                                            }
                                            // Integer percentage of the period used: with 17, (17
                                            // * 100) / 30 = 56.
                                            long progress = (progressCount * 100) / 30;

                                            TextView timerText = findViewById(R.id.textViewTimer);
                                            // Seconds left in the period: 30 − 17 = 13. It counts
                                            // from 30 at the period's start down to 1 at its last
                                            // second.
                                            timerText.setText(String.valueOf(Math.abs(i - progressCount)));

                                            ProgressBar progressBar = (ProgressBar)activity_otp.this.findViewById(R.id.progressBarCircle);
                                            progressBar.setProgress((int) progress);
                                            int progressColor;
                                            // The ring is red for the first 10 seconds of a
                                            // period, orange for the next 10 and green for the
                                            // last 10.
                                            if(progressCount < 10){progressColor=Color.RED;}
                                            else if(progressCount < 20) {progressColor=Color.parseColor("#FFA500");}
                                            else {progressColor= Color.GREEN;}
                                            progressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

                                            // A new code is generated on the first tick of each
                                            // 30-second period, even when a tick skips :00 or :30.
                                            if(date.getTime() / 30000 != shownPeriod) {
                                                showOTP();
                                            }
                                        }
                                    });
                                } catch( InterruptedException ie ) {
                                    // An interrupted sleep only logs; the loop goes on while intrp
                                    // stays above 0.
                                    ie.printStackTrace();
                                }
                            }
                        }
                    });
                    thread.start();
                } catch (Exception ei) {

                };
            }
        }.start();
    }

    /**
     * Base32-decodes the stored entry key into the TOTP secret and displays the code. Until an
     * entry key is stored, it shows nothing.
     */
    private void showOTP() {

        TOTPAuthenticator totpAuthenticator = TOTPAuthenticator.builder().build();
        byte[] secret;

        SharedPreferences pref = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        String entryKey = pref.getString("entryKey", null);
        if (entryKey == null) {
            return;
        }
        // Set only once a key exists. Until then, shownPeriod keeps its old value, so every tick
        // calls showOTP again and the code appears on the first tick after the key is stored.
        shownPeriod = System.currentTimeMillis() / 30000;

        final Base32 base32 = new Base32();
        // The stored key is Base32 text, and decoding gives the raw secret bytes the TOTP
        // generator takes.
        secret = base32.decode(entryKey);

        StringBuilder binary = new StringBuilder();
        for (byte b : secret) {
            int val = b;
            for (int i = 0; i < 8; i++)
            {
                binary.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
            binary.append(' ');
        }

        totp = totpAuthenticator.generateTOTP(secret);

        // Splits after the third digit for readability, so "123456" is shown as "123 456".
        String totp1 = totp.substring(0, 3);
        String totp2 = totp.substring(3);

        totp = totp1 + " " + totp2;

        // Posted because showOTP is also called from worker threads, and the TextView may only be
        // changed on the UI thread. The runnable reads the totp field when it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvOTP.setText(totp);
            }
        });
    }

    private void setupUI() {
        SharedPreferences pref = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        pref.getString("TradingPlatformDomain", "NULL");
        pref.getString("AppName", "NULL");

        ImageView companyLogo = (ImageView) findViewById(R.id.iv_otp_phillipnova);
    }

    public void activateTFA() {
        new activity_otp.userValidationAsyncTask().execute();
    }

    /**
     * The first step of activation runs on a worker thread. On success it starts
     * GetEntryKeyAsyncTask; on failure it shows a dialog that cannot be dismissed without pressing
     * OK, which returns to MainActivity.
     */
    private class userValidationAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean isValidUser = false;

        protected Void doInBackground(Void... params) {
            isValidUser = userValidation();
            return null;
        }

        protected void onPostExecute(Void result) {
            if(isValidUser) {
                new GetEntryKeyAsyncTask().execute();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_otp.this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.msg_unable_register_OTP))
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent(activity_otp.this, MainActivity.class);
                            startActivity(in);
                        }
                    }).create().show();
            }
        }
    }

    /**
     * Posts the stored AppID, registerKey and username. It returns true only when the reply's Code
     * is 0, and false on any other code or on any exception.
     */
    private boolean userValidation() {
        String appID, registerKey, userName;
        boolean isValidUser = false;
        SharedPreferences sharedPreferences = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);

        userName = sharedPreferences.getString("username", null);
        appID = sharedPreferences.getString("AppID", null);
        registerKey = sharedPreferences.getString("registerKey", null);

        String url = getString(R.string.wcf_url) + getString(R.string.wcf_ValidateTfaUser);
        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject();
            jsonObj.put("ApplicationId", appID);
            jsonObj.put("RegisterKey", registerKey);
            jsonObj.put("Username", userName);
            webServices ws = new webServices();
            String response = ws.postRequest(url, jsonObj, "");
            JSONObject jsonObjResp = new JSONObject(response);
            // The result object's name is the service name from the string resource followed by
            // "Result".
            JSONObject jsonObject = jsonObjResp.getJSONObject(getString(R.string.wcf_ValidateTfaUser) + "Result");

            int returnCode = jsonObject.getInt("Code");
            if (returnCode == 0) {
                isValidUser = true;
            }
        } catch (IOException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidUser;
    }

    private class GetEntryKeyAsyncTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(activity_otp.this, "", getString(R.string.msg_processing_data));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    // cancel(false) leaves running work alone, so the key request already started
                    // is not stopped.
                    activity_otp.GetEntryKeyAsyncTask.this.cancel(false);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            // getEntryKey runs on its own thread, and doInBackground returns right after starting
            // it and the countdown, so onPostExecute can dismiss the dialog before the key
            // arrives. Meanwhile the countdown ticks keep calling showOTP, which shows nothing
            // until the key is stored.
            new Thread(getWebserviceRun).start();

            updateTV();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }
}
