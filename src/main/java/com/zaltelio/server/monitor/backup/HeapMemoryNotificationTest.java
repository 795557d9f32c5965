/*
 * Starts one monitor thread per JVM memory pool. Each thread loops forever, logging the whole
 * heap's used megabytes, used percentage and total megabytes from Runtime every 5 seconds, and it
 * stops only when an exception escapes one pass. main first starts a counter thread that prints
 * its progress, then builds the monitors.
 */
package com.zaltelio.server.monitor.backup;

import com.zaltelio.util.seq.TimeUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 이 예제는 test용이다<br>
 * 메모리 풀마다 모니터 스레드를 띄워 5초 간격으로 힙 사용량을 로그로 남긴다.
 */
public class HeapMemoryNotificationTest {

    private static final Logger log = LoggerFactory.getLogger(HeapMemoryNotificationTest.class);

    private static final boolean TEST = false;

    public HeapMemoryNotificationTest() {

        List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
        
        for(MemoryPoolMXBean bean : beans) {
            // The threads are not marked daemon, so they keep the JVM running. Each cycle logs one
            // line per pool, and every line shows the same Runtime figures.
            new Thread(new HeapMemoryMonitor(bean)).start();
        }
    }

    private class HeapMemoryMonitor implements Runnable {

        private final MemoryPoolMXBean beanMemory;

        private HeapMemoryMonitor() {
            this.beanMemory = null;
        }

        public HeapMemoryMonitor(MemoryPoolMXBean bean) {
            this.beanMemory = bean;
        }


        @Override
        public void run() {
            while (true) {
                try {
                    MemoryUsage currentUsage = beanMemory.getUsage();

                    int percentageUsed = (int)(currentUsage.getUsed() * 100 / currentUsage.getMax());

                    // Dividing by 1048576 turns bytes into whole megabytes, truncating. For a
                    // total of 512 MB with 128 MB free, the log shows 384 MB used and 384*100/512
                    // = 75 percent.
                    long freeSize = Runtime.getRuntime().freeMemory() / 1048576;
                    long totalSize = Runtime.getRuntime().totalMemory() / 1048576;

                    log.info("heap memory monitor used: {} MB / use persent={}% total={} MB",(int)(totalSize-freeSize),(int)(totalSize-freeSize)*100/totalSize,totalSize);

                    TimeUtil.millisecondsLockSleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception ends this monitor's loop and its thread, while the monitors
                    // for the other pools keep running.
                    break;
                }
            }
        }
    }





    public static void main(String[] args) {

        new Thread() {
            
            public void run() {
                // A print every 10000 passes.
                for(int i=0;i<1000000000;i++) {
                    if(i%10000==0) {
                        System.out.println("count="+i);
                    }
                    try {
                        // With a 2 ms sleep on each pass, consecutive count lines are at least
                        // about 20 seconds apart (10000 passes).
                        Thread.sleep(2);
                    } catch (Exception e) {
                    }
                }
            }
            
        }.start();
        
        
        new HeapMemoryNotificationTest();
    }

}
