/*
 * Keeps one shared, static progress state and reports it as a fraction from 0 to 1 in MonitorInfo
 * messages sent over the websocket. setPercentMax must run first; it sets the number of stages and
 * clears the counters. Each stage then moves the bar from beforePercentBigDecimal to
 * percent/percentMax in one of three ways: a background task that creeps forward over time
 * (sendProgress), caller-driven steps (setProgressStep with sendProgressStep, then
 * progressStepClose), or a single jump. closeThread and threadSub let a new stage stop and wait
 * for the creep task, and endProgress sends 1.00. Most messages are capped at 0.90.
 */
package weaver.monitor.rule.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 向前端发送进度属性
 * <p/>
 * 目前步骤为
 * 开启set时间 ————》 关键位置 sendProgress 发送进度 向前端发送当前进度
 * ————》 结束endProgress 发送完成100% 错误异常则结束操作
 */

public class ProgressUtils {
  /**
   * Looked up once, when the class is first initialized, and used only to run the creep task in
   * sendProgress.
   */
  private static Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);
  private static Integer percentMax;//进度最大值
  private static BigDecimal beforePercentBigDecimal; //上一步的进度
  private static BigDecimal afterPercentBigDecimal; //下一步的进度
  public static MonitorInfo nowPercent = null; //目前的进度
  public static String dataType = "sendProgress"; //ws状态内容
  /**
   * Stage counter from 1 that is held as a float, so percent / percentMax is float division:
   * percent 1 with percentMax 4 gives 0.25, not the integer result 0.
   */
  private static float percent = 1; //目前的进度
  private static Integer sleepTime;  //等待时间
  private static String target;  //目标页面名称
  /**
   * Set to true by a caller to ask the creep task to stop; the task checks it once per 2-second
   * tick. It stays null until setPercentMax or sendProgress assigns it.
   */
  private static volatile Boolean closeThread; //是否关闭线程
  private static volatile Boolean threadSub; //线程是否运行中
  private static Integer step; //步长
  private static BigDecimal stepdivide;  //传过来的总共的进度分别给步骤的值
  private static BigDecimal percentBigDecimalStep;//进度
  private static ScheduledExecutorService scheduler;
  private static long elapsedMinutes;  //计时的分钟数


  /**
   * The scheduler is static but is only created here, so an instance must be constructed before
   * startTimer. Each new instance replaces the shared scheduler.
   */
  public ProgressUtils() {
    scheduler = Executors.newSingleThreadScheduledExecutor();
  }


  // 启动计时器
  public static void startTimer() {
    elapsedMinutes = 0;

    // With an initial delay of 0 the first tick runs at once, so elapsedMinutes becomes 1 right
    // after the start and then goes up once a minute.
    scheduler.scheduleAtFixedRate(() -> {
      elapsedMinutes++;
      System.out.println("已经计时: " + elapsedMinutes + " 分钟");
    }, 0, 1, TimeUnit.MINUTES);
  }

  // 停止计时器
  public static void stopTimer() {
    // After shutdown the same scheduler accepts no new tasks, so startTimer needs a newly
    // constructed instance before it can run again.
    scheduler.shutdown();
    elapsedMinutes = 0;
  }

  public long getElapsedMinutes() {
    return elapsedMinutes;
  }

  //初始化进度数值
  public static void setPercentMax(Integer per) {
    // threadSub must be non-null before the loops in sendProgress, setProgressStep and
    // stopProgress unbox it, and nowPercent must exist before the message setters use it, so this
    // call comes first.
    nowPercent = MonitorInfo.builder().percent(new BigDecimal("0.01")).message("准备安装").display(true).build();
    beforePercentBigDecimal = new BigDecimal(0);
    percent = 1;
    percentMax = per;
    threadSub = false;
  }

  public static void getTime() {

    // Sent to the page named by dataType, with the minutes counted so far by startTimer.
    nowPercent.setMessage("安装完成,正在启动服务，大概需要20-30分钟,目前一开始："+elapsedMinutes+"分钟，请停留在此页面，无需操作，服务启动后，会自动弹出后续步骤的引导界面");
    SendWsProcessor.getInstance().sendWebsocket(dataType, dataType, WebsocetRsStatus.LOADING, nowPercent);
  }

  public static void setProgressStep(Integer steps) {
    try {
      // Asks any running creep task to stop, then waits for it. threadSub turns true when a task is
      // submitted, so a task that is still queued is waited for as well.
      closeThread = true;

      // The fixed 4-second pause gives the task time to reach its next 2-second check before
      // threadSub is polled.
      Thread.sleep(4000);
      while (threadSub) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      step = steps;
      // The stage's end point, cut to 8 places. With percent 2 and percentMax 4 it is 0.50000000;
      // a percentMax of 0 gives a float infinity or NaN, which the BigDecimal constructor rejects
      // with NumberFormatException, and the catch below handles it.
      afterPercentBigDecimal = new BigDecimal(percent / percentMax).setScale(8, RoundingMode.DOWN);
      BigDecimal subtract = afterPercentBigDecimal.subtract(beforePercentBigDecimal);
      // Splits the stage evenly into steps: before 0.25, after 0.5 and steps 5 give 0.05 per
      // sendProgressStep call. A steps value of 0 throws ArithmeticException, which is caught.
      stepdivide = subtract.divide(BigDecimal.valueOf(step), 7, RoundingMode.DOWN);
      percentBigDecimalStep = beforePercentBigDecimal;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void sendProgressMessage(String targetPage, String message, boolean highlight) {
    nowPercent.setMessage(message);
    nowPercent.setHighlight(highlight);
    // When dataType has been changed from its default, it replaces the caller's target page here
    // and in the other send methods, until endProgress resets it.
    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, nowPercent);
  }

  public static void sendProgressDisplayMessage(String targetPage, String message, boolean display) {
    nowPercent.setMessage(message);
    nowPercent.setDisplay(display);
    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, nowPercent);
  }


  public static void sendProgressMessageForProgress(String targetPage, String message, String percent) {
    nowPercent.setMessage(message);
    nowPercent.setPercent(new BigDecimal(percent));
    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, nowPercent);
  }

  /**
   * Synchronized so that callers on several threads do not lose additions to
   * percentBigDecimalStep. Each call moves forward by stepdivide from the base that
   * setProgressStep set.
   */
  public static synchronized void sendProgressStep(String targetPage, String message) {
    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    try {
      percentBigDecimalStep = percentBigDecimalStep.add(stepdivide);
      // Step values above 0.90 are sent as 0.90 but are still added up, so later steps stay
      // capped.
      if (percentBigDecimalStep.compareTo(new BigDecimal("0.90")) > 0) {
        nowPercent = MonitorInfo.builder().percent(new BigDecimal("0.90")).message(message).display(true).build();
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(message).build());
      } else {
        nowPercent = MonitorInfo.builder().percent(percentBigDecimalStep).message(message).display(true).build();
        SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(percentBigDecimalStep).message(message).build());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void progressStepClose(String targetPage) {

    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    try {
      // The postfix ++ uses the current stage first: percent 2 with percentMax 4 sets before to
      // 0.5 and then moves percent to 3, so the next stage ends at 0.75.
      beforePercentBigDecimal = new BigDecimal(percent++ / percentMax).setScale(8, RoundingMode.DOWN);
      nowPercent.setPercent(beforePercentBigDecimal);
      SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, nowPercent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }


  /**
   * A non-null time starts a creep over about that many minutes. A null time jumps straight to the
   * stage end. In both cases any running creep is stopped first.
   */
  public static void sendProgress(String targetPage, Integer time, String msg) {

    try {
      // Unlike setProgressStep there is no 4-second pause here; the loop waits until the running
      // task clears threadSub.
      closeThread = true;
      while (threadSub) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      if (time != null) {
        sleepTime = time;
        target = targetPage;
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // The target is read here, before the task starts. The task reads beforePercentBigDecimal
        // itself as the starting point.
        afterPercentBigDecimal = new BigDecimal(percent / percentMax).setScale(8, RoundingMode.DOWN);
        closeThread = false;
        // Set before submitting, so a stop request made while the task is still queued also waits
        // for it.
        threadSub = true;
        CompletableFuture.supplyAsync(() -> {
          BigDecimal subtract = afterPercentBigDecimal.subtract(beforePercentBigDecimal);
          // sleepTime * 30 ticks of 2 seconds each take sleepTime minutes. With time 2, before 0
          // and after 0.25 there are 60 ticks of 0.00416666. A time of 0 throws
          // ArithmeticException and ends in the exceptionally handler.
          BigDecimal divide = subtract.divide(new BigDecimal(sleepTime * 30), 8, RoundingMode.DOWN);
          BigDecimal percentBigDecimal = beforePercentBigDecimal;
          for (int i = 0; i < sleepTime * 30; i++) {
            try {
              Thread.sleep(2000);
              // On a stop request the stage counts as finished: the base jumps to the stage end
              // and percent moves on, just as after a full run.
              if (closeThread) {
                threadSub = false;
                beforePercentBigDecimal = afterPercentBigDecimal;
                percent++;
                return null;
              }

              percentBigDecimal = percentBigDecimal.add(divide);
              // Past 0.90 the bar is held at 0.90 until endProgress sends 1.00.
              if (percentBigDecimal.compareTo(new BigDecimal("0.90")) > 0) {
                if (!dataType.equals("sendProgress")) {
                  SendWsProcessor.getInstance().sendWebsocket(dataType, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build());
                } else {
                  SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build());
                }
                nowPercent = MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build();
              } else {
                nowPercent = MonitorInfo.builder().display(true).percent(percentBigDecimal).message(msg).build();
                if (!dataType.equals("sendProgress")) {
                  SendWsProcessor.getInstance().sendWebsocket(dataType, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(percentBigDecimal).message(msg).build());
                } else {
                  SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(percentBigDecimal).message(msg).build());
                }
              }
            } catch (InterruptedException e) {
            }
          }

          // Reached when all ticks have run; the stage end becomes the base of the next stage.
          threadSub = false;
          beforePercentBigDecimal = afterPercentBigDecimal;
          percent++;
          return null;
        }, taskExecutor).exceptionally(ex -> {
          ex.printStackTrace();
          threadSub = false;
          return null;
        });
      } else {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Without a time the bar jumps to the current stage end, and percent moves to the next
        // stage. There is no background task, so threadSub stays false.
        beforePercentBigDecimal = new BigDecimal(percent++ / percentMax).setScale(8, RoundingMode.DOWN);
        nowPercent = MonitorInfo.builder().display(true).percent(beforePercentBigDecimal).message(msg).build();
        if (beforePercentBigDecimal.compareTo(new BigDecimal("0.90")) > 0) {
          if (!dataType.equals("sendProgress")) {
            SendWsProcessor.getInstance().sendWebsocket(dataType, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build());
          } else {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build());
          }
          nowPercent = MonitorInfo.builder().display(true).percent(new BigDecimal("0.90")).message(msg).build();
        } else {
          if (!dataType.equals("sendProgress")) {
            SendWsProcessor.getInstance().sendWebsocket(dataType, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(beforePercentBigDecimal).message(msg).build());
          } else {
            SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().display(true).percent(beforePercentBigDecimal).message(msg).build());
          }
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      threadSub = false;
    }
  }

  //结束安装
  public static void endProgress(String targetPage, String meg) {
    if (!dataType.equals("sendProgress")) {
      targetPage = dataType;
    }
    try {
      // Only the percent of the shared nowPercent is changed; the message meg goes only into the
      // new object that is sent.
      nowPercent.setPercent(new BigDecimal(1).setScale(2, RoundingMode.DOWN));
      SendWsProcessor.getInstance().sendWebsocket(targetPage, dataType, WebsocetRsStatus.LOADING, MonitorInfo.builder().message(meg).display(true).percent(new BigDecimal(1).setScale(2, RoundingMode.DOWN)).build());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Restores the default routing, so later sends go to the page the caller passes again.
    dataType = "sendProgress";
  }

  //停止安装
  public static void stopProgress() {
    closeThread = true;
    // Waits until any running creep task has seen closeThread and exited. It then resets only the
    // stage counter and leaves the base values and percentMax as they are.
    while (threadSub) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    percent = 1;
  }
}
