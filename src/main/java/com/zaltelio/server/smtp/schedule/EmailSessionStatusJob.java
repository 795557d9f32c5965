/*
 * Quartz job that, on each run, sets the monitor's client connected count to zero, passes the
 * monitor to NotificationContext.EmailSessionSnapshot.notifyStatus, and then logs the client and
 * server connected counts at info level when each is above zero.
 */
package com.zaltelio.server.smtp.schedule;

import com.zaltelio.server.monitor.EmailSessionMonitor;
import com.zaltelio.server.monitor.NotificationContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSessionStatusJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(EmailSessionStatusJob.class);
    /**
     * With Quartz's default job factory, each execution gets a new job instance and so a new
     * monitor.
     */
    EmailSessionMonitor emailSessionMonitor = new EmailSessionMonitor();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        initSession();
        NotificationContext.EmailSessionSnapshot.notifyStatus(emailSessionMonitor);

        if (emailSessionMonitor.getClientConnectedCount().get() > 0) {
            log.info("EMS/TMS connected session count [<<" + emailSessionMonitor.getClientConnectedCount().get() +">>]");
        }

        if (emailSessionMonitor.getServerConnectedCount().get() > 0) {
            log.info("MailServer connected session count [<<" + emailSessionMonitor.getServerConnectedCount().get() +">>]");
        }
    }

    private void initSession() {
        emailSessionMonitor.getClientConnectedCount().set(0);
        emailSessionMonitor.getClientConnectedCount().set(0);
    }
}
