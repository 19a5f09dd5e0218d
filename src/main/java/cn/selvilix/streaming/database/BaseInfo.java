package cn.selvilix.streaming.database;

/**
 * A table row: id is the column _id and createdAt, in epoch milliseconds, the column created_at.
 */
public class BaseInfo {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CREATED_AT = "created_at";

	public long id;
	public long createdAt;

	/**
	 * A row gets its id when it is first inserted.
	 */
	public boolean isNewRecord() {
		return id <= 0;
	}
}
