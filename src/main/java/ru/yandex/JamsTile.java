/*
 * Parses a jam-tile XML response into tracks, informers and timing data, while keeping the region
 * and zoom it was requested for. onTagStartWithAttributes sets parseState for the section (1 meta,
 * 2 tracks, 8 informers) and currentTag for the element. onText reads the following text according
 * to currentTag, then resets it. isUpdateDue and isJamsExpired compare the current time with
 * loadTime plus the parsed intervals.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/* 
 * ----------------- BEGIN jams object ---------------------- 
 */
public final class JamsTile extends XmlContentHandler {
	private int parseState, currentTag;
	public long loadTime;
	private long metaTime;
	/**
	 * Stays -1 unless tjam_tracks carries a non-blank error value; JamsOverlay stores only tiles
	 * still at -1.
	 */
	public int errorCode = -1;
	
	private int styleId, streetCategory;
	private float avgSpeed;
	
	/** время актуальности данных в миллис */
	public int jamsExpireMs;
	/**
	 * Both intervals stay 0 when the response lacks them, which makes the tile due and expired
	 * right after loadTime.
	 */
	private int nextUpdateMs;
	
	public JamTrack[] tracks;
	public int trackCount;
	
	public JamInformer[] informers;
	public int informerCount;
	
	/** время данных полученных с сервера */
	public JamsTimestamp meta;
	public final int left, top, width, height;
	public final int serial;
	public byte zoom;
	
	private static int serialCounter = 0;
	
	/**
	 * Конструктор JamsTile.
	 */
	public JamsTile(int zoom, int left, int top, int width, int height) {
		this.zoom = (byte) zoom;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		
		// Each tile takes the next value of a static counter.
		serial = serialCounter++;
		
		// Initial capacities; both arrays double when full, 50 to 100 tracks or 20 to 40
		// informers.
		tracks = new JamTrack[50];
		informers = new JamInformer[20];
		
		loadTime = System.currentTimeMillis();
		metaTime = loadTime;
	}

	@Override
	public void onTagStartWithAttributes(String tag, XmlAttributes attributes) {
		currentTag = 0;
		
		// While parseState is 2, every tag other than track, including meta, is ignored here.
		if(parseState == 2) { 
			if(tag.equals("track")) {
				currentTag = 9;
				try {
					// A bad style_id keeps the previous track's value.
					styleId = Integer.parseInt(attributes.getValue("style_id"));
				} catch(Exception e) {
				}
				
				// Missing, empty or unparsable speed becomes -1, and a missing or bad
				// street_category becomes 1.
				String avg = attributes.getValue("avg_speed");
				if(avg == null || avg.equals("")) {
					avgSpeed = -1;
				} else {
					try {
						avgSpeed = Float.parseFloat(avg);
					} catch (NumberFormatException e) {
						avgSpeed = -1;
					}
				}
				
				
				String categoryString = attributes.getValue("street_category");
				if(categoryString == null || categoryString.equals("")) {
					streetCategory = 1;
				} else {
					try {
						streetCategory = Integer.parseInt(categoryString);
					} catch (NumberFormatException e) {
						streetCategory = 1;
					}
				}
			}
		} else if(tag.equals("tracks")) {
			parseState = 2;
			currentTag = 2;
		} else if(tag.equals("tjam_tracks")) {
			try {
				String error = attributes.getValue("error");
				// A blank error attribute means no error; a non-numeric one leaves errorCode
				// unchanged.
				if(error != null && error.trim().length() > 0) {
					errorCode = Integer.parseInt(error);
				} else {
					errorCode = -1;
				}
			} catch (Exception e) {
			}
			
		} else if(tag.equals("meta")) {
			parseState = 1;
			currentTag = 1;
		} else if(parseState == 1) {
			if(tag.equals("time")) {
				currentTag = 3;
			} else if(tag.equals("next_update")) {
				currentTag = 4;
			} else if(tag.equals("informer_expire_in")) {
				currentTag = 5;
			} else if(tag.equals("jams_expire_in")) {
				currentTag = 6;
			} else if(tag.equals("retry_timeout")) {
				currentTag = 7;
			} else if(tag.equals("jam_informers")) {
				parseState = 8;
				currentTag = 8;
			}
		} else if(parseState == 8 &&  tag.equals("informer")) {
			try {
				// Any missing or malformed attribute throws and only this informer is skipped.
				double lat = Double.parseDouble(attributes.getValue("lat"));
				double lon = Double.parseDouble(attributes.getValue("lon"));
				int jamValue = Integer.parseInt(attributes.getValue("value"));
				String color = attributes.getValue("color");
				
				JamInformer jamInformer = new JamInformer(lat, lon, jamValue, color);
				
				if(informerCount >= informers.length) {
					JamInformer[] newTmp = new JamInformer[informers.length << 1];
					System.arraycopy(informers, 0, newTmp, 0, informers.length);
					informers = newTmp;
				}
				informers[informerCount] = jamInformer;
				informerCount++;
			} catch (Exception e) {
			}
		}
	}
	

