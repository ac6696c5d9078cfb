package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.dordalix.booktab.R;

/**
 * Stand-in for the Zaino Digitale sign-in service, which can't be had here: it signs no one in. It
 * says that this access is not available and leads back to the login screen, which closed itself
 * when it opened this one.
 */
public class ZainoDigitaleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zaino_digitale);

        findViewById(R.id.btn_back_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the back key.
                onBackPressed();
            }
        });
    }

    /**
     * The login screen finished itself when it opened this one, so back must start it again;
     * finishing keeps this screen off the stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LoginNgActivity.class));
        finish();
    }
}
