/*
 * Background thread that, about once a second, runs the system command netstat -an, reads its
 * output line by line and logs at debug level how many sockets are in the ESTABLISHED, CLOSE_WAIT
 * and TIME_WAIT states. The three counters are local to run and are zeroed in the finally block
 * after each pass, so each log line reflects one netstat snapshot. main only starts the thread,
 * which loops until the command can no longer be started.
 */
package com.zaltelio.server.smtp;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * slb나 server 서버 사용시
 * socket 상태가 어떤지 모니터링용 필요시 사용
 */
public class TimeWaitCloseWaitState extends Thread {
    private static final Logger log = LoggerFactory.getLogger(TimeWaitCloseWaitState.class);

    public static final String CLOSE_WAIT = "CLOSE_WAIT";
    public static final String TIME_WAIT = "TIME_WAIT";
    public static final String ESTABLISHED = "ESTABLISHED";
    public static final String SYSTEM_RUN_NETSTATE = "netstat -an";

    public void run() {
        int nCloseWaitCount = 0;
        int nTimeWaitCount = 0;
        int nEstablishedCount = 0;
        String strLine = null;
        while (true) {
            try {
                Process p = Runtime.getRuntime().exec(SYSTEM_RUN_NETSTATE);
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        p.getInputStream()));
                try {
                    while ((strLine = br.readLine()) != null) {
                        // A line counts only when the state name is its very last text, so any
                        // characters after the state keep that line out of every count.
                        if (strLine.endsWith(CLOSE_WAIT)) {
                            nCloseWaitCount = nCloseWaitCount + 1;
                        }
                        if (strLine.endsWith(TIME_WAIT)) {
                            nTimeWaitCount = nTimeWaitCount + 1;
                        }
                        if (strLine.endsWith(ESTABLISHED)) {
                            nEstablishedCount = nEstablishedCount + 1;
                        }
                    }
                    log.debug("ESTABLISHED :" + nEstablishedCount
                            + "  /CLOSE_WAIT :" + nCloseWaitCount
                            + "  /TIME_WAIT :" + nTimeWaitCount);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        nCloseWaitCount = 0;
                        nTimeWaitCount = 0;
                        nEstablishedCount = 0;
                        br.close();
                    } catch (Exception e) {
                        e.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TimeWaitCloseWaitState socketTime = new TimeWaitCloseWaitState();
        socketTime.start();
    }
}
