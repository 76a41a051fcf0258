// Stand-in for Google Play services' HitBuilders: EventBuilder puts an event's fields in a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	private HitBuilders() {
	}

	public static class EventBuilder {
		private final Map<String, String> map = new HashMap<String, String>();

		public EventBuilder() {
			map.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}
}
