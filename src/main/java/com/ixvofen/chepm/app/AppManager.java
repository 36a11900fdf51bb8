/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvofen.chepm.app;

public class AppManager {
}
