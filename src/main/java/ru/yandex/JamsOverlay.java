/*
 * Draws and manages road-jam data for the map: it downloads a style set once, then downloads jam
 * tiles around the current view and caches them by zoom level. update runs on startup, on map
 * events 3, 6 and 9 and on visibility changes; it drops expired tiles, refreshes the informer and
 * calls requestTile when no fresh tile covers the screen. requestTile keeps one pending position
 * and starts download type 2. onCreateDownloadJob builds the URL, and onFinishDownload parses the
 * body into JamStyles or a JamsTile that onJamsDownloaded stores. The tiles array and
 * pendingRequests are shared by these paths under this object's monitor.
 */
package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController.StartupListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

/* 
 * overlay
 */
public final class JamsOverlay extends Overlay implements StartupListener, OnMapListener, DownloadHandler {

	/** минимальный уровень отображения */
	public static int minZoom = 4;
	private final MapController mapController;
	private final Paint paint;
	
	/** список ожидающих запросов тайлов */
	private final ArrayList pendingRequests;
	/**
	 * Registered with the tiled surface in the constructor so tile rendering can reach this
	 * overlay.
	 */
	private final JamsTileListener tileListener;
	
	/**
	 * Null until a type 1 download parses; while null, requestTile refuses and update asks for
	 * styles instead.
	 */
	private JamStyles jamsData;
	/** уровень -> тайл с загруженными пробками. */
	public final JamsTile[] tiles;
	/**
	 * Last informer handed to the controller; updateInformer keeps it when no tile is found and
	 * skipJams is true.
	 */
	private JamInformer selectedInformer;
	
	/** пробок для отображения нет, пока есть ожидающие запросы или не загружены стили */
	private boolean emptyState;
	/** пробок нет из-за проблем со связью */
	private boolean downloadFailed;
	private boolean visible;

	public JamsOverlay(MapController controller) {
		super(controller);
		
		mapController = controller;
		// Slots 0 to 22 indexed by zoom; world coordinates in this class are scaled by 2^(23 -
		// zoom), and nearest-zoom lookups scan only minZoom to 17.
		tiles = new JamsTile[23];
		pendingRequests = new ArrayList();
		tileListener = new JamsTileListener(this);
		paint = new Paint();
		paint.setAntiAlias(false);
		// These registrations happen before any data exists, so startup, map and render callbacks
		// must cope with null jamsData and empty slots.
		mapController.getTiledSurface().addTileRenderListener(tileListener);
		mapController.getStartupController().addStartupListener(this);
		mapController.addMapListener(this);
	}
	
	protected JamStyles getJamsData() {
		return jamsData;
	}

	/**
	 * @param tile
	 * @return 
	 * не null если найден подходящий либо ближайший по уровню кэш пробок, 
	 * не старший чем minZoom, пересекающийся с тайлом
	 */
	public JamsTile getJamsTile(Tile tile) {
		// Below minZoom no jams are drawn for the tile.
		if(tile.zoom < minZoom)
			return null;
		
		synchronized (this) {
			int tileZoom = tile.zoom;
			JamsTile jamsTile = tiles[tile.zoom];
		
			// With no exact match, the nearest lower cached zoom is taken, then the nearest higher
			// one replaces it only if strictly closer: at zoom 10 with caches at 8 and 11, 2 > 1
			// picks 11, while caches at 9 and 11 keep 9.
			if(jamsTile == null) {
				/* ищем вниз */
				for(int i = tileZoom - 1; i >= minZoom; i--) {
					if(tiles[i] != null) {
						jamsTile = tiles[i];
						break;
					}
				}
				/* ищем вверх */
				for(int i = tileZoom + 1; i <= 17; i++) {
					if(tiles[i] != null) {
						if(jamsTile == null || tileZoom - jamsTile.zoom > tiles[i].zoom - tileZoom)
							jamsTile = tiles[i];
						break;
					}
				}
			}
			
			if(jamsTile != null) {
				// Tile indices shifted left by 7 are scaled into world units by 2^(23 - zoom): at
				// zoom 20, i = 3 gives 384 * 8 = 3072; the width uses tile size times the scale
				// factor.
				float tileZoomFactor = (float) Math.pow(2, 23 - tile.zoom);
				float sizeFactor = Tile.getFactorScaleTile();
				
				int tileLeft = (int) ((tile.i << 7) * tileZoomFactor);
				int tileTop = (int) ((tile.j << 7) * tileZoomFactor);
				int tileWidth = (int) (tileZoomFactor * Tile.getSizeTile() * sizeFactor);
				int tileHeight = tileWidth;
				
				// Both rectangles go to Utils.a; the cached tile is returned only when it answers
				// true, otherwise null.
				if(Utils.a(tileLeft, tileTop, tileWidth, tileHeight, 
						jamsTile.left, jamsTile.top, jamsTile.width, jamsTile.height)) {
					return jamsTile;
				}
			}
		}
		return null;
	}

