/*
 * Starts one polling thread per JVM memory pool when constructed. Each thread reads its pool's
 * usage every half second and posts a ProgressStatus to the ProgressObserver context when usage
 * crosses 50 percent in either direction. Each thread keeps its own status, so a notification
 * fires only on a change, not on every poll. The loop never exits normally; an exception ends only
 * that pool's thread.
 */
package com.zaltelio.server.monitor;

import com.zaltelio.util.seq.TimeUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서버 내 heap 메모리 사용량 및 현황정보
 *
 */
public class HeapMemoryNotification {

    private static final Logger log = LoggerFactory.getLogger(HeapMemoryNotification.class);
    private static final boolean TEST = false;

    public HeapMemoryNotification(){
        List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
        for(MemoryPoolMXBean bean : beans){
            new Thread(new HeapMemoryMonitor(bean)).start();
        }
    }

    private class HeapMemoryMonitor implements Runnable{
        private final MemoryPoolMXBean beanMemory;
        /**
         * Starts UNLOCKED, so a first poll at or under 50 percent sends nothing.
         */
        private ProgressStatus status = ProgressStatus.UNLOCKED;
        private HeapMemoryMonitor(){this.beanMemory = null;}

        public HeapMemoryMonitor(MemoryPoolMXBean bean){
            this.beanMemory = bean;
        }

        @Override
        public void run() {

            boolean done = true;
            try {
                NotificationContext notify = NotificationContext.ProgressObserver;

                while(done) {
                    MemoryUsage currentUsage = beanMemory.getUsage();
                    // Integer percent of used over max, truncated; for example, 300 used of 512
                    // max gives 30000/512 = 58.
                    int percentageUsed =
                            (int) ((currentUsage.getUsed() * 100)/currentUsage.getMax());


                    // 사용률 50% 초과 시 LOCKED 통지, 이하로 돌아오면 UNLOCKED 통지
                    if (percentageUsed > 50) {

                        // These Runtime figures cover the whole heap, not this pool, and feed only
                        // the log line.
                        final long freeSize = Runtime.getRuntime().freeMemory();
                        final long totalSize = Runtime.getRuntime().totalMemory();

                        log.error("heap memory monitor used:"+freeSize+"(free)/"+totalSize+"(total) ("+(int)((totalSize-freeSize)*100/totalSize)+" %)  "+beanMemory.getName()+
                                " - " + currentUsage.getUsed() +
                                "/" + currentUsage.getMax() + " (" + percentageUsed + " %) ");

                        try {
                            // Fires only on the first poll above the threshold after an UNLOCKED
                            // state; the finally records LOCKED even if the notification throws.
                            if(status.equals(ProgressStatus.UNLOCKED))
                                notify.notifyStatus(status);
                        } catch (Exception e) {
                            log.error("[se] memory handling unLock set status=locked Exception is {}", Arrays.toString(e.getStackTrace()));
                        } finally{
                            status = ProgressStatus.LOCKED;
                        }

                        // Above the threshold the thread waits one extra second on top of the
                        // common half-second pause.
                        TimeUtil.secondsLockSleep(1);

                    } else {
                        try {
                            // Fires only when usage drops back from LOCKED; the finally records
                            // UNLOCKED either way.
                            if(status.equals(ProgressStatus.LOCKED))
                                notify.notifyStatus(status);

                        } catch (Exception e) {
                            log.error("[se] memory handling unLock set status=unlocked Exception "+e);
                        } finally {
                            status = ProgressStatus.UNLOCKED;
                        }
                    }
                    TimeUtil.millisecondsLockSleep(500);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Starts the monitors, then prints process and system CPU load scaled to percent; the
     * non-daemon monitor threads keep the JVM running afterwards.
     */
    public static void main(String args[]) {
        new HeapMemoryNotification();

        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(
                OperatingSystemMXBean.class);


        System.out.println( osBean.getProcessCpuLoad()*100 );
        System.out.println( osBean.getSystemCpuLoad() *100 );

    }
}
