/*
 * Builds the navigation drawer header: a ring-shaped MPAndroidChart pie of installed apps per
 * alarm category, a custom legend with per-category counts, and the total. Counts come from
 * DatabaseAdapter.countAppsByAlarmCode. The constructor reads the names, gathers the counts, fills
 * the chart and builds the legend in that order, because each step reads fields set by the one
 * before. pieValueNames, colors and roundRectangleId are parallel arrays ordered malicious,
 * dangerous, suspicious, alright, unscanned, and the chart entries and legend rows follow that
 * order. Legend taps go to the hosting Activity through ListJumpInterface, and getPieChart must
 * run before refreshPieChart, which writes to the text view getPieChart looks up.
 */
package de.dorlaza.androlyzer.client.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import de.dorlaza.androlyzer.client.R;
import de.dorlaza.androlyzer.client.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class OverviewDiagram {
    private String[] pieValueNames;
    /**
     * These are color resource ids, not color values; pds.setColors resolves them through the
     * context.
     */
    private int[] colors = {R.color.black_item_alarm,
                            R.color.red_item_alarm,
                            R.color.yellow_item_alarm,
                            R.color.green_item_alarm,
                            R.color.primary_color_faded};

    /**
     * Background drawables for the legend's color squares, one per category, in the same order as
     * colors.
     */
    private int[] roundRectangleId = {R.drawable.shape_round_rectangle_black,
                                      R.drawable.shape_round_rectangle_red,
                                      R.drawable.shape_round_rectangle_yellow,
                                      R.drawable.shape_round_rectangle_green,
                                      R.drawable.shape_round_rectangle_grey};

    private PieChart pieChart;
    private LinearLayout pieChartLegend;
    /**
     * Null until getPieChart runs.
     */
    private TextView appCountText;

    /**
     * Sum of the five category counts below, recomputed on each gather.
     */
    private int appCount;
    private int malCount;
    private int danCount;
    private int susCount;
    private int fineCount;
    private int unscannedCount;

    private final LayoutInflater inflater;
    private final ListJumpInterface listJumpInterface;
    private Context ctx;

    public OverviewDiagram(Activity ctx) {
        this.ctx = ctx;
        // The Activity must implement ListJumpInterface; otherwise this cast throws
        // ClassCastException and construction fails.
        listJumpInterface = (ListJumpInterface) ctx;
        inflater = LayoutInflater.from(ctx);
        pieChart = new PieChart(ctx);
        initListNames();
        gatherPieChartData();
        fillPieChart();
        createLegend();
    }

    private void initListNames() {
        pieValueNames = new String[]{ctx.getString(R.string.malicious),
                                     ctx.getString(R.string.dangerous),
                                     ctx.getString(R.string.suspicious),
                                     ctx.getString(R.string.alright),
                                     ctx.getString(R.string.unscanned)};
    }

    /**
     * Queries the database again but reuses the existing chart and legend views rather than
     * creating new ones. The count text update needs appCountText, which getPieChart sets.
     */
    public void refreshPieChart() {
        gatherPieChartData();
        fillPieChart();
        refreshLegend();
        appCountText.setText(String.format("%d", appCount));
        pieChart.postInvalidate();
    }

    private void gatherPieChartData() {
        DatabaseAdapter dba = DatabaseAdapter.getInstance(ctx);
        // The array is indexed by alarm code, from 0 for unscanned up to 4 for malicious, so it
        // must have at least five entries. The category order used here is the reverse of that.
        int[] appCounts = dba.countAppsByAlarmCode();

        malCount =  appCounts[4];
        danCount =  appCounts[3];
        susCount =  appCounts[2];
        fineCount =  appCounts[1];
        unscannedCount =  appCounts[0];

        // For example, counts 10, 20, 3, 1 and 0 for codes 0 to 4 give a total of 34.
        appCount = unscannedCount + fineCount + susCount + danCount + malCount;
    }

    private void fillPieChart() {
        // The second Entry argument is the x index. It matches the position of the category's name
        // in pieValueNames and of its color in colors.
        Entry malEntry = new Entry(malCount, 0);
        Entry danEntry = new Entry(danCount,1);
        Entry susEntry = new Entry(susCount,2);
        Entry fineEntry = new Entry(fineCount,3);

        Entry unscannedEntry = new Entry(unscannedCount,4);

        ArrayList<Entry> appValues = new ArrayList<>();
        appValues.add(malEntry);
        appValues.add(danEntry);
        appValues.add(susEntry);
        appValues.add(fineEntry);
        appValues.add(unscannedEntry);

        PieDataSet pds = new PieDataSet(appValues,"");
        // Slice values are hidden; the counts appear only in the legend.
        pds.setDrawValues(false);

        //Sets the colors of each segment
        pds.setColors(colors,ctx);

        PieData pd = new PieData(pieValueNames);
        pd.setDataSet(pds);

        pieChart.setData(pd);
        pieChart.setBackgroundColor(Color.TRANSPARENT);
        pieChart.setHoleColorTransparent(true);
        pieChart.setDrawSliceText(false);
        pieChart.setDescription("");
        // A 90 percent hole with a transparent fill leaves only a thin ring of slices visible.
        pieChart.setHoleRadius(90);
        pieChart.setUsePercentValues(false);
        pieChart.setTransparentCircleRadius(0);
        pieChart.setDrawCenterText(false);
        // The library's own legend is turned off because createLegend builds one from layout rows.
        pieChart.getLegend().setEnabled(false);
    }

    private void createLegend() {
        pieChartLegend = new LinearLayout(ctx);
        pieChartLegend.setOrientation(LinearLayout.VERTICAL);

        // Rows are added in pieValueNames order, which refreshLegend relies on when it addresses
        // the children by index 0 to 4.
        for(String entryName : pieValueNames) {
            RelativeLayout legendItem = getLegendEntryFor(entryName);
            pieChartLegend.addView(legendItem);
        }

        // 16dp of left padding, converted to pixels for the device density.
        pieChartLegend.setPadding(UiUtil.dpToPixel(ctx,16),0,0,0);
    }

    private void refreshLegend() {
        // Child i must be the row for pieValueNames[i]. Only the count texts change; the labels
        // and color squares stay as built.
        TextView malAmount = ((TextView) pieChartLegend.getChildAt(0).findViewById(R.id.legend_app_amount));
        malAmount.setText(String.format(Locale.ENGLISH, "%d Apps", malCount));

        TextView danAmount = ((TextView) pieChartLegend.getChildAt(1).findViewById(R.id.legend_app_amount));
        danAmount.setText(String.format(Locale.ENGLISH, "%d Apps", danCount));

        TextView susAmount = ((TextView) pieChartLegend.getChildAt(2).findViewById(R.id.legend_app_amount));
        susAmount.setText(String.format(Locale.ENGLISH, "%d Apps", susCount));

        TextView fineAmount = ((TextView) pieChartLegend.getChildAt(3).findViewById(R.id.legend_app_amount));
        fineAmount.setText(String.format(Locale.ENGLISH, "%d Apps", fineCount));

        TextView unscannedAmount = ((TextView) pieChartLegend.getChildAt(4).findViewById(R.id.legend_app_amount));
        unscannedAmount.setText(String.format(Locale.ENGLISH,"%d Apps",unscannedCount));

        pieChartLegend.postInvalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    private RelativeLayout getLegendEntryFor(String entryName) {
        // Inflated without a parent, since the caller adds it to the legend layout.
        RelativeLayout legendItem = (RelativeLayout) inflater.inflate(R.layout.pie_chart_legend_item,null);
        legendItem.setOnClickListener(createListenerFor(entryName));

        TextView label = (TextView) legendItem.findViewById(R.id.legend_label);
        label.setText("");
        label.setText(entryName);
        label.setTypeface(getFontCenter().getBoldFont());

        TextView appAmount = (TextView) legendItem.findViewById(R.id.legend_app_amount);
        int currCount = 0;
        int currRectId = 0;

        // Matches the row's label back to its category to pick the count and the color square. The
        // caller passes names taken from pieValueNames, so one branch always matches.
        if(entryName.equals(pieValueNames[0])) {
            currCount = malCount;
            currRectId = roundRectangleId[0];
        } else if (entryName.equals(pieValueNames[1])) {
            currCount = danCount;
            currRectId = roundRectangleId[1];
        } else if (entryName.equals(pieValueNames[2])) {
            currCount = susCount;
            currRectId = roundRectangleId[2];
        } else if (entryName.equals(pieValueNames[3])) {
            currCount = fineCount;
            currRectId = roundRectangleId[3];
        } else if (entryName.equals(pieValueNames[4])){
            currCount = unscannedCount;
            currRectId = roundRectangleId[4];
        }

        appAmount.setText(String.format(Locale.ENGLISH, "%d Apps", currCount));
        appAmount.setTypeface(getFontCenter().getThinFont());
        FrameLayout indicator = (FrameLayout) legendItem.findViewById(R.id.legend_indicator);

        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Util.isSDKBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            indicator.setBackgroundDrawable(ctx.getResources().getDrawable(currRectId));
        } else {
            indicator.setBackground(ctx.getResources().getDrawable(currRectId));
        }
        return legendItem;
    }

    /**
     * Maps each category to a jump method by its label: malicious to the brown entry, dangerous to
     * red, suspicious to yellow, alright to green, and unscanned to unscanned.
     */
    private View.OnClickListener createListenerFor(final String entryName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(entryName.equals(pieValueNames[0])) {
                    listJumpInterface.jumpToFirstBrownEntry();
                } else if (entryName.equals(pieValueNames[1])) {
                    listJumpInterface.jumpToFirstRedEntry();
                } else if (entryName.equals(pieValueNames[2])) {
                    listJumpInterface.jumpToFirstYellowEntry();
                } else if (entryName.equals(pieValueNames[3])) {
                    listJumpInterface.jumpToFirstGreenEntry();
                } else if(entryName.equals(pieValueNames[4])) {
                    listJumpInterface.jumpToFirstUnscannedEntry();
                }
            }
        };
    }

    private FontCenter getFontCenter() {
        return FontCenter.getInstance(ctx);
    }

    /**
     * Inflates a fresh header and attaches the one chart view and the one legend view to it. An
     * Android view can have only one parent, so call this once per instance; a second call would
     * try to give those views a second parent, which Android rejects with an
     * IllegalStateException.
     */
    public RelativeLayout getPieChart() {
        RelativeLayout fullChart = (RelativeLayout) inflater.inflate(R.layout.navigation_drawer_header,null);

        FrameLayout chart = (FrameLayout) fullChart.findViewById(R.id.drawer_pie_chart);
        chart.addView(pieChart);

        appCountText = (TextView) fullChart.findViewById(R.id.drawer_app_amount_text);
        // Text sizes here are set in dp, not in the default sp.
        appCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,70);
        // Shows the total as it is now; refreshPieChart updates it.
        appCountText.setText(String.format("%d", appCount));
        appCountText.setTypeface(getFontCenter().getThinFont());
        appCountText.setTextColor(Color.WHITE);

        TextView appsText = (TextView) fullChart.findViewById(R.id.drawer_apps_text);
        appsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
        appsText.setText("Apps");
        appsText.setTypeface(getFontCenter().getThinFont());

        FrameLayout legend = (FrameLayout) fullChart.findViewById(R.id.drawer_pie_legend);
        legend.addView(pieChartLegend);
        // invalidate must run on the UI thread; refreshPieChart uses postInvalidate, which may
        // also be called from other threads.
        pieChart.invalidate();
        return fullChart;
    }

    /**
     * Implemented by the Activity passed to the constructor; each method is called when the
     * matching legend row is tapped.
     */
    public interface ListJumpInterface {
        public void jumpToFirstGreenEntry();

        public void jumpToFirstRedEntry();

        public void jumpToFirstYellowEntry();

        public void jumpToFirstBrownEntry();

        public void jumpToFirstUnscannedEntry();
    }
}
