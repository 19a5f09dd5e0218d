/*
 * Saves the chosen picture quality as an integer index in preferences and reads it back, falling
 * back to a valid option. The enum maps display names and indexes to options, and returns smooth
 * for anything it does not know.
 */
package cn.selvilix.streaming.data;

import cn.selvilix.streaming.util.PreferenceManager;

public class Quality {
	private final static String KEY_QUALITY = "KEY_QUALITY";

	/*
	 * 画质设置
	 */
	public static enum QualityOptions {
		QualityOptionSmooth("流畅", 1), QualityOptionHigh("高清", 2);

		private String name;
		private int index;

		private QualityOptions(String name, int index) {
			this.name = name;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		/**
		 * An unknown or null name matches nothing and returns smooth.
		 */
		public static QualityOptions getOptions(String name) {
			for (QualityOptions s : values()) {
				if (s.name.equals(name)) {
					return s;
				}
			}

			return QualityOptions.QualityOptionSmooth;
		}

		public static QualityOptions getOptions(int index) {
			for (QualityOptions s : values()) {
				if (s.index == index) {
					return s;
				}
			}

			return QualityOptions.QualityOptionSmooth;
		}
	}

	public static void setOption(QualityOptions option) {
		// Only the index is stored, not the name.
		PreferenceManager.getInstance().save(KEY_QUALITY, option.index);
	}

	public static int option() {
		int index = PreferenceManager.getInstance().retriveIntPreference(KEY_QUALITY);
		// Anything outside 1–2 is treated as smooth; for example, a stored 0 or 3 returns 1, and a
		// stored 2 returns 2.
		if (index < QualityOptions.QualityOptionSmooth.getIndex() || index > QualityOptions.QualityOptionHigh.getIndex()) {
			return QualityOptions.QualityOptionSmooth.getIndex();
		}

		return index;
	}
}