	private void onJamsDownloaded(JamsTile downloadedTile) {
		synchronized (this) {
			// Only tiles parsed with no error code and with a meta block are stored; any other
			// tile leaves every field unchanged.
			if(downloadedTile != null && downloadedTile.errorCode == -1 && downloadedTile.meta != null) {
				// A newer download replaces whatever was cached for that zoom.
				tiles[downloadedTile.zoom] = downloadedTile;
				
				/* удаляем запрос, покрытый полученным тайлом */
				synchronized (this) {
					// The monitor is reentrant, so the inner lock is already held. The first
					// pending request on this zoom whose point lies strictly inside the tile is
					// removed; a point on the border stays pending.
					for(int i = 0; i < pendingRequests.size(); i++) {
						TilePosition tp = (TilePosition) pendingRequests.get(i);
						if(tp.zoom == downloadedTile.zoom 
							&& tp.x > downloadedTile.left && tp.x < downloadedTile.left + downloadedTile.width 
							&& tp.y > downloadedTile.top && tp.y < downloadedTile.top + downloadedTile.height) {
							pendingRequests.remove(tp);
							break;
						}
					}
				}
				// Cached tiles with an older server time than the new tile are discarded, equal
				// times stay; every stored tile has a meta block, so the dereference holds.
				long newTime = downloadedTile.meta.time;
				for(int i = 0; i < tiles.length; i++) {
					if(tiles[i] != null && tiles[i].meta.time < newTime) {
						tiles[i] = null;
					}
				}
				
				// The informer refresh keeps the previous selection if nothing covers the centre,
				// then a repaint shows the new tracks.
				updateInformer(true);
				mapController.notifyRepaint();
			}
		}
	}
	
	/**
	 * Есть ли ожидающий запрос на том же уровне рядом с позицией.
	 */
	private boolean isTileRequested(TilePosition pos) {
		// The search window is centred on pos and reaches one screen each way in world units: a
		// 480-pixel view at zoom 15 shifts by 8, giving x ± 122880. Bounds are strict and only
		// requests on the same zoom count.
		int screenWidth = mapController.getWidth();
		int screenHeight = mapController.getHeight();
		
		int zoomShift = 23 - pos.zoom;
		int screenWorldWidth = screenWidth << zoomShift;
		int screenWorldHeight = screenHeight << zoomShift;
		
		int screenLeft = (int) (pos.x - screenWorldWidth);
		int screenTop = (int) (pos.y - screenWorldHeight);
		int screenRight = screenLeft + 2 * screenWorldWidth;
		int screenBottom = screenTop + 2 * screenWorldHeight;
		
		synchronized (this) {
			for(Iterator ii = pendingRequests.iterator(); ii.hasNext(); ) {
				TilePosition p = (TilePosition) ii.next();
				if(p.zoom == pos.zoom && p.x > screenLeft && p.x < screenRight && p.y > screenTop && p.y < screenBottom)
					return true;
			}
		}		
		return false;
	}

	private void requestTile(TilePosition position) {
		// Nothing is requested without styles, below minZoom, or with a pending request near this
		// spot on the same zoom.
		if(jamsData == null || position.zoom < minZoom || isTileRequested(position))
			return;
		
		// Downloader.b must exist and answer true from a for the "semaphores" key at this zoom.
		if(Downloader.b == null || !Downloader.b.a("semaphores", position.zoom)) 
			return;
		
		Downloader.b.f.get("semaphores");
		
		if(getMapController().getWidth() == 0 || getMapController().getHeight() == 0)
			return;
		
		synchronized(this) {
			// Clearing first keeps at most one pending request, and a newer position replaces the
			// older one.
			this.pendingRequests.clear();
			this.pendingRequests.add(position);
		}
		
		// Type 2 leads to onCreateDownloadJob, which reads the map position again at that moment
		// instead of using position.
		mapController.getDownloader().downloadProccess(this, 2);
	}

