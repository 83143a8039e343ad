/*
 * Supplies User suggestions to an autocomplete dropdown from a list that the caller replaces
 * through setData. getCount, getItem and getView read mlistData and never use ArrayAdapter's own
 * storage. The Filter does no matching: it reports whatever setData last stored and then tells the
 * view to refresh. Each row shows the user's pseudo, a circular profile picture loaded with Glide,
 * and a rounded distance.
 */
package com.zenvilin.proxima.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter<User> implements Filterable {
    /**
     * The only backing list; it is cleared and refilled in place, so the reference that the Filter
     * hands out stays the same object.
     */
    private List<User> mlistData = new ArrayList<>();
    private LayoutInflater li;
    private Activity activity;
    /**
     * Replaces the whole contents, so list must be non-null. Nothing here notifies the view; the
     * change appears once filtering runs or notifyDataSetChanged is called.
     */
    public void setData(List<User> list) {
        mlistData.clear();
        mlistData.addAll(list);
    }

    public AutoSuggestAdapter(Context context, int resource,Activity act) {
        super(context, resource);
        activity = act;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mlistData.size();
    }

    @Override
    public User getItem(int position) {
        return mlistData.get(position);
    }

    public User getObject(int position) {
        return mlistData.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint leaves the results empty with count 0, which publishResults
                // treats as invalidated.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    filterResults.values = mlistData;
                    filterResults.count = mlistData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty mlistData also takes the invalidated branch.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        User user = mlistData.get(position);
        if (user != null)
        {
            Log.d("adapter","in here");
            row = li.inflate(R.layout.item_user_suggestion, null);
            TextView pseudo = (TextView) row.findViewById(R.id.pseudo);
            ImageView image = (ImageView) row.findViewById(R.id.profil);
            TextView distance = (TextView) row.findViewById(R.id.distance);

            // The last argument is true only when the suggested user's id equals the uid held by
            // ConfigFactory.
            String path = User.getFullUrlImageWithExtension(user.id,false,user.id.equals(ConfigFactory.getInstance().getUid()));

            // Dividing the current time in milliseconds by 86400000 counts whole days since the
            // epoch, so the signature changes once a day and Glide refetches the cached picture at
            // most daily.
            Glide.with(activity).load(path).signature(new IntegerVersionSignature(new Long( System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide).placeholder(R.drawable.icon_edit_profile_1).apply(RequestOptions.circleCropTransform()).into(image);
            pseudo.setText(user.getPseudo(null));
            if (user.distance != null) {
                // Truncates after dividing by 1000 and never shows less than 1: 850 gives 0, shown
                // as 1Km, and 2700 gives 2Km.
                int distanceI = (int) (user.distance/1000.0);
                distance.setText(String.valueOf((distanceI < 1)? 1 : distanceI) + "Km");
            }
        }
        return row;
    }
}
