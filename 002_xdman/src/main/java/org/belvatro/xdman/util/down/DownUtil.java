package org.belvatro.xdman.util.down;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.gui.MainWindow;

public class DownUtil {
	private static final String KEY ="YOUR_SALT_HERE";
	private static String mac=null;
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
		String result[]={"",""};
 
		HttpRequester request=new HttpRequester();
		request.setDefaultContentEncoding("UTF-8");
		HttpRespons hr = request.sendGet(pageUrl,params,null);
		System.out.println("getHost: "+hr.getHost());
		System.out.println("getcode: "+hr.getCode());
		System.out.println("getContent(): "+hr.getContent());
		if(hr.getCode() == 200){
			String responseContent = hr.getContent().trim();
			if(hr.getContent().indexOf("validImgUrl:")==0){
				result[0]="validImgUrl";
				result[1]="http://"+hr.getHost() + responseContent.replace("validImgUrl:", "");
			}else if(responseContent.indexOf("waitseconds:")==0){
				result[0]="waitseconds";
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
			byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mac.length; i++) {
				if (i != 0)sb.append("-");
				// 字节转换为十六进制
				String s = Integer.toHexString(mac[i] & 0xFF);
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
	
	

	public static Map buildRequestParam(String url) throws Exception{
		Map<String,String> params = new HashMap<String, String>();
		params.put("mac", DownUtil.getMacAddress());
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
		long ran =(System.currentTimeMillis()%9)+1;
		for(int i=0;i<ran;i++){
			if(lic==null){
				dowords=MD5.crypt(ip+KEY+dowords);
			}else{
				dowords=MD5.crypt(ip+lic.license_code+KEY+dowords);
			}
		}
		dowords=dowords.substring(0, 7)+ran+dowords.substring(8);
		dowords=dowords.substring(0, 12);
		return dowords;
	}
	public static String buildUcode(String strurl2){
		String result="";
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
}
