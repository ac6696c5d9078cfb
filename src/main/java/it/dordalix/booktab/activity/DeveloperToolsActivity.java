package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.dordalix.booktab.R;

/**
 * Tools of the developer mode (menu "mn_developer" of the shelf, shown after the easter egg of the
 * account panel): it leads to the analytics queue of AnalyticsActivity.
 */
public class DeveloperToolsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's btn_analytics is the only entry. Clicking it opens AnalyticsActivity and
        // expects no result.
        setContentView(R.layout.developer_tools);
        setTitle(R.string.developer_tools_title);

        findViewById(R.id.btn_analytics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeveloperToolsActivity.this, AnalyticsActivity.class));
            }
        });
    }
}
