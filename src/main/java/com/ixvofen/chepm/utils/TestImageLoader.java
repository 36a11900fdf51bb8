package com.ixvofen.chepm.utils;

/**
 * Declares no members, so it provides no behaviour.
 */
public class TestImageLoader {
}
