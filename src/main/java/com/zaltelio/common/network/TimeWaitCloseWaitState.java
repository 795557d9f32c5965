/*
 * Samples socket states by running netstat -an in a loop and logging how many output lines end in
 * ESTABLISHED, CLOSE_WAIT and TIME_WAIT. The gateway's main wraps an instance in another Thread,
 * so this run method executes on that outer thread. Counts start at zero for each pass and are
 * logged once per pass, then the thread sleeps MS_CYCLE milliseconds.
 */
package com.zaltelio.common.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWaitCloseWaitState extends Thread {

	private static final Logger log = LoggerFactory.getLogger(TimeWaitCloseWaitState.class);	
	public static final String CLOSE_WAIT = "CLOSE_WAIT";
	public static final String TIME_WAIT = "TIME_WAIT";
	public static final String ESTABLISHED = "ESTABLISHED";
	
	public static final String SYSTEM_RUN_NETSTATE = "netstat -an";
	/**
	 * Pause between passes in milliseconds; the no-argument constructor uses 3000.
	 */
	public final int MS_CYCLE;
	
	public TimeWaitCloseWaitState() {
		this(3000);
	}
	
	public TimeWaitCloseWaitState(int cycle) {
		MS_CYCLE = cycle;
	}
	
	// netstat 결과에서 소켓 상태별 개수를 주기적으로 로그에 남김
	@Override
	public void run() {
		String wait;
        int closeWaitCount = 0;
        int timeWaitCount = 0;
        int establishedCount = 0;       
        Process p;
        BufferedReader br = null;
        
        try {
        	// An exception from exec falls outside the inner try, so it ends this loop and the
        	// thread.
        	while(true){	                
                p = Runtime.getRuntime().exec(SYSTEM_RUN_NETSTATE);                
                br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                try {		
                    // Matching checks only the line ending, so a line ending in TIME_WAIT counts
                    // once toward TIME_WAIT, while a state followed by other text is not counted.
                    while ((wait = br.readLine()) != null) {                        
                        if (wait.endsWith(CLOSE_WAIT)) {
                            closeWaitCount++;
                        }                        
                        if (wait.endsWith(TIME_WAIT)) {
                            timeWaitCount++;
                        }
                        if (wait.endsWith(ESTABLISHED)) {
                            establishedCount++;
                        }
                    }                    
                    log.info("ESTABLISHED :"+establishedCount+"  /CLOSE_WAIT :"+closeWaitCount+"  /TIME_WAIT :"+timeWaitCount);
                    Thread.sleep(MS_CYCLE);
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                	
                	try {
                        // Resetting here keeps each logged figure to a single pass rather than a
                        // running total.
                        closeWaitCount = 0;
                        timeWaitCount = 0;
                        establishedCount = 0;
                		br.close();
                	} catch (Exception e) {
                		e.toString();
                	}
                }
            }                
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
}