	/**
	 * вызывается на смену позиции и старте. запрашивает АПИ или обновляет если скачан тайл с протухшими или нет данными.
	 * обновляет информер.
	 */
	public void update(boolean forceUpdate) {
		// With styles missing and the layer visible, only the style download starts; when hidden,
		// the method goes on and requestTile later refuses for lack of styles.
		if(jamsData == null && isVisible()) {
			// если на уровне загрузки открыт слой, загрузим стили
			mapController.getDownloader().downloadProccess(this, 1);
			return;
		}
		
		JamsTile jamsTile = null;
		
		/* получить значение текущего масштаба */
		int mapPositionX, mapPositionY, zoomLevel;
		MapModel mapModel = mapController.getMapModel();
		synchronized (mapModel) {
			mapPositionX = mapModel.getX();
			mapPositionY = mapModel.getY();
			
			zoomLevel = mapModel.getZoom();
			mapController.getMapRotator();
		}
		
		boolean tilesUpdated = false;
		jamsTile = tiles[zoomLevel];
		// Expiry of the current zoom's tile triggers a sweep that drops every expired tile at all
		// zooms.
		if(jamsTile != null && jamsTile.isJamsExpired()) {
			synchronized (this) {
				for(int i = 0, len = tiles.length; i < len; i++) {
					if(tiles[i] != null && tiles[i].isJamsExpired()) {
						tiles[i] = null;
					}
				}
			}
			tilesUpdated = true;
		}
		
		// After tiles are dropped, passing false lets updateInformer clear the selection when
		// nothing covers the centre, and the repaint removes stale tracks.
		if(!tilesUpdated)
			updateInformer(true);
		else {
			updateInformer(false);
			mapController.notifyRepaint();
		}
		
		// A hidden layer refreshes informer state but downloads nothing unless forced.
		if(!forceUpdate && !isVisible())
			return;
		
		/* пробки есть */
		if(!forceUpdate && jamsTile != null && !jamsTile.isUpdateDue()) {
			/* но нет актуальных для текущей карты */
			boolean needUpdate = false;
			// A tile not yet due is kept unless the screen rectangle fails the Utils.a check
			// against its bounds; below minZoom no request follows.
			if(zoomLevel >= minZoom) {
				int screenWidth = mapController.getWidth();
				int screenHeight = mapController.getHeight();
				
				int zoomShift = 23 - zoomLevel;
				int screenRegionWidth = screenWidth << zoomShift;
				int screenRegionHeight = screenHeight << zoomShift;

				// The screen rectangle is centred on the map position: a 1000-unit-wide region
				// around x = 5000 starts at 4500.
				long screenLeft = (long) (mapPositionX - (screenRegionWidth >> 1));
				long screenTop = (long) (mapPositionY - (screenRegionHeight >> 1));
				
				if(!Utils.a(screenLeft, screenTop, screenRegionWidth, screenRegionHeight, 
						jamsTile.left, jamsTile.top, jamsTile.width, jamsTile.height)) {
					needUpdate = true;
				}
			}
			if(!needUpdate)
				return;
		}
		
		// Reached when forced, when no tile exists for this zoom, when it is due, or when it
		// misses the screen.
		requestTile(new TilePosition(mapPositionX, mapPositionY, zoomLevel));
	}

