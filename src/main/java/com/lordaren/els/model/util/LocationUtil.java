/*
 * Estimates distances in meters between two latitude and longitude points given in degrees, and
 * tests them against a radius. Long spans use a spherical law of cosines formula; short ones use a
 * flat approximation that scales degree differences by polynomial meters-per-degree at the start
 * latitude. closerThan picks between them at 1000 m, and furtherThan is its negation, so a point
 * exactly on the radius counts as closer.
 */
package com.lordaren.els.model.util;

public class LocationUtil {

    public static double distanceFastLong(double fromLat, double fromLon, double toLat, double toLon) {
        // Angle in degrees times 60 nautical miles per degree times 1.1515 miles; e.g. 1 degree is
        // about 69.09 miles, or 111,190 m.
        // Rounding can put the cosine of a zero angle just above 1, so it is capped there.
        double miles = Math.toDegrees(Math.acos(Math.min(1.0, Math.sin(Math.toRadians(fromLat)) * Math.sin(Math.toRadians(toLat)) + Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat)) * Math.cos(Math.toRadians(fromLon - toLon))))) * 60 * 1.1515;
        double meters = miles * 1609.344;
        return meters;
    }

    /**
     * Pythagoras over the two meter deltas, both scaled at the start latitude; e.g. at the equator
     * a one-degree latitude difference gives about 110579 m.
     */
    public static double distanceFastShort(double fromLat, double fromLon, double toLat, double toLon) {
        double latDist = (fromLat - toLat) * distPerLat(fromLat);
        double lonDist = (fromLon - toLon) * distPerLng(fromLat);
        return Math.sqrt(latDist*latDist + lonDist*lonDist);
    }

    /**
     * Meters per degree of longitude as a fourth-degree polynomial in latitude: about 111302 m at
     * 0 degrees, falling to about 55807 m at 60.
     */
    private static double distPerLng(double lat)
    {
        return 0.0003121092*Math.pow(lat, 4)
                +0.0101182384*Math.pow(lat, 3)
                -17.2385140059*lat*lat
                +5.5485277537*lat+111301.967182595;
    }

    /**
     * Meters per degree of latitude: about 110579 m at the equator, rising slightly to about
     * 111415 m at 60 degrees.
     */
    private static double distPerLat(double lat)
    {
        return -0.000000487305676*Math.pow(lat, 4)
                -0.0033668574*Math.pow(lat, 3)
                +0.4601181791*lat*lat
                -1.4558127346*lat+
                110579.25662316;
    }

    /**
     * A 500 m radius uses the flat estimate; 1000 m and above use the spherical one.
     */
    public static boolean closerThan(double fromLat, double fromLon, double toLat, double toLon, double meters) {
        return meters < 1000 ? LocationUtil.distanceFastShort(fromLat, fromLon, toLat, toLon) <= meters :
                LocationUtil.distanceFastLong(fromLat, fromLon, toLat, toLon) <= meters;
    }


    public static boolean furtherThan(double fromLat, double fromLon, double toLat, double toLon, double meters) {
        return !closerThan(fromLat, fromLon, toLat, toLon, meters);
    }
}
