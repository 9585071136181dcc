/* Stand-in for the Pushwoosh SDK's tag set (see com.pushwoosh.Pushwoosh): named values. */
package com.pushwoosh.tags;

import java.util.HashMap;
import java.util.Map;

public final class TagsBundle {
	private final Map<String, Object> map;

	public TagsBundle(Map<String, Object> map) {
		this.map = map;
	}

	public int getInt(String key, int defaultValue) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	public static final class Builder {
		private final Map<String, Object> map = new HashMap<>();

		public Builder putInt(String key, int value) {
			map.put(key, value);
			return this;
		}

		public TagsBundle build() {
			return new TagsBundle(new HashMap<>(map));
		}
	}
}
