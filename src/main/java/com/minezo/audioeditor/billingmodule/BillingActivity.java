/*
 * Shows the billing screen: onCreate only inflates the activity_billing layout and holds no other
 * state.
 */
package com.minezo.audioeditor.billingmodule;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.minezo.audioeditor.R;

public class BillingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
    }
}
