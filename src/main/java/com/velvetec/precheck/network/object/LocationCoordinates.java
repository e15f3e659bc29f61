/*
 * The latitude, longitude and accuracy of one location fix.
 */
package com.velvetec.precheck.network.object;

public class LocationCoordinates extends BaseJson {
    public double latitude;
    public double longitude;
    public float accuracy;
}
