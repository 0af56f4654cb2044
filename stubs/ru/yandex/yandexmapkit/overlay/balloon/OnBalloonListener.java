// Stand-in for the Yandex MapKit OnBalloonListener (map library not served here).
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {
    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);

    void onBalloonViewClick(BalloonItem balloonItem, View view);
}
