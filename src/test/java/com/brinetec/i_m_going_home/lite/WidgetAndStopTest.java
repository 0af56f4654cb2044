/*
 * Checks two paths outside the guidance logic. A widget created for the provider shows the target
 * name stored in the settings file and the not-calculated distance text. A tap on the guidance
 * service's foreground notification starts the stop service, which then stops the guidance service
 * and FineTarget, in that order, and finally stops itself.
 */
package com.brinetec.i_m_going_home.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndStopTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetUpdateShowsStoredTarget() {
        // Only the name is stored; the widget needs no coordinates to show it.
        app.getSharedPreferences("com.brinetec.settings", Context.MODE_PRIVATE).edit()
                .putString("namedomIN", "Cabin").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget runs the provider's update, so the view fetched next already holds the
        // provider's RemoteViews.
        int widget = shadowOf(widgets).createWidget(widdget_raus.class, R.layout.widget_initial_layout);
        View view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Cabin", ((TextView) view.findViewById(R.id.textTargetWidget)).getText().toString());
        // No fix has arrived yet, so the distance line shows the app's not-calculated string.
        assertEquals(app.getString(R.string.Distance_not_calculated),
                ((TextView) view.findViewById(R.id.textDomWidget)).getText().toString());
    }

    @Test
    public void notificationTapStopsBothServices() throws Exception {
        // Permission and an enabled GPS provider reproduce a normal start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only create() is run; the foreground notification already exists after it.
        ServisGoHome guide = Robolectric.buildService(ServisGoHome.class, new Intent(app, ServisGoHome.class)).create().get();
        PendingIntent tap = shadowOf(guide).getLastForegroundNotification().contentIntent;
        tap.send();
        // Lets the main looper deliver what the sent intent queued before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, stop_GPS_go_home_point_service.class), started.getComponent());

        ServiceController<stop_GPS_go_home_point_service> stop =
                Robolectric.buildService(stop_GPS_go_home_point_service.class, started).create().startCommand(0, 1);
        // getNextStoppedService hands out stops in the order they were made, so these two lines
        // also check the order.
        assertEquals(new ComponentName(app, ServisGoHome.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(new ComponentName(app, FineTarget.class), shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(shadowOf(stop.get()).isStoppedBySelf());
    }
}
