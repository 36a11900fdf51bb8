package com.ixvofen.chepm.app;

/**
 * Declares no members, so instances carry no state.
 */
public class AppManager {
}
