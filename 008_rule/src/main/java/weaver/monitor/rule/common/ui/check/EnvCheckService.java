/*
 * Runs a fixed set of environment checkers at the same time, one pool thread each, and collects
 * their EnvCheckInfo results in a shared thread-safe list. check() waits up to ten minutes on a
 * latch, then forces the pool down and stores whatever results arrived by then. store() groups the
 * results by IP and writes them once as pretty JSON and once as an Excel workbook in the web app's
 * download directory. Each IP gets its own sheet, and the fifth column is colored by check
 * outcome. The workbook name is returned to the caller.
 */
package weaver.monitor.rule.common.ui.check;

import cn.hutool.json.JSONUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.util.BooleanUtils;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;
import weaver.monitor.rule.common.ui.check.service.elasticsearch.ElasticsearchCheckService;
import weaver.monitor.rule.common.ui.check.service.machine.MachineCheckService;
import weaver.monitor.rule.common.ui.check.service.nacos.NacosCheckService;
import weaver.monitor.rule.common.ui.check.service.nginx.NginxCheckService;
import weaver.monitor.rule.common.ui.check.service.rabbitmq.RabbitmqCheckService;
import weaver.monitor.rule.common.ui.check.service.redis.RedisCheckService;
import weaver.monitor.rule.common.ui.check.service.server.ServerCheckService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * 环境检测后台服务
 */
public class EnvCheckService {

	/**
	 * Returns the workbook file name; if setup, waiting or storing throws, the exception is logged
	 * and the initial fileName value is returned instead.
	 */
	public String check() {
		String fileName = "a.txt"; // Excel文件路径
		try {

			//存放巡检结果
			List<EnvCheckInfo> list = new CopyOnWriteArrayList<>();

			// Pool size and latch count both come from this list's size, so adding or removing a
			// checker here needs no other change.
			ArrayList<BaseCheckService> checkTaskList = new ArrayList<BaseCheckService>() {
				{
					add(new NacosCheckService());
					add(new RedisCheckService());
					add(new RabbitmqCheckService());
					add(new ElasticsearchCheckService());
					add(new NginxCheckService());
					add(new MachineCheckService());
					add(new ServerCheckService());
				}
			};

			int size = checkTaskList.size();
			//启动子线程检测
			ExecutorService executorService = Executors.newFixedThreadPool(size);
			// Each task counts down in its finally block, so a checker that throws still releases
			// the wait.
			CountDownLatch latch = new CountDownLatch(size);
			for (BaseCheckService task : checkTaskList) {
				executorService.submit(() -> {
					try {
						task.check(list);
					} catch (Exception e1) {
						// A failing checker is only logged; the other checkers keep running and
						// their results are still stored.
						LogUtil.writeLog("envCheck", "", XcUtils.getExceptionString(e1));
					} finally {
						latch.countDown();
					}
				});
			}
			//最多等待10分钟
			latch.await(10, TimeUnit.MINUTES);
			//超时情况下，存储已入的结果，同时关闭线程池
			executorService.shutdownNow();

			//存储巡检结果
			fileName = store(list);

		} catch (Exception e) {
			// Also catches InterruptedException from the latch wait and any failure while writing
			// the workbook.
			LogUtil.writeLog("envCheck", "", XcUtils.getExceptionString(e));
		}
		//返回巡检结果
		return fileName;
	}

	/**
	 * Collectors.groupingBy throws NullPointerException if any result has a null IP.
	 */
	private String store(List<EnvCheckInfo> list) {
		Map<String, List<EnvCheckInfo>> collect = list.stream().collect(Collectors.groupingBy(EnvCheckInfo::getIp));

		// The timestamp has one-second resolution, so two runs in the same second get the same
		// base name for the JSON and the workbook.
		String dateStr = "check" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String fileName = dateStr + ".xlsx"; // Excel文件名;

		//先存储json
		try {
			// The JSON is written before reasons are truncated below, so it keeps the full reason
			// text; an IOException here is logged and the workbook is still produced.
			XcUtils.writeContent2File(RuntimeUtil.getWebAppRootPath() + "/download/" + dateStr + ".json", JSONUtil.toJsonPrettyStr(collect));
		} catch (IOException e) {
			LogUtil.writeLog("envCheck", "", "json写出失败：" + XcUtils.getExceptionString(e));
		}


		// Creates the download directory before EasyExcel opens the workbook path inside it.
		new File(RuntimeUtil.getWebAppRootPath() + "/download/").mkdirs();
		String filePath = RuntimeUtil.getWebAppRootPath() + "/download/" + fileName;
		// Try-with-resources closes the writer, which finishes the file; write errors propagate up
		// to check().
		try (ExcelWriter excelWriter = EasyExcel.write(filePath).build()) {
			// Sheet number, one per IP, in the grouping map's iteration order.
			int index = 0;
			for (Map.Entry<String, List<EnvCheckInfo>> entry : collect.entrySet()) {
				// 生成工作表
				String key = entry.getKey();

				//按照类型排序，方便悠闲查看
				List<EnvCheckInfo> checkInfoList = entry.getValue()
						.stream()
						.sorted(Comparator.comparing(EnvCheckInfo::getType))
						.collect(Collectors.toList());

				//对超过32K的结果做截取，避免写出excel报错
				for (EnvCheckInfo envCheckInfo : checkInfoList) {
					String reason = envCheckInfo.getReason();
					// Excel caps a cell at 32767 characters; a 40000-character reason is cut to
					// its first 32700. This changes the shared result object itself.
					if (reason.length() > 32700) {
						envCheckInfo.setReason(reason.substring(0, 32700));
					}
				}

				// Each sheet is named after its IP.
				WriteSheet writeSheet = EasyExcel.writerSheet(index, key)
						.registerWriteHandler(new CellWriteHandler() {
							@Override
							public void afterCellDispose(CellWriteHandlerContext context) {
								// Styles only body cells, never the header row, and only column
								// index 4, the fifth column.
								if (BooleanUtils.isNotTrue(context.getHead()) && context.getColumnIndex() == 4) {
									WriteCellData<?> cellData = context.getFirstCellData();
									Object value = context.getOriginalValue();
									WriteCellStyle cellStyle = cellData.getOrCreateStyle();

									// Compared without case: a null value or a TRUE result gives
									// green, a FALSE result gives red, and any other value gives
									// yellow.
									if (value != null && !CheckResultEnum.TRUE.getResult().equalsIgnoreCase(value.toString())) {
										if (CheckResultEnum.FALSE.getResult().equalsIgnoreCase(value.toString())) {
											// 设置为红色
											cellStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
										} else {
											// 设置为黄色
											cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
										}
									} else {
										// 设置为绿色
										cellStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
									}

									// Without a solid fill pattern the foreground color set above
									// would not show.
									cellStyle.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
								}
							}
						}).head(EnvCheckInfo.class).build();
				// Header titles and column order come from EnvCheckInfo's mapping.
				excelWriter.write(checkInfoList, writeSheet);

				index++;
			}
		}

		return fileName;
	}
}
