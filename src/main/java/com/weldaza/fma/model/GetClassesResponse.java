/*
 * Keeps the classes in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes of the asked days, never null.
 */
public class GetClassesResponse extends BaseResponse {

	private final List<ClassData> classes = new ArrayList<ClassData>();

	public List<ClassData> getClasses() {
		return classes;
	}
}
