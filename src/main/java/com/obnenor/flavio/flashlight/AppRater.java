/*
 * Prompts the user to rate the app. Each call to app_launched counts a launch in the "apprater"
 * preferences and, from the third launch on, opens the dialog built by showRateDialog. The launch
 * count, first-launch time and "dontshowagain" flag all live in those preferences. The rate and
 * decline buttons set the flag through the same editor, which ends all later prompts, while
 * remind-me only dismisses the dialog.
 */
package com.obnenor.flavio.flashlight;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 0;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set, nothing is counted or stored any more.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time is saved
        // only on that first call.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // With DAYS_UNTIL_PROMPT at 0 this test always passes, so only the launch count
            // decides: launches 1 and 2 only count, while launch 3 and every later one prompt
            // until the flag is set. The product is computed in int, so it stays exact only up to
            // 24 days (24 × 86,400,000 = 2,073,600,000).
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                if (!prefs.getBoolean("dontshowagain", false)) { 
                    showRateDialog(mContext, editor, AppRater.DAYS_UNTIL_PROMPT);
                }
            }
        }

        // dialog.show() does not block, so this commit stores the count before any button is
        // pressed; the button handlers commit again to store the flag.
        editor.commit();
    }   
    
    private static final String APP_TITLE = "Disco Torch";// App Name
    private static final String APP_PNAME = "com.obnenor.flavio.flashlight";// Package Name

    /**
     * A null editor leaves the user's choice unsaved, so the prompt comes back on the next launch.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, Integer mode) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.apprater);
        
        TextView txtRateMessage = dialog.findViewById(R.id.txtRateMessage);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);

        MaterialButton btnRate = dialog.findViewById(R.id.btnRateNow);
        MaterialButton btnRemindMe = dialog.findViewById(R.id.btnRemindMe);
        MaterialButton btnNoRate = dialog.findViewById(R.id.btnNoRate);
       
        // mode is unboxed for this comparison, so a null mode throws; any value other than
        // DAYS_UNTIL_PROMPT keeps the layout's own texts and visibility.
        if (mode == AppRater.DAYS_UNTIL_PROMPT) {
            txtRateMessage.setText(R.string.rate_message);
            txtTitle.setText(R.string.rate_title);
            btnNoRate.setVisibility(View.VISIBLE);
            btnRemindMe.setVisibility(View.VISIBLE);
        }

        btnRate.setText(R.string.rate_now);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri .parse("market://details?id=" + AppRater.APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                
                dialog.dismiss();
            }
        });
        
        btnRemindMe.setText(R.string.remind_me);
        btnRemindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        btnNoRate.setText(R.string.not_rate);
        btnNoRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });        
        
        dialog.show();
    }
    
}
