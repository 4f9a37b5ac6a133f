/*
 * Holds one named working-time span, as begin and end millisecond values and as begin and end
 * strings.
 */
package com.meiqia.client.model;

/**
 * 工作时间 bean
 */

public class TimeDesc {

	/**
	 * 开始-结束时间的毫秒数
	 */
	private long beginTimeInMills;
	/**
	 * No check ties end to begin, so end may be set earlier than begin.
	 */
	private long endTimeInMills;

	/**
	 * 自己定义的 时间的描述
	 */
	private String name;

	/**
	 * These strings are stored apart from the millisecond fields. Setting one form never updates
	 * the other, and the three-argument constructor leaves both null.
	 */
	private String beginTime;
	private String endTime;

	public TimeDesc() {
	}

	public TimeDesc(long beginTimeInMills, long endTimeInMills, String name) {
		this.beginTimeInMills = beginTimeInMills;
		this.endTimeInMills = endTimeInMills;
		this.name = name;
	}

	public long getBeginTimeInMills() {
		return beginTimeInMills;
	}

	public void setBeginTimeInMills(long timeInMillse) {
		this.beginTimeInMills = timeInMillse;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getEndTimeInMills() {
		return endTimeInMills;
	}

	public void setEndTimeInMills(long endTimeInMills) {
		this.endTimeInMills = endTimeInMills;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

}
