/*
 * Blocks a thread in await until another thread calls wake on the same private lock; an interrupt
 * ends the wait and restores the interrupt flag.
 */
package com.selroria.drawings.common;

public class WaitNotifier {
	private Object lock = new Object();

	public void await() {
		try {
			synchronized (lock) {
				lock.wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		}

	}

	public void wake() {
		try {
			synchronized (lock) {
				lock.notify();
			}
		} catch (Exception e) {
		}

	}

}
