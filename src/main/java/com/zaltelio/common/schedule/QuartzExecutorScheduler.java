package com.zaltelio.common.schedule;

import java.text.ParseException;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*주기로 실행 되는 로직을 담당하는 quartz 구현 부분*/
/*job.class 에 Job 클래스를 등록하면 cron.cycle 주기로 실행 됨*/

public class QuartzExecutorScheduler {
    private static final Logger log = LoggerFactory.getLogger(QuartzExecutorScheduler.class);

    /**
     * Job 실행 주기 cron 표현식 (init 시 cron.cycle 값으로 설정)
     */
    private static String cronCycle = "*/5 * * * *";
    /**
     * Used as a plain prefix, so it must end with a dot, e.g. "com.x.job." plus "MyJob".
     */
    private static String jobPackage;
    private static String[] classList;

    public static synchronized void init(Properties property) throws Exception {
        // A missing cron.cycle replaces the default with null, and cronSchedule then fails.
        cronCycle = property.getProperty("cron.cycle");
        jobPackage = property.getProperty("job.package");
        // A missing job.class throws NullPointerException here; names are not trimmed, so "A, B"
        // gives " B".
        classList = property.getProperty("job.class").split(",");
	    scheduleStart();
    }

    public static void scheduleStart() {
	    // Each class is scheduled on its own; a failure is logged and the rest still register.
	    for (String className : classList) {
		    try {
			    System.out.println("create class " + className);
			    transferStatisticsDataSchedule(Class.forName(jobPackage + className));
		    } catch (SchedulerException se) {
			    log.error("Quartz Scheduler Exception " + se);
			    se.printStackTrace();
		    } catch (Exception e) {
			    log.error("Quartz Exception " + e);
			    e.printStackTrace();
		    }
	    }
    }

    /*
    * 전역 cron 실행 주기와 클래스 이름을 스케줄 ID로 사용하여 등록
    * */
    private static void transferStatisticsDataSchedule(Class clz) throws SchedulerException, ParseException {
        // Using the class name as key makes job and trigger identities unique per class;
        // scheduling the same class twice fails.
        transferStatisticsDataSchedule(cronCycle, clz.getName(), clz);
    }

    /*스케줄링 세팅 및 Job 클래스 주입*/
    public static void transferStatisticsDataSchedule(String cronCycle,String jobKey,Class clz) throws SchedulerException, ParseException {

        // Every job shares the one default scheduler; calling start again on it is harmless.
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

        //Scheduler Job 싱크
        JobDetail job = JobBuilder.newJob(clz)
                .withIdentity(jobKey + " Job", jobKey + " Group")
                .build();

        //Scheduler Cron 주기 설정
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobKey + " Trigger", jobKey + " TriggerGroup")
                .withSchedule(CronScheduleBuilder.cronSchedule(cronCycle))
                .build();

        //Tell quartz to schedule the job using our trigger
        scheduler.scheduleJob(job, trigger);
        scheduler.start();
        //스케줄러 start
    }

	public static void main(String[] args) {
	}
}
