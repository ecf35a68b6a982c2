// Stand-in for the support library's Preference : a row with a
// title and a summary.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    final Context context;
    final SharedPreferences preferences;
    final String key;
    final CharSequence title;
    CharSequence summary;
    TextView summaryView;

    Preference(Context context, SharedPreferences preferences, String key, CharSequence title) {
        this.context = context;
        this.preferences = preferences;
        this.key = key;
        this.title = title;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    void onClick() {
    }

    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setId(android.R.id.title);
        titleView.setText(title);
        summaryView = new TextView(context);
        summaryView.setId(android.R.id.summary);
        summaryView.setText(summary);
        row.addView(titleView);
        row.addView(summaryView);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap calls onClick alone, with no enabled check and no click listener, unlike
                // the support library's click handling.
                Preference.this.onClick();
            }
        });
        return row;
    }
}
