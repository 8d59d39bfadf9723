/*
 * Represents one release: its version text, time, types, remark and a list of UpdateItem files.
 * toJson and parse are inverses, and both store the item list as a string holding a JSON array
 * rather than as a nested array. merge folds a later version into this one, matching files by path
 * through selectItem, which also backs findItem and deleteItem.
 */
package org.belvatro.xdman.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersion {
	public String upVersion; // 更新版本号
	private long upTime; // 发布时间
	private int versiontype; // 版本类型
	private int uptype; // 更新类型
	private String upRemark; // 版本更新说明

	public List updateItemList; // 更新文件清单

	public JSONObject toJson() {
		JSONObject js = null;
		try {
			js = new JSONObject("{}");
			js.put("upVersion", upVersion);
			js.put("upTime", upTime);
			js.put("versiontype", versiontype);
			js.put("uptype", uptype);
			js.put("upRemark", upRemark);
			// A null list omits the key, while an empty list writes the string "[]".
			if (updateItemList != null) {
				JSONArray jsa = new JSONArray();

				for (int i = 0; i < updateItemList.size(); i++) {
					UpdateItem upItem = (UpdateItem) updateItemList.get(i);
					jsa.put(upItem.toJson());
				}
				// Stored as text, so parse must read this key with getString and re-parse it.
				// Changing either side alone breaks the round trip.
				js.put("updateItemList", jsa.toString());
			}
		} catch (JSONException e) {

		}

		return js;
	}

	public void parse(String jsonData) throws Exception {
		JSONObject js = new JSONObject(jsonData);
		if (js != null) {
			if (js.has("upVersion")) {
				this.upVersion = js.getString("upVersion");
			}
			if (js.has("upTime")) {
				this.upTime = js.getLong("upTime");
			}
			if (js.has("versiontype")) {
				this.versiontype = js.getInt("versiontype");
			}

			if (js.has("uptype")) {
				this.uptype = js.getInt("uptype");
			}

			if (js.has("upRemark")) {
				this.upRemark = js.getString("upRemark");
			}
			// Items are appended to any list already held. An empty array leaves a null list null.
			if (js.has("updateItemList")) {
				JSONArray jsa = new JSONArray(js.getString("updateItemList"));
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jsItem = jsa.getJSONObject(i);
					UpdateItem upItem = new UpdateItem();
					upItem.parse(jsItem.toString());
					if (updateItemList == null)
						updateItemList = new ArrayList();
					updateItemList.add(upItem);
				}
			}
		}
	}

	/**
	 * Shallow copy: the list is new but holds the same UpdateItem objects, so changing an item
	 * through either version affects both. A null source list keeps this version's list as it was.
	 */
	public UpdateVersion copy(UpdateVersion upv) {
		setUpVersion(upv.getUpVersion());
		setUpTime(upv.getUpTime());
		setVersiontype(upv.getVersiontype());
		setUptype(upv.getUptype());
		setUpRemark(upv.getUpRemark());
		if (upv.updateItemList != null) {
			List list = new ArrayList();
			for (int i = 0; i < upv.updateItemList.size(); i++) {
				UpdateItem upNewitem = (UpdateItem) upv.updateItemList.get(i);
				list.add(upNewitem);
			}
			updateItemList = list;
		}
		return this;
	}

	public void merge(UpdateVersion upv) {
		// 先将更新说明 合并
		String mergerRemark = getUpRemark() + upv.getUpRemark();
		setUpRemark(mergerRemark);

		if (upv.updateItemList == null)
			return;

		for (int i = 0; i < upv.updateItemList.size(); i++) {
			UpdateItem upNewitem = (UpdateItem) upv.updateItemList.get(i);
			// An unmatched path is added as a copy, which carries the path and type but not the
			// remark. A matched path has its type and remark overwritten. If upv has two entries
			// with one path, the second finds the first, just added, and overwrites it.
			UpdateItem upOlditem = findItem(upNewitem.getFilePath());

			if (upOlditem == null) {
				upOlditem = new UpdateItem();
				upOlditem.copy(upNewitem);

				// 将新文件 添加到列表
				if (updateItemList == null)
					updateItemList = new ArrayList();
				updateItemList.add(upOlditem);
			} else {
				upOlditem.setUpType(upNewitem.getUpType());
				upOlditem.setRemark(upNewitem.getRemark());
			}
		}
	}

	public UpdateItem findItem(String filePath) {
		return selectItem(filePath, false);
	}

	public void deleteItem(String filePath) {
		selectItem(filePath, true);
	}

	public UpdateItem selectItem(String filePath, boolean delete) {
		UpdateItem upItem = null;

		if ((updateItemList == null) || (updateItemList.size() == 0))
			return null;

		// Scanning from the end means the last entry with a matching path wins, and removing at
		// index i does not shift entries still to be visited. filePath must not be null, since
		// equals is called on it.
		for (int i = updateItemList.size() - 1; i >= 0; i--) {
			upItem = (UpdateItem) this.updateItemList.get(i);
			if (filePath.equals(upItem.getFilePath())) {

				// Deletion removes only the match found nearest the end, and the method then
				// returns null.
				if (delete) {
					updateItemList.remove(i);
					upItem = null;
					break;
				} else
					break;
			}
		}

		// no matching path: return nothing rather than the last item examined
		if (upItem != null && !filePath.equals(upItem.getFilePath()))
			upItem = null;

		return upItem;
	}

	public void setUpVersion(String upVersion) {
		this.upVersion = upVersion;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}

	public void setUpRemark(String upRemark) {
		this.upRemark = upRemark;
	}

	public void setVersiontype(int versiontype) {
		this.versiontype = versiontype;
	}

	public void setUptype(int uptype) {
		this.uptype = uptype;
	}

	public String getUpVersion() {
		return upVersion;
	}

	public long getUpTime() {
		return upTime;
	}

	public String getUpRemark() {
		return upRemark;
	}

	public int getVersiontype() {
		return versiontype;
	}

	public int getUptype() {
		return uptype;
	}

}
