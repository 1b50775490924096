/*
 * Reads the classes of a GetClasses answer into a GetClassesResponse. Each Class is read without
 * an error holder, and isKept applies the two filters chosen when getParser creates the parser
 * before the class is added. Both filters are off unless requested, and classes keep the order of
 * the answer.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.Program;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetClassesResult/Classes/Class. With filterClasses, classes the schedule can't show (no
 * class description or no start time) are dropped; with filterWorkshops, the classes of workshop
 * programs (ScheduleType "Enrollment") are dropped.
 */
public class GetClassesResponseParser extends BaseResponseParser<GetClassesResponse> {

	private static final String WORKSHOP_SCHEDULE_TYPE = "Enrollment";

	private final boolean filterClasses;
	private final boolean filterWorkshops;

	private GetClassesResponseParser(boolean filterClasses, boolean filterWorkshops) {
		super("GetClassesResult");
		this.filterClasses = filterClasses;
		this.filterWorkshops = filterWorkshops;
	}

	public static GetClassesResponseParser getParser(boolean filterClasses, boolean filterWorkshops) {
		return new GetClassesResponseParser(filterClasses, filterWorkshops);
	}

	@Override
	protected GetClassesResponse newResponse() {
		return new GetClassesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetClassesResponse response) throws Exception {
		if (!"Classes".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			ClassData classData = readClass(parser, null);
			if (isKept(classData)) {
				response.getClasses().add(classData);
			}
		}
	}

	private boolean isKept(ClassData classData) {
		// With filterClasses, a class without a ClassDescription or without a StartDateTime is
		// dropped before the workshop test runs.
		if (filterClasses && (classData.getClassDescription() == null || classData.getStartDateTime() == null)) {
			return false;
		}
		Program program = classData.getClassDescription() == null ? null
				: classData.getClassDescription().getProgram();
		// The ScheduleType is compared ignoring case, so "ENROLLMENT" also counts. A class without
		// a description or program is never treated as a workshop.
		return !(filterWorkshops && program != null
				&& WORKSHOP_SCHEDULE_TYPE.equalsIgnoreCase(program.getScheduleType()));
	}
}
