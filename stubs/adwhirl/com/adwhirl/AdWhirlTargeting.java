// Stand-in for the AdWhirl ad service's targeting (host's part, not rebuilt): keeps what it is
// given and sends it nowhere.
package com.adwhirl;

public class AdWhirlTargeting {

	public enum Gender { UNKNOWN, MALE, FEMALE }

	private static int age;
	private static Gender gender = Gender.UNKNOWN;
	private static String keywords;
	private static boolean testMode;

	public static void setAge(int value) {
		age = value;
	}

	public static void setGender(Gender value) {
		gender = value;
	}

	public static void setKeywords(String value) {
		keywords = value;
	}

	public static void setTestMode(boolean value) {
		testMode = value;
	}
}