	/**
	 * Обновляет информер на кнопке и отображение поп-апа
	 */
	public void updateInformer(boolean skipJams) {
		JamsTile tile = null;
		
		if(isVisible()) {
			try {
				int mapPositionX = mapController.getMapModel().getX();
				int mapPositionY = mapController.getMapModel().getY();
				
				int zoom = mapController.getMapModel().getZoom();
				// Same nearest-zoom search as getJamsTile, but the map centre itself must lie
				// within the tile's bounds, edges included.
				if(zoom >= minZoom) {
					tile = tiles[zoom];
					
					if(tile == null) {
						for(int i = zoom - 1; i >= minZoom; i--) {
							if(tiles[i] != null) {
								tile = tiles[i];
								break;
							}
						}
						for(int i = zoom + 1; i <= 17; i++) {
							if(tiles[i] != null) {
								if(tile == null || zoom - tile.zoom > tiles[i].zoom - zoom)
									tile = tiles[i];
								break;
							}
						}
					}
					if(tile != null) {
						if(mapPositionX < tile.left || mapPositionX > tile.left + tile.width
								|| mapPositionY < tile.top || mapPositionY > tile.top + tile.height) {
							tile = null;
						}
					}
				}
			} catch (Throwable t) {
				tile = null;
			}
			
			JamInformer informer = null;
			if(tile != null) {
				if(tile.informerCount > 0) {
					selectedInformer = tile.informers[0];
					GeoPoint current = mapController.getMapModel().getPosition().toGeoPoint();
					int closest = -1;
					double minDistance = Double.MAX_VALUE;
					// Picks the informer nearest to the map centre by CoordConversion.getDistance;
					// null slots are skipped and a tie keeps the earlier one.
					for(int i = 0; i < tile.informerCount; i++) {
						if(tile.informers[i] != null) {
							double distance = CoordConversion.getDistance(current.getLat(), current.getLon(), 
									tile.informers[i].latitude, tile.informers[i].longitude);
							if(distance < minDistance) {
								minDistance = distance;
								closest = i;
							}
						}
					}
					
					if(closest >= 0) {
						informer = tile.informers[closest];
					}
				}
				// A covering tile with no informers clears the selection.
				selectedInformer = informer;
			} else if(!skipJams) {
				// Without a tile, skipJams false clears the selection while true keeps the old
				// one.
				selectedInformer = null;
			}
		}
		
		/* отображать нечего, а запросы ещё ожидают ответа или стили не загружены */
		emptyState = tile == null && selectedInformer == null && (!pendingRequests.isEmpty() || jamsData == null) && isVisible();
		
		// emptyState is false whenever the layer is hidden; the controller still gets the current
		// selection and a repaint on every call.
		mapController.jamsInformerIsUpdated(selectedInformer);
		mapController.notifyRepaint();
	}
    
    /**
     * Возвращает пустое состояние
     */
    public boolean isEmpty() {
    	return emptyState;
    }
    
    /**
     * Возвращает текущее состояние проблемы доступа к пробкам
     */
    public boolean isDownloadFailed() {
		return downloadFailed;
	}

