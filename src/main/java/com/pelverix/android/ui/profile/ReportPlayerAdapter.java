/*
 * Supplies the reason list of the report-player screen: each FlagOption item becomes a full-width
 * Button of fixed height. A press hands that button and its option to the listener given at
 * construction.
 */
package com.pelverix.android.ui.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.pelverix.android.R;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.elements.BaseArrayAdapter;

public final class ReportPlayerAdapter extends BaseArrayAdapter {
    private Activity activity;
    private ReportPlayerSelectedListener itemListener;

    public ReportPlayerAdapter(Activity activity, ReportPlayerSelectedListener itemListener){
        super(activity);
        this.activity = activity;
        this.itemListener = itemListener;
    }

    @Override
    protected final int compare(Object object1, Object object2) {
        return 0; // items are treated as equal, so none is reordered
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // Items must be FlagOption instances, and anything else fails this cast with a
        // ClassCastException.
        final NPUserProfile.FlagOption option = (NPUserProfile.FlagOption)getItem(i);

        // A new Button is built on every call and the recycled view argument is ignored, so no
        // state carries over between rows.
        final Button button = new Button(activity);
        button.setText(option.text);
        button.setBackground(activity.getResources().getDrawable(R.drawable.np__report_user_button_selector));
        button.setTextColor(activity.getResources().getColor(R.color.np__report_player_button_inactive_text_color));
        int buttonHeight = (int)activity.getResources().getDimension(R.dimen.np__report_player_button_height);
        // AbsListView.LayoutParams are used because the button is returned as the row view itself.
        // The width fills the row and the height comes from a dimension resource.
        button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, buttonHeight));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null)
                    itemListener.onSelected(button, option);
            }
        });
        return  button;
    }

    // interface to be implemented by class handling selection of item
    public static interface ReportPlayerSelectedListener {
        void   onSelected(Button button, NPUserProfile.FlagOption option);
    }
}
