/*
 * Holds one notice read from JSON and also acts as a container for many. parseArray turns JSON
 * array text into child Notice objects, fills each one with parse, and collects them in
 * noticesList. toJson writes the same keys that parse reads, and toJsonArray maps any list of
 * Notice back to a JSON array, so the two directions round-trip. Keys missing from the input leave
 * their fields at their defaults: null for strings and zero for numbers.
 */
package org.belvatro.xdman.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notice {
	private String title;
	private String color;
	private String url;
	private String language;
	private String version;
	private int verTag = 0;
	private int vipTag = 0;
	private long startTime; // notice start time
	private long endTime; // notice end time
	private int level;

	/**
	 * Raw list of Notice. It stays null until parseArray adds its first element, so an empty input
	 * array leaves it null and callers must check for null.
	 */
	public List noticesList = null;

	/**
	 * Appends rather than replaces, so calling it twice on one instance accumulates both arrays.
	 * If an element fails to parse, the exception propagates and the elements already added stay
	 * in the list.
	 */
	public void parseArray(String str) throws Exception {
		JSONArray jsArr = new JSONArray(str);
		JSONObject jsItem;
		Notice notice;
		for (int i = 0; i < jsArr.length(); i++) {
			jsItem = jsArr.getJSONObject(i);
			notice = new Notice();

			// Each element goes through its string form so that the private parse can build a
			// fresh JSONObject. The child's own noticesList stays null.
			notice.parse(jsItem.toString());
			if (noticesList == null)
				noticesList = new ArrayList();
			noticesList.add(notice);
		}

	}

	/**
	 * Each key is optional and is read only when present. A partial object such as {"title":"x"}
	 * sets title and leaves every other field at its prior value.
	 */
	private void parse(String str) throws Exception {
		JSONObject js = new JSONObject(str);
		if (js != null) {
			if (js.has("title")) {
				this.title = js.getString("title");
			}
			if (js.has("color")) {
				this.color = js.getString("color");
			}
			if (js.has("url")) {
				this.url = js.getString("url");
			}
			if (js.has("language")) {
				this.language = js.getString("language");
			}
			if (js.has("version")) {
				this.version = js.getString("version");
			}
			if (js.has("verTag")) {
				this.verTag = js.getInt("verTag");
			}
			if (js.has("vipTag")) {
				this.vipTag = js.getInt("vipTag");
			}
			if (js.has("startTime")) {
				this.startTime = js.getLong("startTime");
			}
			if (js.has("endTime")) {
				this.endTime = js.getLong("endTime");
			}
			if (js.has("level")) {
				this.level = js.getInt("level");
			}
		}
	}

	/**
	 * Key names must match those read in parse so the output can be parsed back. A null string
	 * field drops its key, since org.json's put removes a key given null.
	 */
	public JSONObject toJson() throws Exception {
		JSONObject js = new JSONObject("{}");
		js.put("title", getTitle());
		js.put("color", getColor());
		js.put("url", getUrl());
		js.put("language", getLanguage());
		js.put("version", getVersion());
		js.put("verTag", getVerTag());
		js.put("vipTag", getVipTag());
		js.put("startTime", getStartTime());
		js.put("endTime", getEndTime());
		js.put("level", getLevel());
		return js;
	}

	/**
	 * Converts the list passed in, not this instance's noticesList. A null list yields an empty
	 * array, and each element must be a Notice or the cast fails.
	 */
	public JSONArray toJsonArray(List noticesList) throws Exception {
		List jsonList = new ArrayList();
		if (noticesList != null) {
			Notice n = null;
			for (int i = 0; i < noticesList.size(); i++) {
				n = (Notice) noticesList.get(i);
				jsonList.add(n.toJson());
			}
		}

		return new JSONArray(jsonList);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVerTag() {
		return verTag;
	}

	public void setVerTag(int verTag) {
		this.verTag = verTag;
	}

	public int getVipTag() {
		return vipTag;
	}

	public void setVipTag(int vipTag) {
		this.vipTag = vipTag;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
