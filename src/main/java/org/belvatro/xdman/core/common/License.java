/*
 * Holds a license code and account data reported by the server as public serializable fields.
 * server_status defaults to 1, and expired() checks end_time against the current clock in
 * milliseconds.
 */
package org.belvatro.xdman.core.common;

import java.io.Serializable;

/**
 * 该类保存了当前客户输入的激活码,以及服务器返回的对应的账号和状态等标志.
 *
 */
public class License implements Serializable {

	private static final long serialVersionUID = -3899059297123673967L;
	/** 激活码 */
	public String license_code;
	/** 该激活码所属用户,由服务器返回 */
	public String userid;
	/** 激活码状态 */
	public int license_status;
	/** 服务器状态 */
	public int server_status = 1;
	/** 激活码开始和结束时间 */
	public long start_time, end_time;
	/** VIP剩余时长 */
	public int vip_time;

	public License() {
	}

	/**
	 * Copies the code, license status and both times, resets server_status to 1, and leaves userid
	 * and vip_time at their defaults.
	 */
	public License(License lc) {
		this.license_code = lc.license_code;
		this.license_status = lc.license_status;
		this.start_time = lc.start_time;
		this.end_time = lc.end_time;
		this.server_status = 1;
	}

	/**
	 * 根据结束时间判断license状态
	 * 
	 * @return 结束时间未到返回true,已到返回false
	 */
	public boolean expired() {
		// An end_time of 0 is always in the past, so a license without an end time gives false.
		if (end_time < System.currentTimeMillis()) {
			return false;
		} else {
			return true;
		}
	}
}
