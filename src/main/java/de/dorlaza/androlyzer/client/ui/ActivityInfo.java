/*
 * Shows an info screen whose three text entries open the how-to tour, the library list and the
 * credits screens. onCreate sets the layout through BaseActivity's two-argument onCreate, enables
 * the action bar's up arrow and then wires the click listeners, which need the views of that
 * layout to exist. Each listener goes through one helper that, from API 21 on, starts its target
 * with a shared-element transition on the toolbar. The up arrow reverses that transition with
 * finishAfterTransition, while older devices navigate to the parent activity instead.
 */
package de.dorlaza.androlyzer.client.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.util.BaseActivity;
import de.dorlaza.androlyzer.client.util.Util;

public class ActivityInfo extends BaseActivity {

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initOnClickListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // API 21 (Lollipop) is the first level with finishAfterTransition, so below it the
                // up arrow falls back to the parent activity that NavUtils finds for this screen.
                if (Util.isSDKBelow(21)) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    finishAfterTransition();
                }
                // Returning true marks the home item as handled, so the base class does not act on
                // it too.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    private void initOnClickListener() {
        TextView tour = (TextView) findViewById(R.id.activity_info_tour);
        TextView libraries = (TextView) findViewById(R.id.activity_info_libraries);
        TextView credits = (TextView) findViewById(R.id.activity_info_credits);

        tour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransitionIfPossible(ActivityHowTo.class);
            }
        });

        libraries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransitionIfPossible(ActivityLibraries.class);
            }
        });

        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransitionIfPossible(ActivityCredits.class);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startActivityWithTransitionIfPossible(Class activity) {
        final Intent intent = new Intent(getApplicationContext(), activity);
        // Scene transitions exist only from Lollipop, so older devices get a plain start without
        // options.
        if (Util.isSDKBelow(Build.VERSION_CODES.LOLLIPOP)) {
            startActivity(intent);
        } else {
            // The toolbar is shared under the transition name "toolbar"; the started screen's
            // toolbar needs the same name for the animation to match the two views.
            View toolbar = findViewById(R.id.toolbar);
            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, toolbar, "toolbar");
            startActivity(intent, options.toBundle());
        }
    }
}
