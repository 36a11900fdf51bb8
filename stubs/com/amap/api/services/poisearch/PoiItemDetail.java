/*
 * Stand-in for the AMap search SDK (com.amap.api.services.poisearch): the details of one place;
 * the app asks for none. Written from the app's callers.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
