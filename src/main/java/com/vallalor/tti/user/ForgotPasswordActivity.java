/*
 * Shows the static forgot-password layout; it attaches no listeners and keeps no state.
 */
package com.vallalor.tti.user;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }

}
