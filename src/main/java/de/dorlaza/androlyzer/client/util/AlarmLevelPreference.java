package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.dorlaza.androlyzer.client.R;

/**
 * Preference row that only shows a color swatch for the stored automatic uninstall level. Clicking
 * it opens nothing.
 */
public class AlarmLevelPreference extends ListPreference {

	private Context ctx;

	public AlarmLevelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	@Override
	protected void onClick() {
		// empty to prevent default behaviour
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		if (view instanceof ViewGroup) {
			View v = view
					.findViewById(R.id.preference_uninstall_color_fill);

			// The level is stored as a string. If it is missing, "4" is used, as by the summary
			// and the policy check. A non-numeric value makes parseInt throw.
			int uninstallColor = Integer.parseInt(getSharedPreferences()
					.getString("automatic_uninstall_level_option", "4"));
			switch (uninstallColor) {
			case 0:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.green_item_alarm));
				break;
			case 1:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.yellow_item_alarm));
				break;
			case 2:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.orange_item_alarm));
				break;
			case 3:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.red_item_alarm));
				break;
			case 4:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.black_item_alarm));
				break;
			default:
				v.setBackgroundColor(ctx.getResources().getColor(R.color.grey_item_alarm));
			}
		}
	}

}
