/*
 * Holds the inputs of an orientation change in public fields. There are two shapes, one per
 * constructor: one has departure and arrival property lists with inaccuracy flags and names, the
 * other has a list of parsed steps.
 */
package com.alvinor.parisiti.demo;

import java.util.List;

public class ChangeOrientationObjects
{
	public List<String> arrProps;
	public List<String> departureProps;
	public boolean inaccurateDep;
	public boolean inaccurateArr;
	public String name1Value;
	public String name2Value;
	public String type1Value;
	public String type2Value;
	/**
	 * Only the second constructor sets this, so it is null after the first.
	 */
	public List<Step> parsedSteps;
	public String mode;

	public static final String MODE_INACCURATE = "inaccurate";
	public static final String MODE_STEPS = "steps";

	/**
	 * Leaves parsedSteps null; arguments are stored as given, with no null checks or copies.
	 */
	public ChangeOrientationObjects(List<String> arrProps, List<String> departureProps, boolean inaccurateDep, boolean inaccurateArr, String name1Value, String name2Value, String mode, String type1Value, String type2Value)
	{
		super();
		this.arrProps = arrProps;
		this.departureProps = departureProps;
		this.inaccurateDep = inaccurateDep;
		this.inaccurateArr = inaccurateArr;
		this.name1Value = name1Value;
		this.name2Value = name2Value;
		this.type1Value = type1Value;
		this.type2Value = type2Value;
		this.mode = mode;
	}

	/**
	 * Leaves both property lists and both names null, and both inaccuracy flags false.
	 */
	public ChangeOrientationObjects(String mode, List<Step> parsedSteps, String type1Value, String type2Value)
	{
		super();
		this.mode = mode;
		this.parsedSteps = parsedSteps;
		this.type1Value = type1Value;
		this.type2Value = type2Value;
	}
}
