/*
 * Buffers log entries from any thread in a bounded static queue and writes them in batches in the
 * background. As a Spring bean, afterPropertiesSet starts a dedicated worker thread that drains
 * the queue, hands each batch to a single-thread executor, and sleeps one second when the queue is
 * empty. The executor groups a batch by each entry's runtime class and passes each group to the
 * LogAppender registered for that class in LogAppenderRegistry. destroy calls cancelTask, which
 * ends the loop once the queue is empty, waits for the worker and shuts the executor down.
 */
package com.calvatro.project.component.log;

import com.google.common.collect.Lists;
import com.calvatro.project.component.log.appender.LogAppender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LogManager implements InitializingBean, DisposableBean {
	private static Logger logger = LoggerFactory.getLogger(LogManager.class);
	/**
	 * Static, and each constructor replaces it, so append targets the queue of the most recently
	 * constructed manager.
	 */
	private static BlockingQueue<ILog> queue;
	private static volatile boolean cancelTask;
	private static ExecutorService exec = Executors.newSingleThreadExecutor();
	private static Thread workerThread;

	public LogManager() {
		// The default capacity is 20000 entries.
		this(20000);
	}

	public LogManager(int maxQueueLength) {
		queue = new ArrayBlockingQueue<>(maxQueueLength);
	}

	public static void append(ILog log) {
		// offer never blocks; when the queue is full the entry is dropped and only a warning is
		// logged.
		if (!queue.offer(log)) {
			logger.warn("日志队列已满 ： " + queue.size());
		}
	}

	@Override
	public final void afterPropertiesSet() throws Exception {
		start();
	}

	@Override
	public void destroy() throws Exception {
		cancelTask();
	}

	private void start() {
		// A LogManager started after another one was cancelled runs again.
		cancelTask = false;
		if (exec.isShutdown()) {
			exec = Executors.newSingleThreadExecutor();
		}
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After cancelTask the queue is still drained until it is empty.
					while (!cancelTask || !queue.isEmpty()) {
						List<ILog> logs = Lists.newArrayListWithExpectedSize(queue.size());
						if (queue.drainTo(logs) > 0) {
							exec.execute(() -> {
								try {
									// Grouping by runtime class gives each appender only its own
									// entry type; three A entries and two B entries produce two
									// appender calls.
									Map<Class<? extends ILog>, List<ILog>> logsMap = logs.stream().collect(Collectors.groupingBy(ILog::getClass));
									for (Map.Entry<Class<? extends ILog>, List<ILog>> entry : logsMap.entrySet()) {
										LogAppender<ILog> appender = (LogAppender<ILog>) LogAppenderRegistry.getLogAppender(entry.getKey());
										if (appender == null) {
											logger.warn("没有注册日志appender ： " + entry.getKey().getName());
											continue;
										}
										appender.append(entry.getValue());
									}
								} catch (Exception e1) {
									logger.error("写日志时发生异常", e1);
								}
							});
						} else {
							try {
								// An interrupt from cancelTask ends this sleep early; the
								// exception is swallowed and the loop condition rechecks the flag.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				} catch (Throwable e) {
					logger.error("日志线程发生异常", e);
				}
			}
		}, "LogAppend-WorkerThread");
		workerThread.start();
	}

	public final void cancelTask() {
		cancelTask = true;
		// Wakes the worker from its one-second sleep so it rechecks the flag at once.
		workerThread.interrupt();
		// The worker submits the last batches before it ends; submitted batches still run.
		try {
			workerThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Shutdown comes after join so the worker's final execute calls are still accepted.
		exec.shutdown();
	}
}
