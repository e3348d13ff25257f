/*
 * Bean extending BaseJB whose single boolean, need_confirm, stays false unless it is set.
 */
package com.alterex.options.common.jsonbean;

import com.alterex.base.BaseJB;

public class ApplyJB extends BaseJB
{
    public boolean need_confirm;
}
