/*
 * Short English month names, index 0 for January through 11 for December.
 */
package com.cynerix.goup.data;

public class ConstantDefine {
	public static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
}
