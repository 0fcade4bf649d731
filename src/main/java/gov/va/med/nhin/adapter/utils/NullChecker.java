/*
 * The overloads treat null and empty alike; a string of spaces is not empty, nor is a collection
 * holding only nulls.
 */
package gov.va.med.nhin.adapter.utils;

import java.util.Collection;

/**
 * Null-or-empty checks shared by the services.
 */
public class NullChecker {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] value) {
		return value == null || value.length == 0;
	}
}
