/* Stand-in for the maker's list of its other apps: a plain screen with a title. */
package com.torridex.commonlib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AppWallListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(text);
    }
}
