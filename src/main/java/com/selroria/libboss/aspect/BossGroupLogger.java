/*
 * Keeps one eagerly created logger whose entry points each turn a function group and function name
 * into a user-operation log record and hand it to ProjectLogService. The instance is built in the
 * static initializer; if that fails, the error is kept and every later getInstance call throws it
 * wrapped in NoAspectBoundException. All eleven logEvent methods pass -1 as the project id, so the
 * records they send carry no ppids list.
 */
package com.selroria.libboss.aspect;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class BossGroupLogger {

  public static BossGroupLogger instance = null;
  /**
   * Failure captured during class initialization, used as the cause of the exception getInstance
   * throws.
   */
  private static Throwable initError = null;

  public static BossGroupLogger getInstance() {
    if (instance != null) {
      return instance;
    } else {
      throw new NoAspectBoundException("com.selroria.libboss.logaspectj.BossGroup", initError);
    }
  }

  //预加载
  static {
    // Catching Throwable here stops a constructor failure from becoming an
    // ExceptionInInitializerError; the failure shows up through getInstance instead.
    try {
      createInstance();
    } catch (Throwable t) {
      initError = t;
    }
  }

  private static void createInstance() {
    BossGroupLogger boss = new BossGroupLogger();
    instance = boss;
  }

  public void logEventA(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventB(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventC(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventD(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventE(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventF(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventG(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventH(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventI(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventJ(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  public void logEventK(JoinPoint joinPoint, String functionGroup, String function) {
    sendLog(-1, functionGroup, function);
  }

  /**
   * A ppid of -1 leaves ppids unset; any other value becomes a one-element list, e.g. 42 gives
   * [42].
   */
  private void sendLog(int ppid, String group, String function) {
    SendLogInfoEvent.BVUserOperLog log = new SendLogInfoEvent.BVUserOperLog();
    log.functionGroup = group;
    log.function =function;
    if(ppid != -1){
      List<Integer> list = new ArrayList<>();
      list.add(ppid);
      log.ppids = list;
    }
    ProjectLogService.getInstance().addLog(log);
  }
}
