/*
 * Wraps a private monitor so threads can block on it and be woken one at a time or all together.
 * Every method swallows exceptions, so an interrupted wait simply returns.
 */
package com.selroria.lubanmobile.sync;

/**
 * 等待通知锁
 */
public class WaitNotifyLock {
  private Object lock = new Object();

  public WaitNotifyLock() {
  }

  /* 线程等待 */
  public void await() {
    try {
      synchronized (lock) {
        lock.wait();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns once the given number of milliseconds has passed, even if no signal arrives.
   */
  public void await(long milliseconds) {
    try {
      synchronized (lock) {
        lock.wait(milliseconds);
      }
    } catch (Exception e) {
    }
  }

  /* 唤醒单个等待线程 */
  public void signal() {
    try {
      synchronized (lock) {
        lock.notify();
      }
    } catch (Exception e) {
    }
  }

  /* 唤醒全部等待线程 */
  public void signalAll() {
    try {
      synchronized (lock) {
        lock.notifyAll();
      }
    } catch (Exception e) {
    }
  }
}
