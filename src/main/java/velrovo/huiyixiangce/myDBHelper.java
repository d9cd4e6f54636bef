/*
 * Stores each album as its own SQLite table in the Albumdb database, named after the album and
 * holding an integer id and a URI_ID text column. The album list is read from sqlite_master. Every
 * query method uses mydb, so myopen must run first and myclose afterwards. onCreate makes no
 * tables; mycheck_create creates an album table on demand.
 */
package velrovo.huiyixiangce;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class myDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "Albumdb";
	private static final int DB_VERSION = 1;
	private SQLiteDatabase mydb = null;// 该对象提供方法用以简化对行列的操作，sql语句也可以

	public myDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		// An upgrade drops only a table named notes, then calls the empty onCreate.
		db.execSQL("DROP TABLE IF EXISTS notes");
		onCreate(db);
	}

	/**
	 * Returns true when it had to create the table and false when it already existed. The name is
	 * bound as a parameter in the lookup and quoted in the CREATE statement.
	 */
	public boolean mycheck_create(String table_name) {
		// 检查是否存在表
		Cursor cs = mydb.query("sqlite_master", new String[] { "name" },
				"type='table' AND name=?", new String[] { table_name }, null,
				null, null);

		if (cs.moveToFirst() == false) {
			cs.close();
			// 如果没有这张表则创建该表
			String create_table = "CREATE TABLE " + quote(table_name)
					+ "('id' INTEGER PRIMARY KEY, 'URI_ID' VARCHAR(256))";
			mydb.execSQL(create_table);
			return true;
		}
		cs.close();
		return false;
	}

	// 表名是用户输入的相册名：加双引号作为标识符，名中的双引号写两次
	private static String quote(String table_name) {
		// Example: My"Trip becomes "My""Trip", so any album name is a valid SQL identifier.
		return "\"" + table_name.replace("\"", "\"\"") + "\"";
	}

	// 打开本数据库
	public void myopen() {

		mydb = this.getWritableDatabase();
	}

	// 关闭本数据库
	public void myclose() {
		this.close();
	}

	// 查询到表中的URI_ID，并返回游标数据
	public Cursor myselect(String album_name) {
		Cursor cs = mydb.query(quote(album_name), new String[] { "URI_ID" }, null,
				null, null, null, null);
		return cs;
	}

	// 查询数据库中所有表名（即所有相册名）
	public Cursor mygetalbumname() {
		Cursor cs = mydb.query("sqlite_master", new String[] { "name" },
				"type='table' AND name<>'android_metadata'", null, null, null,
				null);
		return cs;
	}

	// 插入数据
	public void myinsert(String album_name, String URI_ID) {

		// 以键值对方式写入
		ContentValues values = new ContentValues();
		values.put("URI_ID", URI_ID);
		// The id column is INTEGER PRIMARY KEY, so SQLite assigns it; "id" is only the null-column
		// hack for empty rows.
		mydb.insert(quote(album_name), "id", values);

	}

	// 删除数据
	public void mydelete(String album_name, String[] URI_ID_arg) {

		// Removes every row whose URI_ID equals the first argument, so duplicates all go together.
		mydb.delete(quote(album_name), "URI_ID=?", URI_ID_arg);
	}

	// 删除表格
	public void mydeletetable(String table_name) {
		mydb.execSQL("DROP Table " + quote(table_name));
	}

	// 得到相册中的照片总数和其中一张照片的ID
	public Cursor mygetcount_ID(String album_name) {
		// COUNT(*) makes this a single-row result even for an empty table. In that case the count
		// is 0 and URI_ID is null; otherwise SQLite takes URI_ID from one of the rows.
		Cursor cs = mydb.query(quote(album_name), new String[] { "COUNT(*)", "URI_ID" }, null,
				null, null, null, null);
		return cs;
	}

}
