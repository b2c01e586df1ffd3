package de.dorlaza.androlyzer.client.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import de.dorlaza.androlyzer.client.R;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

/**
 * BaseActivity that sets global stuff (e.g. action bar with correct font, logger...)
 */
public class BaseActivity extends AppCompatActivity {

    /** Configures log4j before the logger is created. */
    static {
        Util.setupLog4j();
    }
    private static final Logger LOGGER = Logger.getLogger(BaseActivity.class);

    public void onCreate(Bundle savedInstanceState, int layoutResourceId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResourceId);

        //add action bar with toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            throw new RuntimeException("Layout does not include the toolbar.");
        }

        FontCenter.getInstance(this); // initializes the font singleton

        // set the toolbar title font via reflection on the private title view
        Class<Toolbar> toolbarClass = Toolbar.class;
        try {
            Field titleTextViewField = toolbarClass.getDeclaredField("mTitleTextView");
            titleTextViewField.setAccessible(true);

            final TextView mTitleTextView = (TextView) titleTextViewField.get(toolbar);
            mTitleTextView.setTypeface(FontCenter.getInstance(this).getMidFont());

        } catch (NoSuchFieldException e) {
            LOGGER.warn("field not found");
        } catch (IllegalAccessException e) {
            LOGGER.warn("Illegal access");
        }
    }

    /**
     * prevent from accidentally calling this method; using it is an error.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        throw new RuntimeException("Please call super.onCreate(Bundle savedInstanceState, int layoutResourceId)");
    }
}
