/*
 * Immutable record of one jam informer: coordinates, a score and a numeric color code derived from
 * a color name.
 */
package ru.yandex;

public final class JamInformer {
	public final double latitude, longitude;
	public final int score, colorCode;
	
	
	JamInformer(double latitude, double longitude, int score, String color) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.score = score;
		
		// Red, yellow and green give 1, 2 and 3; null, "false" or any other name keeps 6.
		int c = 6;
		if("red".equals(color))
			c = 1;
		else if("yellow".equals(color))
			c = 2;
		else if("green".equals(color))
			c = 3;
		else if("false".equals(color))
			c = 6;
		
		colorCode = c;
		
		StringBuilder sb = new StringBuilder(11);
		
		if(this.score < 0 || colorCode == 0) {
			sb.append("нет данных");
		} else {
			sb.append("балл");

			if(this.score >= 2 && this.score <= 4) {
				sb.append("а");
			} else if(this.score == 0 || this.score >= 5) {
				sb.append("ов");
			}
		}
		
		sb.toString();
	}
}