	@Override
	public void onTagStart(String tag) {
		// meta is built from metaTime as parsed so far; with no time text read, it equals
		// loadTime.
		if(tag.equals("meta")) {
			parseState = 0;
			meta = new JamsTimestamp(metaTime);
		} else if(tag.equals("jam_informers")) {
			parseState = 0;
		}
	}
	
	@Override
	public void onText(char[] t, int length) {
		/* текст трека разбирается прямо из массива */
		String text = currentTag != 9 ? new String(t, 0, length) : null; 
		
		switch (currentTag) {
		case 3:
			metaTime = Long.parseLong(text);
			break;
			/* время обновления */
		case 4:
			try {
				// Seconds become milliseconds: "120" gives 120000.
				nextUpdateMs = 1000 * Integer.parseInt(text);
			} catch (Exception e) {
				/* пусть будет две минуты */
				nextUpdateMs = 1000 * 120;
			}
			break;
			/* время жизни */
		case 6:
			try {
				jamsExpireMs = 1000 * Integer.parseInt(text);
			} catch (Exception e) {
				/* пусть будет десять минут. */
				jamsExpireMs = 1000 * 600;
			}
			break;
		case 5:
		case 7:
			try { 
				Integer.parseInt(text);
			} catch (Exception e) {
			}
			break;

		case 9:
			try {
				Thread.yield();
				
				// Capacity is estimated as one point per seven characters.
				JamTrack track = new JamTrack(styleId, avgSpeed, streetCategory, length / 7);
				
				int tmpPos = 0;
				boolean haveLat = false;
				GeoPoint p = new GeoPoint();
				
				// Each number's characters, from tmpPos up to a space, go to Utils.a; values
				// alternate latitude then longitude, and a point is added after each longitude.
				// "55.7 37.6 55.8 37.5 " gives two points, and a last number with no trailing
				// space is not read.
				for(int i = 0; i < length; i++) {
					char c = (t[i]);
					if(c == ' ') {
						double coordDouble = Utils.a(t, tmpPos, i);
						if(haveLat) {
							p.setLon(coordDouble);
							track.addPoint(p);
						} else {
							p.setLat(coordDouble);
						}
						
						tmpPos = i + 1;
						haveLat = !haveLat;
					}
				}
				
				if(trackCount >= tracks.length) {
					JamTrack[] newTmp = new JamTrack[tracks.length << 1];
					System.arraycopy(tracks, 0, newTmp, 0, tracks.length);
					tracks = newTmp;
				}
				
				/* стираем ссылку */
				track.owner = null;
				
				tracks[trackCount] = track;
				trackCount++;
			} catch (Throwable e) {
			}
			break;
		}
		
		// Reset so text outside a recognised element is not read with the previous tag's meaning.
		currentTag = 0;
	}
    
    boolean isUpdateDue() {
    	// True once more than nextUpdateMs has passed since loadTime.
    	return System.currentTimeMillis() > loadTime + nextUpdateMs;
    }
    
    boolean isJamsExpired() {
    	return System.currentTimeMillis() > loadTime + jamsExpireMs;
    }
}
