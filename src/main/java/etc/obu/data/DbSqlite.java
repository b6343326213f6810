/*
 * Persists on-device log lines, the user's registration record and a rolling history of
 * transactions in one SQLite database, and reads them back as LogData, UserInformation and
 * TransactionData objects. Callers get the single shared instance from getInstance; each public
 * read or write then locks db_locker, opens the handle through getDatabase, runs its SQL and
 * closes the handle in a finally block. The shared handle is therefore not held open between
 * calls. Inserts build their column list and matching "?" placeholders with KeyExpression, and
 * reads map cursor columns back to fields through the cursorGet helpers.
 */
package etc.obu.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import etc.obu.chargetwo.TransactionData;
import etc.obu.register.UserInformation;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XLogger;
import etc.obu.util.XTimer;

import java.util.List;

public class DbSqlite extends SQLiteOpenHelper {
	/**
	 * Shared handle that getDatabase fills and closeDatabase closes; each public method reassigns
	 * it inside the lock, so it only stays valid within one locked section.
	 */
	private SQLiteDatabase db;
	/**
	 * Single shared instance created on the first getInstance call; every later call returns it,
	 * whatever Context is passed.
	 */
	private static DbSqlite mInstance = null;
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when this one is higher.
	 */
	private static final int DB_VERSION = 3; 
	private static final String NAME = "goetc_db";
	private static final String  TAG = "DbManger";
	
