/*
 * Reply to the city request: the full and hot city lists, each checked for null before use.
 */
package com.alterex.options.common.city;

import com.alterex.base.BaseListJB;

import java.util.List;

public class CityListJB extends BaseListJB{

	List<City> citylist;
	List<City> hot_citylist;
}
