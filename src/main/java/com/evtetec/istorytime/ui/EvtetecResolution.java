package com.evtetec.istorytime.ui;

/**
 * The sets of book coordinates and art that the web service offers, each named by its size.
 * A book's plist gives each layer's position, container and touch area per resolution.
 */
public enum EvtetecResolution {
	RES_1024x768(1024, 768),
	RES_2048x1536(2048, 1536);

	public static class Resolution {
		private final int width;
		private final int height;

		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	private final Resolution resolution;

	EvtetecResolution(int width, int height) {
		resolution = new Resolution(width, height);
	}

	public Resolution getResolution() {
		return resolution;
	}

	public String getApiString() {
		return resolution.getWidth() + "x" + resolution.getHeight();
	}

	public String getPositionString() {
		return "position_" + getApiString();
	}

	public String getContainerString() {
		return "container_" + getApiString();
	}

	public String getTouchString() {
		return "touch_" + getApiString();
	}
}
