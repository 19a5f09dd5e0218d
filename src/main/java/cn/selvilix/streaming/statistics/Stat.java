package cn.selvilix.streaming.statistics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One statistics event: its type and named fields, kept in the order they were put.
 */
public class Stat {
	private Map<String, String> mFields = new LinkedHashMap<String, String>();

	public Stat(String type) {
		putString("type", type);
	}

	public void putLong(String key, long value) {
		mFields.put(key, String.valueOf(value));
	}

	/**
	 * A null value leaves the field unset.
	 */
	public void putString(String key, String value) {
		if (value != null) {
			mFields.put(key, value);
		}
	}

	public boolean contains(String key) {
		return mFields.containsKey(key);
	}

	/**
	 * The fields, type first, as a URL-encoded query: type=sdk_launch&result=0&...
	 */
	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> field : mFields.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
