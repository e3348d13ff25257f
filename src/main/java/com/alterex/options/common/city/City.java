/*
 * One city entry with an id, a display name and py, as listed in CityListJB.
 */
package com.alterex.options.common.city;

public class City {
    public String id;
    public String name;
    public String py;
}
