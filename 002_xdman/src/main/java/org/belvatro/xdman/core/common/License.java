package org.belvatro.xdman.core.common;

import java.io.Serializable;

public class License implements Serializable{
	private static final long serialVersionUID = -3899059297123673967L;
	public String license_code;
	public int license_status;
	public int server_status=1;
	public long start_time;
	public long end_time;
	
	public License(){
		
	}
	
	public License(License lc){
		this.license_code=lc.license_code;
		this.license_status=lc.license_status;
		this.start_time=lc.start_time;
		this.end_time=lc.end_time;
		this.server_status=1;
	}
}
