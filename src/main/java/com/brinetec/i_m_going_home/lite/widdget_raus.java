package com.brinetec.i_m_going_home.lite;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Home screen widget; ServisGoHome writes the distance into it while guiding, an update shows the
 * stored target's name.
 */
public class widdget_raus extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Same file and keys that NoteEdit writes; nohomee shows until a target is saved.
        String nemedom = context.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE)
                .getString("namedomIN", context.getString(R.string.nohomee));
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial_layout);
        remoteViews.setTextViewText(R.id.textTargetWidget, nemedom);
        // One RemoteViews is applied to every instance of the widget.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
