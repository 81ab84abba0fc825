package com.selroria.lubanmobile.entity;

/**
 * 异步任务的优先级：
 *     LOW：低级别
 *     MID：一般级别
 *     HIGH：高级别
 */
public class JobPriority {
	/**
	 * LOW：低优先级
	 */
	public static int LOW = 0;
	/**
	 * MID：中级优先级
	 */
	public static int MID = 500;
	/**
	 * HIGH：高级优先级
	 */
	public static int HIGH = 1000;
	
}
