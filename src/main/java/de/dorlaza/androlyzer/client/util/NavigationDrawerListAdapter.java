package de.dorlaza.androlyzer.client.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * List adapter for the navigation drawer showing a label and an image per entry.
 */
public class NavigationDrawerListAdapter extends ArrayAdapter<String>
{
    /** list of their respective resource IDs. */
    private int[] imgResourceIDs;
    /** id of the image view. */
    private int imgViewResourceId;

    /**
     * Create a new adapter with tags as the list of strings and imgs as the list of resource IDs
     * @param context
     * @param resource, LayoutID of the layout for a row
     * @param textViewResourceId, ID of the row TextView
     * @param imgViewResourceId, ID of the row ImageView
     * @param tags, strings in the ListView
     * @param imgs, list of their respective resource IDs
     */
    public NavigationDrawerListAdapter(Context context, int resource, int textViewResourceId, int imgViewResourceId, String[] tags, int[] imgs) {
        super(context, resource, textViewResourceId, tags);

        //check imgs length equals tags length:
        if (tags.length != imgs.length)
            throw new IllegalArgumentException("The amount of labels have to be identical to the amount of image resources provided.");

        this.imgResourceIDs = imgs;
        this.imgViewResourceId = imgViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        view = super.getView(position, convertView, parent);

        ImageView imgView = (ImageView) view.findViewById(imgViewResourceId);

        //set the image
        imgView.setImageResource(this.imgResourceIDs[position]);

        return view;
    }
}
