package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a table-of-contents link that has no href: the link lives on a page of the unit, so the
 * reader opens at that page ("pageBtbid") and clicks the link ("linkBtbid") by itself. The extras
 * ("volumeId", "unitId", "pageBtbid", "linkBtbid") are those of UnitNewActivity and are handed on
 * as they are.
 */
public class OpenLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, UnitNewActivity.class);
        // All extras are handed on unchanged. finish() keeps this activity off the back stack.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
