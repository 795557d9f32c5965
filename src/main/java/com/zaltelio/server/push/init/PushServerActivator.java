package com.zaltelio.server.push.init;

import com.zaltelio.common.Message;
import com.zaltelio.common.schedule.QuartzExecutorScheduler;
import com.zaltelio.server.push.app.App;
import com.zaltelio.server.push.app.AppFactory;
import com.zaltelio.server.push.schedule.PushSendCountJob;
import com.zaltelio.server.push.send.PushSenderFactory;
import com.zaltelio.server.queue.activemq.ActivemqConsumer;
import com.zaltelio.server.queue.activemq.ActivemqRealtimeConsumer;
import com.zaltelio.server.queue.activemq.QueueProducerResponser;

import java.text.ParseException;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push Server가 동작하기 위해 필요한 정보를 세팅해 주는 Class
 */
public class PushServerActivator {
	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(PushServerActivator.class);

	/**
	 * push server HTTP server for app info receive port
	 */
	private final int pushHttpServerPort = Integer.parseInt(Message.get("push.http.port"));

	/**
	 * when push server was start
	 * <br> 1. request http rest api for app information<br>
	 * 2. create app sender<br>
	 * 3. create server queue<br>
	 * 4. create consumer thread<br>
	 * 5. create transfer status data thread<br>
	 * 6. create response queue producer.
	 *
	 * @throws Exception create app exception
	 */
	public void execute() throws Exception {

		// http url call for app info list
		AppFactory.INSTANCE.callUrl();

		// Sender creation below reads the app list that callUrl fills, so that call must come
		// first.
		log.info("called url[{}] for app list receive and registed app list to app factory",
				Message.get("app.url.site"));

		// create push sender for each app
		for (App app : AppFactory.INSTANCE.apps()) {
			log.info("created app info is [" + app.toString() + "]");
			try {
				// A failure for one app is logged and skipped, so startup goes on with the other
				// apps' senders.
				PushSenderFactory.INSTANCE.createPushSender(app);
			} catch (Exception e) {
				log.error("failed create push sender. next continue.. app[{}] ", app, e);
			}
		}

		log.info("created push senders count[{}], realtime senders count[{}] ",
				PushSenderFactory.INSTANCE.pushSenders().size(), PushSenderFactory.INSTANCE.realtimePushSenders()
						.size());

		createServerQueue();

		createResponseQueue();
		log.info("created Active MQ server");

		// The app HTTP server starts last, on its own thread, so app changes arrive only after the
		// initial senders and queues exist; execute does not wait for it.
		new Thread(new PushAppHttpServer(pushHttpServerPort)).start();

		log.info("MGS push server started");
	}

	/**
	 * create response queue producer
	 */
	private void createResponseQueue() {
		// Producer count comes from result.response.producer.size with "10" as the default value;
		// a non-numeric value throws NumberFormatException.
		QueueProducerResponser.PushResultProducer.start(
				Integer.parseInt(Message.get("result.response.producer.size", "10")));
	}

	/**
	 * create server Queue & subscribe to client queue
	 */
	private void createServerQueue() {
		String receiveBrokerUrl = Message.get("receive.broker.url");

		// Each size must parse as an int or startup stops with NumberFormatException; 0 or a
		// negative value starts no workers of that kind.
		int gcmConsumerWorkers = Integer.parseInt(Message.get("receive.gcm.consumer.size"));
		int apnsConsumerWorkers = Integer.parseInt(Message.get("receive.apns.consumer.size"));
		int realtimeConsumerWorkers = Integer.parseInt(Message.get("receive.realtime.consumer.size"));

		// The broker URL is trimmed so stray spaces in the setting are ignored.
		createConsumerWorkers(receiveBrokerUrl.trim(), gcmConsumerWorkers, apnsConsumerWorkers);
		createRealTimeConsumer(receiveBrokerUrl.trim(), realtimeConsumerWorkers);

		// Scheduler failures are only logged; consumers already started keep running and startup
		// continues.
		try {
			String secondCycle = Message.get("push.send.count.cycle");
			QuartzExecutorScheduler.transferStatisticsDataSchedule(secondCycle, "PushSendCountJob",
					PushSendCountJob.class);


		} catch (SchedulerException e) {
			log.error("SchedulerException Exception is " + e);
		} catch (ParseException e1) {
			log.error("ParseException Exception is " + e1);
		}

	}

	/**
	 * consumer thread create
	 * @param receiveBrokerUrl broker url
	 * @param gcmConsumerWorkers gcm consumer count
	 * @param apnsConsumerWorkers apns consumer count
	 */
	private void createConsumerWorkers(final String receiveBrokerUrl, final int gcmConsumerWorkers,
			final int apnsConsumerWorkers) {
		// Comma-separated queue names, each trimmed. Every queue gets gcm workers plus apns
		// workers on the same key: "a, b" with sizes 2 and 3 gives (2+3)*2 = 10 consumers.
		String[] consumers = Message.get("receive.consumer.queue.name").split(",");

		for (String consumer : consumers) {
			this.createConsumerWorkers(receiveBrokerUrl, gcmConsumerWorkers, consumer.trim());
			this.createConsumerWorkers(receiveBrokerUrl, apnsConsumerWorkers, consumer.trim());
		}
	}

	private void createRealTimeConsumer(String receiveBrokerUrl, int realtimeConsumerWorkers) {
		for (int i = 0; i < realtimeConsumerWorkers; i++) {
			new ActivemqRealtimeConsumer(receiveBrokerUrl).start();
		}
	}

	/**
	 * push consumer create
	 *
	 * @param receiveBrokerUrl receive broker url
	 * @param consumerWorkers	consumer count
	 * @param consumerQueueKey consumer key
	 */
	private void createConsumerWorkers(final String receiveBrokerUrl, final int consumerWorkers,
			final String consumerQueueKey) {

		for (int i = 0; i < consumerWorkers; i++) {
			new ActivemqConsumer(receiveBrokerUrl, consumerQueueKey).start();
		}
	}

}
