/*
 * Shared constants; ERROR is the status text a failed ConnectionManager shows.
 */
package org.belvatro.xdman.core.common;

public interface IXDMConstants {
	/** 下载失败时的状态文字 */
	String ERROR = "下载失败";
}
