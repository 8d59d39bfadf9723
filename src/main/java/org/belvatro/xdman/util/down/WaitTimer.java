/*
 * Runnable job for a scheduled executor. When built with a download list item, each run refreshes
 * that item's waiting display through updateWaiting, and otherwise it just prints its job name.
 * main shows the two scheduling modes side by side on a 10-thread pool. Fixed rate starts job1
 * every second, and fixed delay starts job2 one second after the previous run ends. The pool is
 * never shut down, so the demo keeps running until the process is stopped.
 */
package org.belvatro.xdman.util.down;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.belvatro.xdman.core.common.DownloadInfo;
import org.belvatro.xdman.gui.DownloadListItem;

public class WaitTimer implements Runnable{
	private String jobName = ""; 
	public DownloadListItem item=null;
	public DownloadInfo info=null;
	public WaitTimer(String jobName,DownloadListItem item,DownloadInfo info) { 
	    this.jobName = jobName;
	    this.item=item;
	    this.info=info;
	}
	public WaitTimer(String jobName) { 
	    this.jobName = jobName;
	}
	public void run(){
		// The name-only constructor leaves item null, which selects the printing branch.
		if(item!=null){
			System.out.println("execute 待:");
			item.updateWaiting();
		}else{
			System.out.println("execute "+jobName);
		}
		
	}
	public static void main(String[] args){
		ScheduledExecutorService service = 
        Executors.newScheduledThreadPool(10); 
        long initialDelay1 = 1; 
        long period1 = 1; 
        // 从现在开始1秒钟之后，每隔1秒钟执行一次job1 
        service.scheduleAtFixedRate( 
               new WaitTimer("job1"), 
               initialDelay1, 
               period1, 
               TimeUnit.SECONDS); 
        long initialDelay2 = 1; 
        long delay2 = 1; 
        // 从现在开始1秒钟之后，每次执行结束1秒钟后再执行job2 
        service.scheduleWithFixedDelay( 
               new WaitTimer("job2"), 
               initialDelay2, 
               delay2, 
               TimeUnit.SECONDS);
	}
}
