/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.ixvofen.chepm.adapter;

public class ExpandableListAdapter {}
