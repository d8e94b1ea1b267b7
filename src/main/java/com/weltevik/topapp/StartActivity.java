/*
 * Shows the points value passed in the "points" extra, both as a total and inside a credits line.
 * next opens HomeActivity and closes this screen. The back button and the system Back key both
 * close it with the same slide-right transition.
 */
package com.weltevik.topapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class StartActivity extends Activity {

    TextView total_points, point_desc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);

        total_points = (TextView) findViewById(R.id.total_points);
        point_desc = (TextView) findViewById(R.id.point_desc);

        final Bundle bundle = getIntent().getExtras();
        // Without extras, both text views keep whatever text the layout gives them.
        if (bundle != null) {
            String points = bundle.getString("points");
            total_points.setText(points);
            point_desc.setText(points + " TopApp credits");
        }
    }

    public void next(View v) {
        Intent myIntent = new Intent(StartActivity.this, HomeActivity.class);
        startActivity(myIntent);
        // Finishing after starting HomeActivity removes this screen from the back stack.
        finish();
        overridePendingTransition(R.anim.slide_left_open, R.anim.stay_dialog);
    }

    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay_dialog, R.anim.slide_right_open);
    }


}
