/*
 * Describes one file in an update: its path, update type and remark. It is written to and read
 * from JSON under the same three keys.
 */
package org.belvatro.xdman.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateItem {
	private String filePath; // 更新文件路径
	private int upType; // 更新类型
	private String remark;

	/**
	 * A JSONException is caught and not rethrown, so callers such as UpdateVersion.toJson get
	 * whatever object was built.
	 */
	public JSONObject toJson() {
		JSONObject js = null;
		try {
			js = new JSONObject("{}");
			js.put("filePath", filePath);
			js.put("upType", upType);
			js.put("remark", remark);
		} catch (JSONException e) {

		}

		return js;
	}

	public void parse(String jsonData) throws Exception {
		JSONObject js = new JSONObject(jsonData);
		if (js != null) {
			if (js.has("filePath")) {
				this.filePath = js.getString("filePath");
			}
			if (js.has("upType")) {
				this.upType = js.getInt("upType");
			}

			if (js.has("remark")) {
				this.remark = js.getString("remark");
			}
		}
	}

	/**
	 * Copies only the path and update type. This item's remark is left as it was.
	 */
	public void copy(UpdateItem upi) {
		setFilePath(upi.filePath);
		setUpType(upi.upType);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setUpType(int upType) {
		this.upType = upType;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getUpType() {
		return upType;
	}

	public String getRemark() {
		return remark;
	}
}
