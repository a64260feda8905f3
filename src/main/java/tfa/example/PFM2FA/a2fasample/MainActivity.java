/*
 * Acts as the app's entry screen: on create it sends a device without a stored registerKey to
 * registration and stops, otherwise it wires seven buttons to their screens. Each resume reports
 * visibility to MyApplication, starts a domain refresh and starts an unread-announcement check
 * whose callback toggles the unread mark; each pause clears the visibility flag. The loginDetails
 * preferences are read both at creation and at every tap of the one-time password button.
 */
package tfa.example.PFM2FA.a2fasample;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tfa.example.PFM2FA.a2fasample.classes.CheckHasUnreadAnnouncementTask;
import tfa.example.PFM2FA.a2fasample.classes.MyApplication;
import tfa.example.PFM2FA.a2fasample.classes.UpdateApplicationDomainTask;

/**
 * Home screen: one button per screen, and a mark by announcements while some are unread. A device
 * with no stored registerKey is sent to registration.
 */
public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView tv_unread;
    Context contx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contx = getApplicationContext();
        super.onCreate(savedInstanceState);

        SharedPreferences loginDetails = contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        if (loginDetails.getString("registerKey", null) == null) {
            startActivity(new Intent(this, activity_register.class));
            finish();
            // finish alone does not end onCreate, so this return keeps setContentView and the
            // button wiring from running on a screen that is closing.
            return;
        }

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tv_unread = (TextView) findViewById(R.id.tv_unread);

        openOnClick(R.id.btn_otp, activity_otp.class);
        openOnClick(R.id.btn_history, activity_history.class);
        openOnClick(R.id.btn_news, activity_news.class);
        openOnClick(R.id.btn_announcement, activity_announcement.class);
        openOnClick(R.id.btn_setting, activity_setting.class);
        openOnClick(R.id.btn_tradingPlatform, activity_webView.class);
        openOnClick(R.id.btn_clientPortal, activity_webView_cp.class);
    }

    /**
     * The one-time password screen is opened with from=ACTIVATE while no entry key is stored.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, screen);
                // The entryKey is read at tap time, so a key stored after the screen opened takes
                // effect on the next tap without recreating the screen.
                if (screen == activity_otp.class
                        && contx.getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getString("entryKey", null) == null) {
                    intent.putExtra("from", "ACTIVATE");
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();

        new UpdateApplicationDomainTask(contx).execute();

        // This runs on every resume, so coming back from the announcements screen re-checks the
        // count and can hide the mark.
        CheckHasUnreadAnnouncementTask checkHasUnreadAnnouncementTask = new CheckHasUnreadAnnouncementTask(contx);
        checkHasUnreadAnnouncementTask.setOnTaskFinishedEvent(new CheckHasUnreadAnnouncementTask.OnTaskExecutionFinished() {
            @Override
            public void OnTaskFinishedEvent(Integer result) {
                // Any count above zero shows the mark; zero hides it with GONE, which also removes
                // its space from the layout.
                tv_unread.setVisibility(result > 0 ? View.VISIBLE : View.GONE);
            }
        });
        checkHasUnreadAnnouncementTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }
}
