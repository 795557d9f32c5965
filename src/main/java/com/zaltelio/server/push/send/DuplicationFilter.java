/*
 * Remembers message ids with their return codes so a repeated id can be detected: isDuplicator
 * answers true for a known id and otherwise records it. A background thread, started when the
 * singleton is created, trims the oldest ids once more than 5000 are queued.
 */
package com.zaltelio.server.push.send;

import com.zaltelio.tms.mq.model.MgsPushV2.Response.ReturnCode;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tid Duplicator filter
 *
 */
enum DuplicationFilter {
	INSTANCE;

	private static final Logger log = LoggerFactory.getLogger(DuplicationFilter.class);

	public Map<String, ReturnCode> repository = new ConcurrentHashMap<String, ReturnCode>();

	/**
	 * 중복 경우 체크를 위해 전송 완료 tid 저장 후 삭제 처리할 큐 
	 */
	Queue<String> removeData = new ConcurrentLinkedQueue<>();
	
	DuplicationFilter() {
		// trim stored ids once the queue grows past 5000 entries
		new Thread() {
			public void run() {
				// 1초 주기로 처리한다.
				while (true) {
					try {
						int repositorySize = removeData.size();

						// Trimming cuts back to about 2000 entries, oldest first: with 5300
						// queued, 3300 ids are polled and removed from the map.
						if (repositorySize > 5000) {
							int deleteCount = repositorySize - 2000;

							for (int i = 0; i < deleteCount; i++) {
                                String id = "";
                                try {
                                    id = removeData.poll();

                                    if (id != null) {
                                        DuplicationFilter.this.repository.remove(id);
                                    }
                                }  catch (Exception e) {
                                    log.error("temp repository remove[id={}] error for response ", id, e);
                                }
							}
						}
					} catch (Exception e0) {
						log.error("response repositry error. sleep 1s next..", e0);
					} finally {
						try {
							Thread.sleep(1000L);
						} catch (Exception e) {
							log.error("response duplication loop thread sleep error", e);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Both methods lock the instance, so a check and its registration cannot interleave with
	 * another caller; an id not seen before is stored and reported as not a duplicate.
	 */
	public synchronized boolean isDuplicator(final String id, ReturnCode code) {
		return repository.containsKey(id) || tempRegist(id, code);
	}

	private synchronized boolean tempRegist(final String id, ReturnCode code) {
		repository.put(id, code);
		removeData.add(id);

		return false;
	}
}
