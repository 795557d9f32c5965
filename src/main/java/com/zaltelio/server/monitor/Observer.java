/*
 * Receives a value of type T pushed from a notification context.
 */
package com.zaltelio.server.monitor;

public interface Observer<T> extends Whoami {

	public void update(T t);

}
