/*
 * Reads a UTF-8 text file into a list of lines and rewrites such a list to a path after applying a
 * regex replacement to every line. The list returned by acuqireFileToStr has the shape that
 * modifyFileByRegex takes as its first argument.
 */
package weaver.monitor.robot.upgrade.toolupgrade.toolUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolFileUtil {
	
	/**
	 * 使用正则表达式替换文件内容
	 * @param fileStrList
	 * @param regex
	 * @param fileModifyAbsPath
	 * @param replaceContent
	 * @return
	 */
	public static boolean modifyFileByRegex(List<String> fileStrList, String regex, String fileModifyAbsPath, String replaceContent) {
		// A null or empty list or a null path yields false before any file is touched; regex
		// itself is not null-checked.
		if (null == fileStrList || fileStrList.size() < 1 || null == fileModifyAbsPath)
			return false;
		Pattern pr = Pattern.compile(regex);
		List<String> replacedList = new ArrayList<String>();
		for (String lineStr : fileStrList) {
			Matcher matcher = pr.matcher(lineStr);
			// replaceAll treats "$" and "\" in replaceContent as group references and escapes, so
			// "$1" inserts the first captured group.
			replacedList.add(matcher.replaceAll(replaceContent));
		}
		if(new File(fileModifyAbsPath).exists()){
			new File(fileModifyAbsPath).delete();//删除旧文件
		}
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(new FileOutputStream(fileModifyAbsPath), "UTF-8");
			for (String replacedStr : replacedList) {
				osw.write(replacedStr);
				// Every line, the last included, ends with "\n", whatever separators the source
				// used.
				osw.write("\n");
			}
			// The finally block still closes the writer after this return; a close failure is only
			// printed and the result stays true.
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(null != osw)
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return false;
	}
	
	
	public static List<String> acuqireFileToStr(String file) {
		    File confiFile = new File(file);
			// Only a missing file gives null; an empty file gives an empty list.
			if (null == confiFile || !confiFile.exists())
				return null;
			List<String> resultList = new ArrayList<String>();
			InputStreamReader read = null;
			try {
				read = new InputStreamReader(new FileInputStream(confiFile), "utf-8");
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				// readLine strips "\n", "\r" or "\r\n", which is why the writer appends "\n"
				// itself.
				while((lineTxt = bufferedReader.readLine()) != null) {
					resultList.add(lineTxt);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(null != read)
					try {
						read.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			// After a read error, the lines read so far are returned rather than null.
			return resultList;
		
	}
	
	
	

}
