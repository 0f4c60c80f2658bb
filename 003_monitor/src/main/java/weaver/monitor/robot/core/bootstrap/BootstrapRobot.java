/*
 * Sets up the monitor robot entirely inside its constructor. It takes the ContextRobot singleton,
 * loads plugin jars from the scanned folder, registers and starts the scheduled jobs, then puts
 * fresh task factories into the context. In the "dev" environment it also calls two init methods
 * by reflection after those steps. start and stop have empty bodies, so creating the object is
 * what starts the scheduler.
 */
package weaver.monitor.robot.core.bootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.core.task.impl.TaskScheduledFactory;
import weaver.monitor.robot.core.util.UtilAnnotation;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilString;

/**
 * bootstrap
 *
 */
public class BootstrapRobot implements Bootstrap {

	private static Logger logger = LogManager.getLogger(BootstrapRobot.class.getName());
	private ContextRobot context = null;

	public BootstrapRobot(String env) {
		this.context = ContextRobot.getInstance();
		this.init(env);
		logger.info("Monitor Robot is initialized");
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void stop() throws Exception {

	}

	/**
	 * init method
	 */
	private void init(String env) {
		// The steps run in this fixed order, and the scheduler is already started before the task
		// factories are placed in the context.
		this.initSalt();
		this.initPlugin();
		this.initScheduler();
		this.initTaskFactory();
		if("dev".equals(env)) {
			try{
				this.invokeMenthod("weaver.monitor.robot.ecology.ECologyInit","init");
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				this.invokeMenthod("weaver.monitor.robot.server.ServerInit","init");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the class by name, creates it through its no-argument constructor and calls a public
	 * no-argument method on it. Any exception is printed and logged here, and null is returned
	 * instead of the method's result.
	 */
	private Object invokeMenthod(String classname,String methodname){
		Object result = null;
		Class<?> classInstance = null;
		try{
			classInstance = Class.forName(classname);
			Method method = classInstance.getMethod(methodname);

			result = method.invoke(classInstance.newInstance());
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			logger.info("调用方法参数错误："+classname);
		}catch(Exception e){
			logger.info("调用方法失败："+classname);
			e.printStackTrace();
		}
		return result;
	}


	private void initSalt() {

	}

	private void initPlugin() {

		String scannedPath = HelperRobot.getInstance().getRobotRootPath() + "/plugin/scanned/";

		UtilFile.createDirs(scannedPath);

		File[] scannedFiles = new File(scannedPath).listFiles();
		if (scannedFiles.length == 0) {
			logger.warn("The scanned folder is empty!!!!!!!!!!");
			return;
		}

		// group plugin jars by the part of the file name before '@'
		Map<String, List<String>> map = new HashMap<>();

		for (File file : scannedFiles) {

			String fileName = file.getName();

			// Files whose names start with this prefix are never loaded as plugins.
			if (fileName.startsWith("monitor-robot-upload")) {
				continue;
			}

			String fileNameSplit = fileName.split("@")[0];

			List<String> list = map.get(fileNameSplit);

			if (null == list) {
				list = new ArrayList<>();
			}

			list.add(fileName);

			map.put(fileNameSplit, list);

		}


		// of each group only the first jar after sorting is loaded
		Set<String> set = new HashSet<>();

		for (String key : map.keySet()) {

			List<String> list = map.get(key);

			// After UtilString.sortPlugin orders the group, only its first name is loaded, so one
			// jar per key reaches the class loader.
			UtilString.sortPlugin(list,1);

			set.add(list.get(0));

		}

		for (String pluginName : set) {


			LoaderRobotClassLoaderContainer.getInstance().loadPluginJar(new File(scannedPath + "/" + pluginName));
		}

	}

	private void initScheduler() {
		GuiceSchedulerRobot guiceSchedulerRobot = GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);
		List<Class> classes = UtilAnnotation.filterClassByType(AnnotationJob.class,"weaver.monitor.robot.core.job");
		// Each class annotated with AnnotationJob in the core job package is created through its
		// no-argument constructor; a failure is logged and the remaining classes are still added.
		for(Class<Job> jobClass:classes){
		 	try {
				Object obj = jobClass.newInstance();
				guiceSchedulerRobot.addJob((Job)obj);
			}catch (Exception e){
				logger.error("guiceSchedulerRobot add job error",e);
			}
		}
		guiceSchedulerRobot.start();
	}

	private void initTaskFactory() {
		this.context.setTaskScheduledFactory(new TaskScheduledFactory());
		this.context.setTaskNormalFactory(new TaskNormalFactory());
	}

}
