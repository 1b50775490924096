/*
 * Wraps one class schedule; it stays null unless the setter is called.
 */
package com.weldaza.fma.model;

/**
 * The asked class schedule, null when the answer had none.
 */
public class GetClassScheduleResponse extends BaseResponse {

	private ClassSchedule classSchedule;

	public ClassSchedule getClassSchedule() {
		return classSchedule;
	}

	public void setClassSchedule(ClassSchedule classSchedule) {
		this.classSchedule = classSchedule;
	}
}
