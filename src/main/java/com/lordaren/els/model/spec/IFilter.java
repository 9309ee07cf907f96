/*
 * Declares a filter builder over named fields and geographic distance. Every method returns an
 * IFilter, so calls can be chained. Range comparisons come in double and long overloads, while
 * equality takes long, String or boolean.
 */
package com.lordaren.els.model.spec;

import com.lordaren.els.model.Location;

public interface IFilter {
    IFilter filterEq(String fieldName, long val);
    IFilter filterEq(String fieldName, String val);
    IFilter filterEq(String fieldName, boolean val);
    IFilter filterGreaterThan(String fieldName, double val);
    IFilter filterGreaterThan(String fieldName, long val);
    IFilter filterGreaterThanOrEq(String fieldName, double val);
    IFilter filterGreaterThanOrEq(String fieldName, long val);
    IFilter filterLessThan(String fieldName, double val);
    IFilter filterLessThan(String fieldName, long val);
    IFilter filterLessThanOrEq(String fieldName, double val);
    IFilter filterLessThanOrEq(String fieldName, long val);
    /**
     * Varargs let any number of candidate values be given, including none.
     */
    IFilter filterIn(String fieldName, long... vals);
    IFilter filterIn(String fieldName, String... vals);
    /**
     * The radius comes first; the Location overloads below take the same radius with a point
     * object instead of separate coordinates.
     */
    IFilter filterCloserThan(double radius, double lat, double lng);
    IFilter filterFurtherThan(double radius, double lat, double lng);
    IFilter filterCloserThan(double radius, Location loc);
    IFilter filterFurtherThan(double radius, Location loc);
    /**
     * Joins this filter with another one.
     */
    IFilter and(IFilter filter);
}
