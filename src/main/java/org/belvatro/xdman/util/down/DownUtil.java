/*
 * Static helpers for a downloader that talks to one fixed file-host server. isMidUrl recognises
 * share-page links, and parseMidUrl turns them into a downloader request URL. buildRequestParam
 * attaches the machine's MAC, an optional license code and hash tokens, and getPageContent sends
 * the request and maps the prefixed text reply to a {kind, value} pair. The MAC lookup is cached
 * in a static field after the first success, and each dowords token costs one extra request to
 * fetch the server's IP. The remaining methods handle file names, CDN hosts and pasted
 * thunder/flashget/qqdl links.
 */
package org.belvatro.xdman.util.down;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.gui.MainWindow;

public class DownUtil {
	/**
	 * Salt mixed into every MD5 token built below.
	 */
	private static final String KEY ="YOUR_SALT_HERE";
	/**
	 * Cache for getUniqueIdentifier; stays null until one lookup succeeds, so a failed lookup is
	 * retried on the next call.
	 */
	private static String mac=null;
	public static boolean isdebug=false;
	/**
	 * Each host is wrapped in ';' so isMidUrl can test whole names with indexOf(";"+host+";"); a
	 * plain "yunfile.com" check would also match a host such as "xyunfile.com".
	 */
	public static String MID_HOST=";filemarkets.com;needisk.com;yfdisk.com;www.needisk.com;www.filemarkets.com;www.yfdisk.com;yunfile.com;"
			+"page1.yunfile.com;page2.yunfile.com;page3.yunfile.com;";
	/*****
	 * 解析中间页url，生成下载请求地址
	 */
	public static String parseMidUrl(String inputurl) throws Exception{
		String result=null;
		URL url=null;
		try {
			url = new URL(inputurl);
		} catch (MalformedURLException ex) {
			throw new Exception("The url is error!");
		}
		String host=url.getHost();
		String path=url.getPath();
		//TODO 强制走这个路线
		host="page1.yunfile.com";
		result="http://"+host+"/view?module=downLoader&vr="+MainWindow.version+"&";
		
		// split keeps the empty string before the leading '/', so "/fs/abc" gives ["", "fs",
		// "abc"] and the id is paths[2].
		if(path.toLowerCase().indexOf("/fs/")==0){
			String paths[]=url.getPath().split("/");
			if(paths.length<3) throw new Exception("The url is error");
			result+="fixufid="+paths[2];
		}else if(path.toLowerCase().indexOf("/file/show/")==0&&path.indexOf(".html")>0){
			String paths[]=url.getPath().split("/");
			if(paths.length<5) throw new Exception("The url is error");
			result+="userId="+paths[3]+"&fileId="+paths[4].replace(".html", "");
		}else if(path.toLowerCase().indexOf("/file/")==0){
			String paths[]=url.getPath().split("/");
			if(paths.length<4) throw new Exception("The url is error");
			result+="userId="+paths[2]+"&fileId="+paths[3];
		}else{
			throw new Exception("The url is error!");
		}
		result+="&action=download";
		return result;
	}
	public static boolean isMidUrl(String inputurl){
		URL url=null;
		try {
			url = new URL(inputurl);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return false;
		}
		String host=url.getHost().toLowerCase();
		if(MID_HOST.indexOf(";"+host+";")==-1) {
			return false;	
		}
		String path=url.getPath().toLowerCase();
		// "/file/show/..." pages also pass here, since they start with "/file/" and have at least
		// 4 parts.
		if(path.indexOf("/file/")==0){
			String paths[]=url.getPath().split("/");
			if(paths.length<4) return false;
			return true;
		}else if(path.indexOf("/fs/")==0){
			String paths[]=url.getPath().split("/");
			if(paths.length<3) return false;
			return true;
		}else{
			return false;
		}
	}
	//result[0]=命名
	//result[1]=内容
	public static String[] getPageContent(String pageUrl,
			Map<String, String> params ) throws Exception{
		// Filled with {kind, value}; every branch below sets both slots, so callers switch on
		// result[0].
		String result[]={"",""};
 
		HttpRequester request=new HttpRequester();
		request.setDefaultContentEncoding("UTF-8");
		HttpRespons hr = request.sendGet(pageUrl,params,null);
		System.out.println("getHost: "+hr.getHost());
		System.out.println("getcode: "+hr.getCode());
		System.out.println("getContent(): "+hr.getContent());
		if(hr.getCode() == 200){
			String responseContent = hr.getContent().trim();
			// The reply is a single "prefix:value" string, and the first matching prefix decides
			// the kind; validImgUrl values are host-relative, so the response host is prepended.
			if(hr.getContent().indexOf("validImgUrl:")==0){
				result[0]="validImgUrl";
				result[1]="http://"+hr.getHost() + responseContent.replace("validImgUrl:", "");
			}else if(responseContent.indexOf("waitseconds:")==0){
				result[0]="waitseconds";
				// A value that is not an integer throws NumberFormatException to the caller.
				int sec =Integer.parseInt(responseContent.trim().replace("waitseconds:", ""));
				result[1]=Integer.toString(sec);
			}else if(responseContent.indexOf("downUrl:")==0){
				result[0]="downUrl";
				result[1]=responseContent.replace("downUrl:", "");
			}else if(responseContent.indexOf("notexist:")==0){
				result[0]="notexist";
				result[1]="Unregisted! Or the webserver can`t connect.";
			}else if(responseContent.indexOf("expired:")==0){
				result[0]="expired";
				result[1]="The license has Expired";
			}else if(responseContent.indexOf("unkownmac:")==0){
				result[0]="unkownmac";
				result[1]="It`s an unkown MAC, please regist.";
			}else if(responseContent.indexOf("msg:")==0){
				result[0]="msg";
				result[1]=responseContent.replace("msg:", "");
			}else if(responseContent.indexOf("error:")==0){
				result[0]="error";
				result[1]=responseContent.replace("error:", "");
			}else{
				result[0]="error";
				result[1]="It is an unkown request! ";
			}
		}else{
			result[0]="error";
			result[1]="The request is not available. HTTP Status : "+hr.getCode();
		}
		return result;
	}
	
