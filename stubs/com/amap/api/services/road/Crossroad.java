/*
 * Stand-in for the AMap search SDK (com.amap.api.services.road): a crossroad near a reverse
 * geocoded point; the app only lists them. Written from the app's callers.
 */
package com.amap.api.services.road;

public class Crossroad {
}