	@Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Вызывается при запуске загрузки. реализация {@link ru.yandex.yandexmapkit.net.DownloadHandler}
     * @param downloadType Тип загрузки. Определяет для загрузки каких данных надо создать {@link ru.yandex.yandexmapkit.net.DownloadJob}
     */
	@Override
    public DownloadJob onCreateDownloadJob(int downloadType) {
    	// Type 1 builds the style URL, type 2 the jam URL for the current view; any other type
    	// returns null.
    	switch (downloadType) {
		case 1:
			StringBuilder indexUrl = new StringBuilder(Downloader.getServer(7));
			indexUrl.append("/tjamstyles.gz");
			
			return new DownloadJob(downloadType, indexUrl.toString(), this);
			
		case 2:
			TilePosition p = mapController.getMapModel().getPosition();
			// Slots hold zoom, left, top, width and height of the requested region; slot 5 stays
			// 0.
			int[] tilestats = new int[6];
			tilestats[0] = p.zoom;

			Point pp = new Point();
			
			int screenWidth = mapController.getWidth();
			int screenHeight = mapController.getHeight();
			
			int zoomShift = 23 - p.zoom;
			int screenRegionWidth = screenWidth << zoomShift;
			int screenRegionHeight = screenHeight << zoomShift;
			
			// The region starts one screen further left and up than the visible one and ends one
			// screen past it, spanning three screens: a 1000-unit screen at x = 5000 gives left
			// 3500, right 6500, width 3000.
			int screenLeft = p.x - (screenRegionWidth >> 1);
			int screenTop = p.y - (screenRegionHeight >> 1);
			int screenWidth3 = 2 * screenRegionWidth;
			int screenHeight3 = 2 * screenRegionHeight;

			/* область загрузки */
			pp.x = screenLeft - screenRegionWidth;
			pp.y = screenTop - screenRegionHeight;
			
			tilestats[1] = (int) pp.x;
			tilestats[2] = (int) pp.y;
			GeoPoint tl = CoordConversion.toLL(pp);
			pp.x = screenLeft + screenWidth3;
			pp.y = screenTop + screenHeight3;

			tilestats[3] = (int) pp.x - tilestats[1];
			tilestats[4] = (int) pp.y - tilestats[2];
			GeoPoint br = CoordConversion.toLL(pp);

			String host = Downloader.getServer(7);
			String tl_lat = Utils.a(tl.getLat());
			String tl_lon = Utils.a(tl.getLon());
			String br_lat = Utils.a(br.getLat());
			String br_lon = Utils.a(br.getLon());
			
			// The four coordinate strings and zoom, concatenated, go with the device UUID bytes to
			// Downloader.a; its long result is sent as packetid.
			long packetId = Downloader.a(new StringBuilder(50).append(tl_lat).append(tl_lon)
					.append(br_lat).append(br_lon).append(p.zoom).toString().getBytes(), Downloader.getUUIDBytes());
			
			StringBuilder url = new StringBuilder(host);
			url.append("/jamsvec?zoom=").append(p.zoom)
				.append("&tl_lat=").append(tl_lat)
				.append("&tl_lon=").append(tl_lon)
				.append("&br_lat=").append(br_lat)
				.append("&br_lon=").append(br_lon)
				.append("&packetid=").append(packetId)
				.append("&gzip").append("&betajams");
			
			DownloadJob jamjob = new DownloadJob(downloadType, url.toString(), this);
			
			// onFinishDownload builds the JamsTile bounds from the int[] it gets back through
			// loadJob.i().
			jamjob.a(tilestats);
			
			return jamjob;
		default:
			break;
		}
    	
    	return null;
	}
    /**
     * Вызывается, когда загрузка завершена.
     * Содержимое данных тут нужно разобрать.
     * 
     * @param loadJob
     * @param success
     */
	@Override
	public boolean onFinishDownload(DownloadJob loadJob, boolean success) {
		InputStream is;
		
		// The body is parsed only when f() returns 200 and k() is non-null; otherwise pending
		// requests are cleared so a later update can ask again.
		if(loadJob.f() == 200 && loadJob.k() != null) {
			is = new ByteArrayInputStream(loadJob.k());
		} else {
			// Once true, the failure flag stays true until a usable response, and c() reaching 4
			// sets it; a hidden layer resets it to false.
			downloadFailed = isVisible() && (downloadFailed || loadJob.c() >= 4);
			synchronized (this) {
				pendingRequests.clear();
			}
			updateInformer(true);
			return false;
		}
		
		downloadFailed = false;
		
		// j() selects the branch by the type the job was created with: 1 for styles, 2 for a jam
		// tile.
		switch (loadJob.j()) {
		case 1:
			try {
				if(loadJob.k() != null) {
					// The body is wrapped in GZIPInputStream only when Utils.a accepts the bytes;
					// otherwise it is read as is.
					if(Utils.a(loadJob.k()))
						is = new GZIPInputStream(is);
	
					jamsData = new JamStyles();
					XmlParser.parse(jamsData, new XmlInputReader(is));
					
					// With styles now present, a visible layer requests a tile for the current
					// position straight away.
					if(isVisible())
						requestTile(mapController.getMapModel().getPosition());
					
					return true;
				} else {
					is = null;
				}
			} catch (Throwable t) {
				// Unparsable styles leave jamsData null, so the next visible update downloads them
				// again.
				jamsData = null;
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			// A job reported as successful whose body could not be used still marks the download
			// as failed.
			if (success) {
				downloadFailed = true;
			}
			return false;
		case 2:
			try {
				if (loadJob.k() != null) {
					if (Utils.a(loadJob.k()))
						is = new GZIPInputStream(is);
					
					int[] tilestats = (int[]) loadJob.i();
					// Bounds come from the int[] attached when the job was created, so the tile
					// covers the requested region.
					JamsTile tile = new JamsTile(tilestats[0],
							tilestats[1], tilestats[2], tilestats[3], tilestats[4]);
					XmlParser.parse(tile, new InputStreamReader(is));
					
					onJamsDownloaded(tile);
					
					return true;
				}
			} catch (Throwable t) {
				// A tile that fails to parse leaves no request pending, so it can be asked for again.
				synchronized (this) {
					pendingRequests.clear();
				}
			} finally {
				if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
			if (success) {
				downloadFailed = true;
			}
			return false;
		}
		return false;
	}

	@Override
	public void onMapActionEvent(MapEvent event) {
		// Only map messages 3, 6 and 9 trigger an update; the rest are ignored.
		switch (event.getMsg()) {
		case 3:
		case 6:
		case 9:
			update(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartDownload(int downloadType) {
		
	}

	@Override
	public void onStartup(StartupInfo startupInfo) {
		// Startup runs the same update as a map event, which starts the style download if the
		// layer is visible.
		update(false);
	}
	
	@Override
	public synchronized void setVisible(boolean show) {
		// Showing the layer calls update at once, so styles or tiles are requested without waiting
		// for a map event.
		visible = show;
		update(false);
		mapController.notifyRepaint();
	}
	
}