	public static String getWebIp(String strUrl) throws Exception{
		BufferedReader br=null;
		try {
			URL url=new URL(strUrl);
			// Only the host of the given URL is kept; the server publishes the caller-visible IP
			// as the first line of this page, and readLine returns null if the page is empty.
			url=new URL("http://"+url.getHost()+"/downloader/webip.jsp");
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			String webip=br.readLine();
			return webip;
		} catch (Exception e){ 
			e.printStackTrace();
			throw new Exception("Can not connect the server!");
		}finally{
			if(br!=null){
				try {br.close();br=null;} catch (IOException ex) {}
			}
		}
	}
	//获取Mac地址
	public static String getMacAddress() throws Exception{
		try {
			InetAddress ia = InetAddress.getLocalHost();
			NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
			// Falls back to the interface scan in getUniqueIdentifier when the local host name
			// maps to no interface or the interface has no hardware address.
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) return getUniqueIdentifier();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mac.length; i++) {
				if (i != 0)sb.append("-");
				// 字节转换为十六进制
				String s = Integer.toHexString(mac[i] & 0xFF);
				// 0 + s is string concatenation that pads one digit to two, so bytes 0x0A,0xFF
				// become "0A-FF" after upper-casing.
				sb.append(s.length() == 1 ? 0 + s : s);
			}
			return sb.toString().toUpperCase();
		}catch (Exception e){ 
			e.printStackTrace();
			throw new Exception("Can not get mac address!");
		}
	}
	
	public static  boolean isVip(){
		if(MainWindow.config!=null&&MainWindow.config.license!=null){
			return MainWindow.config.license.license_status==1&&MainWindow.config.license.server_status==1;
		}
		return false;
	}
	
	

	/**
	 * Keys are mac, dowords, and for VIP users also licence and ucode; non-VIP users get a dowords
	 * built without a license code.
	 */
	public static Map buildRequestParam(String url) throws Exception{
		Map<String,String> params = new HashMap<String, String>();
		params.put("mac", DownUtil.getUniqueIdentifier());
		License lic=null;
		if(DownUtil.isVip()){
			lic=MainWindow.config.license;
		}
		if(lic!=null){
			params.put("licence",lic.license_code);
			params.put("dowords", DownUtil.buildDowords(lic,url));
			params.put("ucode", DownUtil.buildUcode(url));
		}else{
			params.put("dowords", DownUtil.buildDowords(null,url));
		}
		
		
		return params;
	}
	
	public static String buildDowords(License lic,String url)throws Exception{
		String dowords="";
		String ip=getWebIp(url);
		// The round count ran is 1..9 and taken from the clock; for example millis ending so that
		// millis%9 == 1 gives ran = 2 rounds, each hashing the previous digest again.
		long ran =(System.currentTimeMillis()%9)+1;
		for(int i=0;i<ran;i++){
			if(lic==null){
				dowords=MD5.crypt(ip+KEY+dowords);
			}else{
				dowords=MD5.crypt(ip+lic.license_code+KEY+dowords);
			}
		}
		// The character at index 7 is replaced with the round count, so the server can redo the
		// same number of rounds, and the token is then cut to 12 characters.
		dowords=dowords.substring(0, 7)+ran+dowords.substring(8);
		dowords=dowords.substring(0, 12);
		return dowords;
	}
	public static String buildUcode(String strurl2){
		String result="";
		// The code is taken from the last parameter value before "&action=download", for example
		// "...&fileId=abc&action=download" gives "abc". The result stays "" when the marker is
		// missing or at index 0, or when hashing throws.
		if(strurl2.lastIndexOf("&action=download")>0){
			try{
				String tmp=strurl2.substring(0,strurl2.lastIndexOf("&action=download"));
				System.out.println(tmp);
				tmp=tmp.substring(tmp.lastIndexOf("=")+1);
				System.out.println(tmp);
				result=MD5.crypt(tmp+KEY);
				result=result.substring(8, 16);
			}catch(Exception ex){
			}
		}			
		return result;
	}

	/*****
	 * userId和fileId合成页面链接中的fixufid: userId的长度,'-',userId,fileId
	 */
	public static String fixUseridFileid(String userId,String fileId){
		// For example "ab" and "123" become "2-ab123". The length prefix lets refixUseridFileid
		// split the parts again even if userId contains '-'.
		return userId.length()+"-"+userId+fileId;
	}
	/*****
	 * fixufid拆回{userId,fileId}
	 */
	public static String[] refixUseridFileid(String fixufid){
		// The first '-' always ends the length digits, so dashes inside userId do not affect the
		// split: "2-ab123" gives len 2 and {"ab","123"}.
		int sep=fixufid.indexOf('-');
		int len=Integer.parseInt(fixufid.substring(0, sep));
		String rest=fixufid.substring(sep+1);
		return new String[]{rest.substring(0, len),rest.substring(len)};
	}
	/*****
	 * 目录中尚未使用的文件名: name, name(1).ext, name(2).ext...
	 */
	public static String getUniqueFileName(String dir,String name){
		String base=name;
		String ext="";
		int dot=name.lastIndexOf('.');
		// dot>0 treats a leading-dot name such as ".cfg" as having no extension, so its variants
		// become ".cfg(1)".
		if(dot>0){
			base=name.substring(0, dot);
			ext=name.substring(dot);
		}
		String result=name;
		// Probes name, then base(1)ext, base(2)ext and so on until no file of that name exists;
		// nothing is created here.
		for(int i=1;new File(dir,result).exists();i++){
			result=base+"("+i+")"+ext;
		}
		return result;
	}
	/*****
	 * 下载地址的cdn主机: http://host[:port]/
	 */
	public static String getCdnHost(String url){
		int index=url.indexOf('/', url.indexOf("://")+3);
		if(index<0) return url+"/";
		return url.substring(0, index+1);
	}
	/*****
	 * 粘贴的一行代表的下载地址: thunder://, flashget://, qqdl:// 解码, 其它原样返回
	 */
	public static String getDeUrl(String line){
		String s=line.trim();
		String lower=s.toLowerCase();
		try{
			if(lower.startsWith("thunder://")){
				String url=decodeBase64(s.substring("thunder://".length()));
				// AA+地址+ZZ
				if(url.startsWith("AA")&&url.endsWith("ZZ")){
					return url.substring(2, url.length()-2);
				}
				return url;
			}else if(lower.startsWith("flashget://")){
				String data=s.substring("flashget://".length());
				// A flashget link may carry '&' parameters after the payload; they are dropped
				// before decoding.
				if(data.indexOf('&')>=0) data=data.substring(0, data.indexOf('&'));
				return decodeBase64(data).replace("[FLASHGET]", "");
			}else if(lower.startsWith("qqdl://")){
				return decodeBase64(s.substring("qqdl://".length()));
			}
		}catch(Exception ex){
			if(isdebug) ex.printStackTrace();
		}
		// Unrecognised schemes and any decode failure return the original, untrimmed line.
		return line;
	}
	private static String decodeBase64(String data) throws Exception{
		while(data.endsWith("/")) data=data.substring(0, data.length()-1);
		return new String(Base64.getMimeDecoder().decode(data), "UTF-8").trim();
	}
	/*****
	 * 去掉换行并trim
	 */
	public static String trimbr(String s){
		return s.replace("\r", "").replace("\n", "").trim();
	}
	/*****
	 * 本机标识: 序号最小的、有硬件地址的非回环网卡的Mac地址(不经过本机名解析)
	 */
	public static String getUniqueIdentifier() throws Exception{
		if(mac!=null) return mac;
		NetworkInterface found=null;
		// The lowest interface index is kept so repeated runs pick the same adapter, independent
		// of the host name resolution used by getMacAddress.
		for(NetworkInterface ni:Collections.list(NetworkInterface.getNetworkInterfaces())){
			if(ni.isLoopback()||ni.isVirtual()) continue;
			byte[] hw=ni.getHardwareAddress();
			if(hw==null||hw.length==0) continue;
			if(found==null||ni.getIndex()<found.getIndex()) found=ni;
		}
		if(found==null) throw new Exception("Can not get mac address!");
		byte[] hw=found.getHardwareAddress();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hw.length; i++) {
			if (i != 0)sb.append("-");
			String s = Integer.toHexString(hw[i] & 0xFF);
			sb.append(s.length() == 1 ? 0 + s : s);
		}
		mac=sb.toString().toUpperCase();
		return mac;
	}
}
