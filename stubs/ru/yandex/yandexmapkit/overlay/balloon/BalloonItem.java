// Stand-in for the Yandex MapKit BalloonItem (map library not served here): the view MapView shows
// over the map when its marker is tapped.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    /** The balloon's view, built by inflateView. */
    public ViewGroup model;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        inflateView(context);
    }

    /** Builds model; subclasses inflate their own layout. */
    public void inflateView(Context context) {
        model = new FrameLayout(context);
    }

    public int compareTo(Object other) {
        return 0;
    }

    /** A click on model's child view viewId calls listener.onBalloonViewClick(this, view). */
    public void setOnBalloonViewClickListener(int viewId, final OnBalloonListener listener) {
        model.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBalloonViewClick(BalloonItem.this, view);
            }
        });
    }
}