	/**
	 * Monitor object that guards every read and write of db; it is assigned in the constructor, so
	 * it exists before any instance method can lock on it.
	 */
	private static Boolean db_locker = null;
	
	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized DbSqlite getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DbSqlite(ctx);
		}
		return mInstance;
	}
	private DbSqlite(Context context) {
		super(context, NAME, null, DB_VERSION);
		db_locker = new Boolean(true);
	}
	
	/**
	 * Reuses the current handle while it is still open; otherwise it asks the helper for a
	 * writable one. It returns null and logs an error if opening throws or does not yield an open
	 * handle, so every caller must check for null.
	 */
	private SQLiteDatabase getDatabase(){
		try{
			if(db!=null && db.isOpen())return db;
			db = getWritableDatabase();
			if(db!=null && db.isOpen())return db;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		dbLogErr("getDatabase=null");
		return null;
	}
	
	/**
	 * Closes the handle but leaves the field set; getDatabase sees isOpen() return false and
	 * reopens on the next call.
	 */
	private void closeDatabase(){
		if (db != null){
			db.close();
		}
	}
	
	@Override  
	public void onCreate(SQLiteDatabase db) {  
		try{
			dbLogOut("[db] onCreate Version="+ DB_VERSION );
			// 创建数据库，第一次用到数据库的时候被调用  
			createLogTable(db);
			createUserInfoTable(db);
			createTransactionTable(db);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}  
  
	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dbLogOut("[db] "+"oldVersion="+oldVersion + " " + "newVersion="+newVersion);
		// 当数据库版本有变的时候被调用，期间，可以drop表，创建新表，等操作  
		if( oldVersion < newVersion ){
			// Stored versions 0, 1 and 2 all drop and recreate the three tables, so their stored
			// rows are lost; an upgrade from 2 to 3 takes case 2.
			switch(oldVersion){
			case 0:
			case 1:
				dropLogTable(db);
				createLogTable(db);
				dropUserInfoTable(db);
				createUserInfoTable(db);
				dropTransactionTable(db);
				createTransactionTable(db);
				break;
			case 2:
				dropLogTable(db);
				createLogTable(db);
				dropUserInfoTable(db);
				createUserInfoTable(db);
				dropTransactionTable(db);
				createTransactionTable(db);
				break;
			// Any other old version keeps its existing tables and rows.
			default:
				break;
			}
		}
	}
	private void dbLogOut(String str){
		Log.i(TAG,str);
	}
	/**
	 * Goes through XDebug instead of Log, so these errors do not reach XLogger as dbLogErr output
	 * does.
	 */
	private void logErr(String str){
		XDebug.log_e(TAG,str);
	}
	/**
	 * Writes the message to logcat and to XLogger with the tag prepended.
	 */
	private void dbLogErr(String str){
		Log.e(TAG,str);
		XLogger.logErr(TAG+": "+str);
	}
	/**
	 * Builds the column list and the matching placeholder list for a parameterised INSERT. For
	 * example, add("a") then add("b") gives "(a,b)", " values(?,?)" and a length of 2; the values
	 * array passed to execSQL must follow the same order.
	 */
	public class KeyExpression{
		private String keys = "";
		private String placeholders = "";
		private int length = 0;
		/**
		 * A comma is added only when the list is already non-empty, so neither string starts or
		 * ends with a separator.
		 */
		public void add(String key){
			length++;
			if( keys.length()>0 )keys += ",";
			keys += key;
			
			if( placeholders.length()>0 )placeholders += ",";
			placeholders += "?";
		}
		public int getLength(){
			return length;
		}
		public String getKeyString(){
			return "(" + keys + ")";
		}
		public String getPlaceHolder(){
			return " values(" + placeholders + ")";
		}
	}
	
	/**
	 * Any exception during the column lookup or the read is logged, and the call then returns the
	 * "" default; SQL NULL is returned as null by Cursor.getString.
	 */
	private String  cursorGetString(Cursor cursor,String key){
		String str = "";
		try {
			int index = cursor.getColumnIndex(key);
			str = cursor.getString(index);
		}
		catch (Exception e){
			dbLogOut("cursorGetString !key="+key);
		}
		return str;
	}
	/**
	 * Returns 0 when the lookup or the read throws.
	 */
	private Integer cursorGetInt(Cursor cursor,String key){
		Integer value = 0;
		try {
			int index = cursor.getColumnIndex(key);
			value = cursor.getInt(index);
		}
		catch (Exception e){
			dbLogOut("cursorGetInt !key="+key);
		}
		return value;
	}
	/**
	 * Only a stored 1 maps to true; 0, 2 or any other integer gives false, and so does a failed
	 * read.
	 */
	private Boolean cursorGetBoolean(Cursor cursor,String key){
		Boolean ok = false;
		try {
			int index = cursor.getColumnIndex(key);
			Integer i = cursor.getInt(index);
			if( i==1 )ok = true;
			else ok = false;
		}
		catch (Exception e){
			dbLogOut("cursorGetBoolean !key="+key);
		}
		return ok;
	}
	/**
	 * Returns 0L when the lookup or the read throws.
	 */
	private Long cursorGetLong(Cursor cursor,String key){
		Long value = 0L;
		try {
			int index = cursor.getColumnIndex(key);
			value = cursor.getLong(index);
		}
		catch (Exception e){
			dbLogOut("cursorGetLong !key="+key);
		}
		return value;
	}
	/**
	 * Both null and false store as 0, and true stores as 1; cursorGetBoolean reverses this
	 * mapping.
	 */
	private Integer bool_to_int(Boolean v){
		if( v!=null && v==true )return 1;
		else return 0;
	}

	/**
	 * Counts sqlite_master rows of type 'table' with the trimmed name. It returns false for a null
	 * name, for a null or closed handle, and when the query throws.
	 */
	public boolean tableIsExist(SQLiteDatabase db,String tableName){
     boolean result = false;
     if(tableName == null){
         return false;
     }
     try{
         if(db != null && db.isOpen()){
             String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
             Cursor cursor = db.rawQuery(sql, new String[]{ tableName.trim() });
             if(cursor!=null && cursor.moveToNext()){
                 int count = cursor.getInt(0);
                 if(count>0){
                     result = true;
                 }
             }
             if(cursor!=null)cursor.close();
         }
     }catch(Exception e){
    	 e.printStackTrace();
     }
     // Missing tables are reported through XDebug, so every false result leaves a trace.
     if( !result )XDebug.print("table("+tableName+") not exits");
     return result;
	}

	/**
	 * timeindex is the primary key, so two log rows cannot share the same millisecond value.
	 */
	public void createLogTable(SQLiteDatabase db){
		if(db == null )return;
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + "log_table" + "(";
			sql += "timeindex" + " integer PRIMARY KEY," ;
			sql += "log_type" + " varchar(20),";
			sql += "tag" + " varchar(20),";
			sql += "msg" + " varchar(1024),";
			
			// The timestamp column defaults to CURRENT_TIMESTAMP, but insertLog always supplies
			// its own value.
			sql += "timestamp" + " DATETIME DEFAULT CURRENT_TIMESTAMP";
			sql += ")";
			db.execSQL(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Takes the handle from its caller and does not check it for null; onUpgrade and
	 * testTransaction pass an open one.
	 */
	private void dropLogTable(SQLiteDatabase db) {
		dbLogOut("dropLogTable");
		String sql = "DROP TABLE IF EXISTS log_table";
		db.execSQL(sql);
	}
	
	/**
	 * Works in three steps: make sure the table exists, trim the table to the newest 200 rows,
	 * then insert. Each step opens and closes its own handle.
	 */
	public void insertLog(String log_type,String tag,String msg) {
		synchronized (db_locker){
			db = this.getDatabase();
			// Recreates the table if it is missing, so a log call still works after the table has
			// been dropped.
			if( !tableIsExist(db,"log_table") ){
				createLogTable(db);
			}
			closeDatabase();
		}
		// Trims old rows between the two locked sections; clearLog takes the same lock itself.
		clearLog(200);
		synchronized (db_locker){
			try {
				// The millisecond clock value is both the primary key and the sort key used by
				// clearLog and getRecentLog.
				Long timeindex = XTimer.getMillis();
				String timestamp = XTimer.datetimeStringSql();
				KeyExpression keyList = new KeyExpression();
				keyList.add("timeindex");
				keyList.add("log_type");
				keyList.add("tag");
				keyList.add("msg");
				keyList.add("timestamp");
				Object[] values = new Object[]{
						timeindex ,
						log_type ,
						tag ,
						msg,
						timestamp ,
						};
				// Compares only the counts; a value placed at the wrong position but with the same
				// count still passes this check.
				if( keyList.getLength()!= values.length ){
					XDebug.print("insertLog failed: length "+keyList.getLength()+"!="+values.length);
					return;
				}
				
				// "or replace" means a second log in the same millisecond overwrites the first one
				// instead of failing on the primary key.
				String sql = "insert or replace into"+" log_table" ;
				sql += keyList.getKeyString();
				sql += keyList.getPlaceHolder();
				db = this.getDatabase();
				if(db!=null){
					db.execSQL(sql,values);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
	}
	/**
	 * keep == 0 empties the table. Otherwise only the keep rows with the largest timeindex
	 * survive; for example, with rows 10 to 15 and keep=3, rows 10, 11 and 12 are deleted.
	 */
	public void clearLog(int keep){
		synchronized (db_locker){
			try{
				db = this.getDatabase();
				if(db==null)return;
				
				String del = "";
				if(keep == 0 ){
					del = "delete from log_table";
				}
				else{
					// keep is spliced into the SQL text as a number, not bound as a parameter.
					del = "delete from log_table where timeindex not in (select timeindex from log_table order by timeindex desc limit "+keep+")";
				}
				db.execSQL(del);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
	}
	/**
	 * Fills array from index 0 with up to item of the newest rows, newest first, and returns how
	 * many it wrote. It returns 0 when the database cannot be opened or a query fails.
	 */
	public int getRecentLog(int item,LogData[] array){
		int n = 0;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if( db==null )return 0;
				
				// LIMIT bounds the row count, so the caller's array needs at least item slots.
				String sql = "select * from log_table order by timeindex desc limit " + XData.int_to_str(item);
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getRecentLog: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					while( cursor.moveToNext() ){
						LogData data = new LogData();
						data.timeindex = cursorGetLong(cursor,"timeindex");
						data.timestamp = cursorGetString(cursor,"timestamp");
						data.log_type = cursorGetString(cursor,"log_type");
						data.tag = cursorGetString(cursor,"tag");
						data.msg = cursorGetString(cursor,"msg");
						
						// Writes past the end of array throw, are caught below, and leave n at the
						// number of rows already stored.
						array[n++] = data;
					}
				}
				cursor.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return n;
	}
	
	/**
	 * card_no is the primary key, so the table holds one row per card.
	 */
	public void createUserInfoTable(SQLiteDatabase db){
				if(db == null )return;
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + "user_info_table" + "(";
			sql += "card_no" + " varchar(20) PRIMARY KEY," ;
			sql += "card_type" + " varchar(20),";
			sql += "card_type_name" + " varchar(20),";
			sql += "card_balance" + " integer,";
			sql += "plate_no" + " varchar(10),";
			sql += "cert_no" + " varchar(20),";
			sql += "cert_type" + " varchar(20),";
			sql += "mobile_no" + " varchar(20),";
			sql += "mobile_id" + " varchar(20),";
		    sql += "ex_device_type" + " varchar(20),";
			sql += "ex_device_id" + " varchar(20),";
			sql += "user_name" + " varchar(100),";
			sql += "reg_type" + " varchar(20),";
			// verify_ok holds an integer, and getRecentUserInfo only selects rows where it equals
			// 1.
			sql += "verify_ok" + " integer,";
			
			sql += "timeindex" + " integer," ;
			sql += "timestamp" + " DATETIME DEFAULT CURRENT_TIMESTAMP";
			sql += ")";
			db.execSQL(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void dropUserInfoTable(SQLiteDatabase db) {
		dbLogOut("dropUserInfoTable");
		String sql = "DROP TABLE IF EXISTS user_info_table";
		db.execSQL(sql);
	}
	
	/**
	 * Unpacks the object into the private overload in the column order that overload expects;
	 * getMobileHid feeds the mobile_id column.
	 */
	public void insertUserInfo(UserInformation userInfo) {
		insertUserInfo(userInfo.getCardNo(),
				userInfo.getCardType(), 
				userInfo.getCardTypeName(),
				userInfo.getCardBalance(), 
				userInfo.getPlateNo(),
				userInfo.getCertNo(),
				userInfo.getCertType(),
				userInfo.getMobileNo(),
				userInfo.getMobileHid(),
				userInfo.getExDeviceType(),
				userInfo.getExDeviceId(),
				userInfo.getUserName(),
				userInfo.getRegType(),
				userInfo.getVerifyOk()
				);
	}
	/**
	 * Upserts one row keyed by card_no and stamps it with the current time; the stamp puts this
	 * card first in getRecentUserInfo's ordering.
	 */
	private void insertUserInfo(
			String card_no,
			String card_type,
			String card_type_name,
			Integer card_balance,
			String plate_no,
			String cert_no,
			String cert_type,
			String mobile_no,
			String mobile_id,
			String ex_device_type,
			String ex_device_id,
			String user_name,
			String reg_type,
			Integer verify_ok ) {
		synchronized (db_locker){
			try {
				KeyExpression keyList = new KeyExpression();
				keyList.add("card_no");
				keyList.add("card_type");
				keyList.add("card_type_name");
				keyList.add("card_balance");
				keyList.add("plate_no");
				keyList.add("cert_no");
				keyList.add("cert_type");
				keyList.add("mobile_no");
				keyList.add("mobile_id");
				keyList.add("ex_device_type");
				keyList.add("ex_device_id");
				keyList.add("user_name");
				keyList.add("reg_type");
				keyList.add("verify_ok");
				// timeindex here is not a key, only the sort order for the newest-row queries.
				keyList.add("timeindex");
				keyList.add("timestamp");
				
				Long timeindex = XTimer.getMillis();
				String timestamp = XTimer.datetimeStringSql();
				Object[] values = new Object[]{
					card_no ,
					card_type ,
					card_type_name ,
					card_balance ,
					plate_no ,
					cert_no ,
					cert_type ,
					mobile_no ,
					mobile_id ,
					ex_device_type ,
					ex_device_id,
					user_name ,
					reg_type,
					verify_ok,
					timeindex,
					timestamp ,
					};
			
				db = this.getDatabase();
				if(db==null){
					logErr("insertUserInfo failed: db=null");
					return;
				}
				
				// Returns before any SQL runs if the counts differ, so a partial row is never
				// written.
				if( keyList.getLength()!=values.length ){
					logErr("insertUserInfo failed: length "+keyList.getLength()+"!="+values.length);
					return;
				}
				// Because card_no is the primary key, re-registering the same card replaces its
				// earlier row with the new fields and time.
				String sql = "insert or replace into user_info_table";
				sql += keyList.getKeyString();
				sql += keyList.getPlaceHolder();
				db.execSQL(sql,values);
				String log = "insertUserInfo: " + timestamp;
				log += " " + card_no;
				log += " " + verify_ok;
				dbLogOut(log);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
	}
	
	/**
	 * A column that fails to read falls back to the cursorGet default ("" or 0) rather than
	 * aborting the whole object.
	 */
	private UserInformation parseUserInfo(Cursor cursor, boolean printData) {
		UserInformation userInfo = new UserInformation();
		try{
			userInfo.setCardNo(cursorGetString(cursor, "card_no"));
			userInfo.setCardType(cursorGetString(cursor, "card_type"));
			userInfo.setCardTypeName(cursorGetString(cursor, "card_type_name"));
			userInfo.setCardBalance(cursorGetInt(cursor, "card_balance"));
			userInfo.setPlateNo(cursorGetString(cursor, "plate_no"));
			userInfo.setCertNo(cursorGetString(cursor, "cert_no"));
			userInfo.setCertType(cursorGetString(cursor, "cert_type"));
			userInfo.setMobileNo(cursorGetString(cursor, "mobile_no"));
			userInfo.setMobileHid(cursorGetString(cursor, "mobile_id"));
			userInfo.setExDeviceType(cursorGetString(cursor, "ex_device_type"));
			userInfo.setExDeviceId(cursorGetString(cursor, "ex_device_id"));
			userInfo.setUserName(cursorGetString(cursor, "user_name"));
			userInfo.setRegType(cursorGetString(cursor, "reg_type"));
			userInfo.setVerifyOk(cursorGetInt(cursor, "verify_ok"));
			if( printData )userInfo.printSelf("parseUserInfo");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userInfo;
	}
	// 只打印键值
	public int checkUserInfo() {
		int n = 0;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return 0;
				
				// Selects the five rows with the largest timeindex.
				String sql = "select * from user_info_table order by timeindex desc limit 5";
				Cursor cursor = db.rawQuery(sql, null);
				n = cursor.getCount();
				String log = "checkUserInfo: n="+cursor.getCount() + " {";
				if( cursor != null && cursor.getCount() > 0) {
					while( cursor.moveToNext() ){
						log += "\r\n" + "card_no="+cursorGetString(cursor,"card_no");
						log += "\r\n" + "timestamp="+cursorGetString(cursor,"timestamp");
					}
				}
				cursor.close();
				log += " }";
				dbLogOut(log);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return n;
	}
	/**
	 * Returns the most recently stored verified user, or null if no row has verify_ok=1 or the
	 * database cannot be read.
	 */
	public UserInformation getRecentUserInfo() {
		UserInformation ret = null;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return ret;
				
				// Unverified rows are never returned, however recent they are.
				String sql = "select * from user_info_table where verify_ok=1 order by timeindex desc limit 1";
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getRecentUserInfo: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					if( cursor.moveToNext() ){
						UserInformation data = parseUserInfo(cursor,true);
						ret = data;
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return ret;
	}
	
	// test 
	public void testTransaction() {
		// Drops and recreates the transaction table, so any stored history is lost, then inserts
		// sample rows and empties the table again.
		db = this.getDatabase();
		dropTransactionTable(db);
		createTransactionTable(db);
		closeDatabase();
		TransactionData data = new TransactionData();
		// The loop bound of 2 means only i=1 runs, so exactly one sample row is inserted.
		for(int i=1; i<2; i++){
			XDebug.print("++++++++++++++++++");
			data.card_no = XData.int_to_str(i) + XData.int_to_str(i);
			insertTransaction(data);
		}
		XDebug.print("++++++++++++++++++");
		clearTransaction(0);
	}
	
	/**
	 * timeindex is the primary key, and most amounts and card fields are stored as text.
	 */
	public void createTransactionTable(SQLiteDatabase db){
		if(db == null )return;
		try{
			String sql = "CREATE TABLE IF NOT EXISTS " + "transaction_table" + "(";
			sql += "timeindex" + " integer PRIMARY KEY," ;
			sql += "biz_type" + " varchar(20),";
			sql += "biz_id" + " varchar(20),";
			sql += "biz_status" + " varchar(20),";
			sql += "session_token" + " varchar(256),";
			
			sql += "result_card_enquiry" + " integer,";
			sql += "result_card_verify" + " integer,";
			sql += "result_transfer_request" + " integer,";
			sql += "result_transfer_cancel" + " integer,";
			sql += "result_credit_request" + " integer,";
			sql += "result_credit_confirm" + " integer,";
			sql += "result_register" + " integer,";
			sql += "result_echo" + " integer,";

			sql += "card_no" + " varchar(20),";
			sql += "card_type" + " varchar(20),";
			// card_balance is text, and getRecentTransactionBalance converts it back with
			// XData.str_to_int.
			sql += "card_balance" + " varchar(20),";
			sql += "card_counter" + " varchar(20),";
			sql += "card_random" + " varchar(20),";
			sql += "device_type" + " varchar(20),";
			sql += "device_id" + " varchar(20),";
			sql += "mobile_no" + " varchar(20),";
			sql += "mobile_hid" + " varchar(20),";
			sql += "ord_amt" + " varchar(20),";
			sql += "valid_from" + " varchar(50),";
			sql += "valid_through" + " varchar(50),";
			sql += "max_ord_amt" + " varchar(20),";
			sql += "card_status" + " varchar(20),";
			sql += "topup_fails" + " varchar(20),";
			sql += "retry_left" + " varchar(20),";
			sql += "pay_gateway" + " varchar(256),";
			sql += "card_permission" + " varchar(20),";
			sql += "card_status_code" + " varchar(20),";
			sql += "card_status_desc" + " varchar(100),";
			sql += "acq_id" + " varchar(20),";
			sql += "pay_type" + " varchar(20),";
			sql += "max_transfer_amount" + " integer,";
			sql += "max_credit_amount" + " integer,";
			sql += "apdu_type" + " varchar(20),";
			sql += "apdu" + " varchar(64),";
			sql += "card_mac1" + " varchar(64),";
			sql += "card_tac" + " varchar(64),";
			sql += "user_name" + " varchar(256),";
			sql += "cert_no" + " varchar(20),";
			sql += "cert_type" + " varchar(20),";

			sql += "credit_connect_ok" + " integer,";
			sql += "credit_read_obu_id" + " varchar(20),";
			sql += "credit_read_card_no" + " varchar(20),";
			sql += "credit_read_card_balance" + " varchar(20),";
			sql += "credit_time" + " varchar(50),";
			sql += "write_card_ok" + " integer,";		// 写卡成功

			sql += "cardcalc_mac_2" + " varchar(50)," ;
			sql += "datetime_mac_2" + " varchar(50)," ;
			
			// Receives TransactionData.mark_status on insert; getLastTransfer and
			// getLastCreditConfirm filter on this column.
			sql += "status" + " varchar(20)," ;
			sql += "timestamp" + " DATETIME DEFAULT CURRENT_TIMESTAMP";
			sql += ")";
			db.execSQL(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void dropTransactionTable(SQLiteDatabase db) {
		dbLogOut("dropTransactionTable");
		String sql = "DROP TABLE IF EXISTS transaction_table";
		db.execSQL(sql);
	}
	/**
	 * Same trimming rule as clearLog: keep == 0 deletes every row, otherwise only the keep rows
	 * with the largest timeindex remain.
	 */
	public void clearTransaction(int keep){
		synchronized (db_locker){
			try{
				db = this.getDatabase();
				if(db==null)return;
				
				String del = "";
				if(keep == 0 ){
					del = "delete from transaction_table";
				}
				else{
					del = "delete from transaction_table where timeindex not in (select timeindex from transaction_table order by timeindex desc limit "+keep+")";
				}
				db.execSQL(del);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		
	}
	
	/**
	 * Appends one transaction row stamped with the current milliseconds, after trimming old
	 * history.
	 */
	public void insertTransaction(TransactionData data) {
		// Trimming to 99 before the insert caps the table at 100 rows once the new row is added.
		clearTransaction(99);
		synchronized (db_locker){
			try {
				// The new row's primary key; a plain insert with a timeindex that is already taken
				// throws, and the catch below only prints the error.
				Long timeindex = XTimer.getMillis();
				String timestamp = XTimer.datetimeStringSql();
				KeyExpression keyList = new KeyExpression();
				keyList.add("timeindex");
				keyList.add("biz_type");
				keyList.add("biz_id");
				keyList.add("biz_status");
				keyList.add("session_token");
				
				keyList.add("result_card_enquiry");
				keyList.add("result_card_verify");
				keyList.add("result_transfer_request");
				keyList.add("result_transfer_cancel");
				keyList.add("result_credit_request");
				keyList.add("result_credit_confirm");
				keyList.add("result_register");
				keyList.add("result_echo");
				
				keyList.add("card_no");
				keyList.add("card_type");
				keyList.add("card_balance");
				keyList.add("card_counter");
				keyList.add("card_random");
				keyList.add("device_type");
				keyList.add("device_id");
				keyList.add("mobile_no");
				keyList.add("mobile_hid");
				keyList.add("ord_amt");
				keyList.add("valid_from");
				keyList.add("valid_through");
				keyList.add("max_ord_amt");
				keyList.add("card_status");
				keyList.add("topup_fails");
				keyList.add("retry_left");
				keyList.add("pay_gateway");
				keyList.add("card_permission");
				keyList.add("card_status_code");
				keyList.add("card_status_desc");
				keyList.add("acq_id");
				keyList.add("pay_type");
				keyList.add("max_transfer_amount");
				keyList.add("max_credit_amount");
				keyList.add("apdu_type");
				keyList.add("apdu");
				keyList.add("card_mac1");
				keyList.add("card_tac");
				keyList.add("user_name");
				keyList.add("cert_type");
				keyList.add("cert_no");
				
				keyList.add("credit_connect_ok");
				keyList.add("credit_read_obu_id");
				keyList.add("credit_read_card_no");
				keyList.add("credit_read_card_balance");
				keyList.add("credit_time");
				keyList.add("write_card_ok");
				
				keyList.add("cardcalc_mac_2");
				keyList.add("datetime_mac_2");
				
				keyList.add("status");
				keyList.add("timestamp");
				// Each entry must sit at the same position as its key above, because placeholders
				// are bound by position, not by name. The Boolean flags pass through bool_to_int,
				// so a null flag is stored as 0.
				Object[] values = new Object[]{
						 timeindex ,
						 data.biz_type  ,
						 data.biz_id    ,
						 data.biz_status,
						 data.session_token ,
						 
						 bool_to_int(data.result_card_enquiry),
						 bool_to_int(data.result_card_verify),
						 bool_to_int(data.result_transfer_request),
						 bool_to_int(data.result_transfer_cancel),
						 bool_to_int(data.result_credit_request),
						 bool_to_int(data.result_credit_confirm),
						 bool_to_int(data.result_register),
						 bool_to_int(data.result_echo),
						 
						 data.card_no    ,
						 data.card_type  ,
						 data.card_balance ,
						 data.card_counter ,
						 data.card_random  ,
						 data.device_type  ,
						 data.device_id  ,
						 data.mobile_no  ,
						 data.mobile_hid ,
						 data.ord_amt    ,
						 data.valid_from ,
						 data.valid_through  ,
						 data.max_ord_amt    ,
						 data.card_status    ,
						 data.topup_fails    ,
						 data.retry_left ,
						 data.pay_gateway    ,
					 
						 data.card_permission,
						 data.card_status_code,
						 data.card_status_desc,
						 data.acq_id    ,
						 data.pay_type  ,
						 data.max_transfer_amount,
						 data.max_credit_amount   ,
						 data.apdu_type ,
						 data.apdu  ,
						 data.card_mac1 ,
						 data.card_tac  ,
						 data.user_name ,
						 data.cert_type ,
						 data.cert_no   ,	
						 
						 bool_to_int(data.credit_connect_ok),
						 data.credit_read_obu_id   ,
						 data.credit_read_card_no  ,
						 data.credit_read_card_balance ,
						 data.credit_time  ,
						 bool_to_int(data.write_card_ok),
						 
						 data.cardcalc_mac_2,
						 data.datetime_mac_2,
					 
						 data.mark_status  ,
						 timestamp ,
						};
				db = this.getDatabase();
				if(db==null){
					logErr("insertTransaction failed: db=null");
					return;
				}
				
				// The check catches only a count mismatch between keys and values, not a
				// misordered pair.
				if( keyList.getLength()!=values.length ){
					logErr("insertTransaction failed: length "+keyList.getLength()+"!="+values.length);
					return; 
				}
				// Unlike the log and user inserts, there is no "or replace" here, so an existing
				// timeindex is never overwritten.
				String sql = "insert into"+" transaction_table" ;
				sql += keyList.getKeyString();
				sql += keyList.getPlaceHolder();
				db.execSQL(sql,values);
				dbLogOut("insertTransaction: "+timestamp);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
	}
	/**
	 * Used by the list and newest-row reads, which do not print each row.
	 */
	private TransactionData parseTransaction(Cursor cursor) {
		return parseTransaction(cursor,false);
	}
	/**
	 * Reads the cursor's current row; it does not move the cursor, so the caller must position it
	 * first.
	 */
	private TransactionData parseTransaction(Cursor cursor,boolean printData) {
		TransactionData data = new TransactionData();
		data.biz_type  = cursorGetString(cursor,"biz_type");
		data.biz_id    = cursorGetString(cursor,"biz_id");
		data.biz_status  = cursorGetString(cursor,"biz_status");
		data.session_token   = cursorGetString(cursor,"session_token");
		data.result_card_enquiry = cursorGetBoolean(cursor,"result_card_enquiry");
		data.result_card_verify = cursorGetBoolean(cursor,"result_card_verify");
		data.result_transfer_request = cursorGetBoolean(cursor,"result_transfer_request");
		data.result_transfer_cancel = cursorGetBoolean(cursor,"result_transfer_cancel");
		data.result_credit_request = cursorGetBoolean(cursor,"result_credit_request");
		data.result_credit_confirm = cursorGetBoolean(cursor,"result_credit_confirm");
		data.result_register = cursorGetBoolean(cursor,"result_register");
		data.result_echo = cursorGetBoolean(cursor,"result_echo");

		data.card_no    = cursorGetString(cursor,"card_no");
		data.card_type  = cursorGetString(cursor,"card_type");
		data.card_balance = cursorGetString(cursor,"card_balance");
		data.card_counter = cursorGetString(cursor,"card_counter");
		data.card_random  = cursorGetString(cursor,"card_random");
		data.device_type  = cursorGetString(cursor,"device_type");
		data.device_id  = cursorGetString(cursor,"device_id");
		data.mobile_no  = cursorGetString(cursor,"mobile_no");
		data.mobile_hid = cursorGetString(cursor,"mobile_hid");
		data.ord_amt    = cursorGetString(cursor,"ord_amt");
		data.valid_from = cursorGetString(cursor,"valid_from");
		data.valid_through  = cursorGetString(cursor,"valid_through");
		data.max_ord_amt    = cursorGetString(cursor,"max_ord_amt");
		data.card_status    = cursorGetString(cursor,"card_status");
		data.topup_fails    = cursorGetString(cursor,"topup_fails");
		data.retry_left = cursorGetString(cursor,"retry_left");
		data.pay_gateway    = cursorGetString(cursor,"pay_gateway");
	 
		data.card_permission = cursorGetString(cursor,"card_permission");
		data.card_status_code  = cursorGetString(cursor,"card_status_code");
		data.card_status_desc  = cursorGetString(cursor,"card_status_desc");
		data.acq_id     = cursorGetString(cursor,"acq_id");
		data.pay_type  = cursorGetString(cursor,"pay_type");
		data.max_transfer_amount = cursorGetInt(cursor,"max_transfer_amount");
		data.max_credit_amount = cursorGetInt(cursor,"max_credit_amount");
		
		data.apdu_type  = cursorGetString(cursor,"apdu_type");
		data.apdu = cursorGetString(cursor,"apdu");
		data.card_mac1  = cursorGetString(cursor,"card_mac1");
		data.card_tac   = cursorGetString(cursor,"card_tac");
		data.user_name  = cursorGetString(cursor,"user_name");
		data.cert_type  = cursorGetString(cursor,"cert_type");
		data.cert_no    = cursorGetString(cursor,"cert_no");

		data.credit_connect_ok  = cursorGetBoolean(cursor,"credit_connect_ok");
		data.credit_read_obu_id      = cursorGetString(cursor,"credit_read_obu_id");
		data.credit_read_card_no     = cursorGetString(cursor,"credit_read_card_no");
		data.credit_read_card_balance = cursorGetString(cursor,"credit_read_card_balance");
		data.credit_time   = cursorGetString(cursor,"credit_time");
		data.write_card_ok = cursorGetBoolean(cursor,"write_card_ok");
		
		data.cardcalc_mac_2  = cursorGetString(cursor,"cardcalc_mac_2");
		data.datetime_mac_2 = cursorGetString(cursor,"datetime_mac_2");

		// The table column is named status, while the object field is mark_status.
		data.mark_status  = cursorGetString(cursor, "status");
		data.timestamp  = cursorGetString(cursor,"timestamp");
		// Debug output prints the object and also the raw timeindex, which is not copied into the
		// object.
		if( printData ){
			data.printSelf("[db]");
			dbLogOut("timeindex=" + cursorGetString(cursor, "timeindex"));
			dbLogOut("status=" + cursorGetString(cursor, "status"));
			dbLogOut("timestamp=" + cursorGetString(cursor, "timestamp"));
		}
		return data;
	}
	/**
	 * Returns the row with the largest timeindex, or null when the table is empty or unreadable.
	 */
	public TransactionData getRecentTransaction() {
		TransactionData data = null;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return data;
				
				String sql = "select * from transaction_table order by timeindex desc limit 1";
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getRecentTransaction: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					if( cursor.moveToNext() ){
						data = parseTransaction(cursor);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return data;
	}
	/**
	 * Returns the balance of the newest row for this card that has a positive balance, or 0 if
	 * there is none.
	 */
	public int getRecentTransactionBalance(String card_no){
		int card_balance = 0;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return card_balance;
				
				// The card number is bound as a parameter, not spliced into the SQL text.
				String sql = "select card_balance from transaction_table where card_balance>0 "+"and card_no=? " + "order by timeindex desc limit 1";
				// String.valueOf turns a null card_no into the text "null", which then matches
				// only a row with that literal value.
				Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(card_no) });
				dbLogOut("getRecentTransactionBalance: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					if( cursor.moveToNext() ){
						String balance = cursorGetString(cursor,"card_balance");
						// The stored text is parsed back to an int by XData.str_to_int.
						card_balance = XData.str_to_int(balance);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return card_balance;
	}

	/**
	 * Returns the newest row whose status is 'transfer', or null; up to 10 rows are fetched, but
	 * only the first is parsed.
	 */
	public TransactionData getLastTransfer() {
		TransactionData data = null;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return data;
				
				String sql = "select * from transaction_table "+"where status='transfer' "+"order by timeindex desc limit 10"; 
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getLastTransfer: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					// Parsed with printing on, so every hit is written to the log.
					if( cursor.moveToNext() ){
						data = parseTransaction(cursor,true);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return data;
	}
	/**
	 * Same lookup as getLastTransfer, but for rows whose status is 'confirm'.
	 */
	public TransactionData getLastCreditConfirm() {
		TransactionData data = null;
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return data;
				
				String sql = "select * from transaction_table "+"where status='confirm' "+"order by timeindex desc limit 10"; 
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getLastCreditConfirm: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					if( cursor.moveToNext() ){
						data = parseTransaction(cursor,true);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		return data;
	}

	/**
	 * Replaces the list's contents with up to nlimit rows, newest first, and returns the final
	 * list size. A null list returns 0 without opening the database.
	 */
	public int  getTransactionList(List<TransactionData> dataList,int nlimit) {
		if( dataList==null ){
			return 0;
		}
		// Cleared before the lock and the query, so a failed read leaves the list empty rather
		// than holding stale entries.
		dataList.clear();
		synchronized (db_locker){
			try {
				db = this.getDatabase();
				if(db==null)return 0;
				
				// nlimit is spliced in as a number; in SQLite a negative LIMIT means no limit, so
				// every row is returned.
				String sql = "select * from transaction_table order by timeindex desc limit "+nlimit;
				Cursor cursor = db.rawQuery(sql, null);
				dbLogOut("getTransactionList: n="+cursor.getCount());
				if( cursor != null && cursor.getCount() > 0) {
					while( cursor.moveToNext() ){
						TransactionData data = parseTransaction(cursor);
						dataList.add(data);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				closeDatabase();
			}
		}
		// Returns the size after any partial fill, so rows added before an exception are still
		// counted.
		return dataList.size();
	}
}
