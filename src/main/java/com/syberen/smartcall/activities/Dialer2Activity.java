package com.syberen.smartcall.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.core.BaseActivity;

import unnamed.SecretCodeHandler;

/**
 * Dial pad. The call button calls the typed number; a typed secret code (e.g. "*#2580#*") is
 * handled as soon as it is complete and the pad is cleared.
 */
public class Dialer2Activity extends BaseActivity {

    private TextView numberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_dialer);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        numberView = (TextView) findViewById(R.id.dialer_number_textview);

        findViewById(R.id.dialer_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence number = numberView.getText();
                if (number.length() > 0) {
                    numberView.setText(number.subSequence(0, number.length() - 1));
                }
            }
        });

        findViewById(R.id.dialer_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberView.getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    InCallAndOutGoingActivity.startCall(Dialer2Activity.this, number);
                    finish();
                }
            }
        });
    }

    /**
     * onClick of the twelve keys: the key's label is typed.
     */
    public void onDialKeyClicked(View view) {
        numberView.append(((Button) view).getText());
        if (SecretCodeHandler.handleSecretCode(this, numberView.getText().toString())) {
            numberView.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, Dialer2Activity.class));
    }
}
