// Stand-in for the Yandex MapKit MapLayer (map library not served here): one of the map's layers;
// MapView tells them apart by their place in MapController.getListMapLayer().
package ru.yandex.yandexmapkit.map;

public class MapLayer {
}
