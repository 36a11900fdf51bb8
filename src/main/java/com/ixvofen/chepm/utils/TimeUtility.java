/*
 * Holds nothing: a public class with no members besides Java's default constructor.
 */
package com.ixvofen.chepm.utils;

public class TimeUtility {
}
