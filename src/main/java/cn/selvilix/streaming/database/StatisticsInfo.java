/*
 * Row model for StatisticsDao with a required url text column and a required integer uploaded
 * column; toString shows only the url.
 */
package cn.selvilix.streaming.database;

public class StatisticsInfo extends BaseInfo {

	@DatabaseField(name = "url", type = DatabaseField.DataType.TEXT, isNull = false)
	public String url;

	@DatabaseField(type = DatabaseField.DataType.INTEGER, isNull = false)
	public int uploaded;

	@Override
	public String toString() {
		return "[url=" + url + "]";
	}

}
