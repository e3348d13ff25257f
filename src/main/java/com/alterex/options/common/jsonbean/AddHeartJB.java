/*
 * Bean extending BaseJB that carries one string field, num_heart, read from a response.
 */
package com.alterex.options.common.jsonbean;

import com.alterex.base.BaseJB;

public class AddHeartJB extends BaseJB{
    public String num_heart;
}
