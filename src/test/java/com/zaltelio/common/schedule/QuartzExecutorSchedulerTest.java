/*
 * Starts QuartzExecutorScheduler with a one-second cron cycle and a job list whose first name
 * cannot be loaded. It expects the remaining job to still run at least twice within five seconds.
 */
package com.zaltelio.common.schedule;

import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class QuartzExecutorSchedulerTest {

    /**
     * Static, because each run gets its job from Quartz rather than from the test. A count of two
     * proves the job repeats.
     */
    static final CountDownLatch RUNS = new CountDownLatch(2);

    public static class CountJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            RUNS.countDown();
        }
    }

    @Test
    public void eachJobClassRunsEveryCycleAndAMissingOneIsSkipped() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("cron.cycle", "*/1 * * * * ?");
        settings.setProperty("job.package", "com.zaltelio.common.schedule.");
        // Each name is appended to job.package, giving a class that cannot be found for NoSuchJob.
        settings.setProperty("job.class", "NoSuchJob,QuartzExecutorSchedulerTest$CountJob");
        QuartzExecutorScheduler.init(settings);
        assertTrue(RUNS.await(5, TimeUnit.SECONDS));
    }
}
