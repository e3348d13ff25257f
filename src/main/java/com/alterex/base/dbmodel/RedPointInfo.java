/*
 * Maps the redpointinfo table through xUtils annotations. Each row is keyed by the String uid
 * primary key and holds pairs of text time columns, each *_time column matched by an *ed_time
 * column. It has no accessors and does not extend EntityBase, so callers read and write the public
 * fields directly.
 */
package com.alterex.base.dbmodel;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "redpointinfo")
public class RedPointInfo {
	@Id
	@Column(column = "uid")
	public String uid;
	@Column(column = "mybill_time")
	public String mybill_time;
	@Column(column = "myservice_time")
	public String myservice_time;
	@Column(column = "mybilled_time")
	public String mybilled_time;
	@Column(column = "myserviced_time")
	public String myserviced_time;
	@Column(column = "clientcenter_time")
	public String clientcenter_time;
	@Column(column = "clientcentered_time")
	public String clientcentered_time;
	@Column(column = "baike_time")
	public String baike_time;
	@Column(column = "baiked_time")
	public String baiked_time;
	@Column(column = "active_time")
	public String active_time;
	@Column(column = "actived_time")
	public String actived_time;
	@Column(column = "mycard_time")
	public String mycard_time;
	@Column(column = "mycarded_time")
	public String mycarded_time;

}
