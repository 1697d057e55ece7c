/*
 * Wraps an SQLiteOpenHelper that creates tbAntGamer and tbGames when the database is first
 * created, and runs SQL built by the shared DBSchema. OpenDatabase must be called first:
 * getWritableDatabase triggers onCreate or onOpen, which store the handle in the helper's
 * mDatabase. Every helper query method returns early with an empty or default result while that
 * handle is null or closed. The stored gamer is kept in the single row with id 0, and per-mode
 * score text is kept in tbGames keyed by Mode. Query errors are sent to CrashReport and swallowed,
 * so callers get defaults rather than exceptions.
 */
package teldetra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import teldetra.conqueror.CrashReport;
import teldetra.conqueror.GamerInfo;

public class DatabaseTables
{
    static final String DBNAME = "ACConqueror.db";
    static final int DBVERSION = 1;
    static final String DBPATH = Environment.getDataDirectory() + "/data/teldetra.conqueror/databases/";
    static DBSchema mdbSchema = new DBSchema();
    private final Context mContext;
    private DBOpenHelper mDbHelper;
    private SQLiteDatabase mDb = null;
	
	public DatabaseTables(Context pContext)
	{
		mContext = pContext;
		mDbHelper = new DBOpenHelper(mContext);
	}
	
	/**
	 * Sets mDb here and, through onCreate or onOpen, the helper's mDatabase. Returns this so that
	 * calls can be chained.
	 */
	public DatabaseTables OpenDatabase()
	{
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
    
    public void CheckLoginDB(String pAntName, String psUserKeyId)
    {
    	mDbHelper.CheckLoginDB(pAntName, psUserKeyId);
    }
    
    public GamerInfo GetGamerInfo()
    {
    	return mDbHelper.GetGamerInfo();
    }
    
    public void UpdateWinnerInfo(String psMode, String psId, String psWinner, String psInfo)
    {
    	mDbHelper.UpdateWinnerInfo(psMode, psId, psWinner, psInfo);
    }
    
    public String GetLocalScoreByMode(String psMode)
    {
    	return mDbHelper.GetScoreByMode(psMode);
    }
    
    public String CreateLocalScoreByMode(String psMode)
    {
    	return mDbHelper.CreateLocalScoreByMode(psMode);
    }
    
    /**
     * Runs a statement that returns no rows. Any exception is reported and turned into a false
     * result instead of being thrown.
     */
    public Boolean USE_RAW_SQL(String psQuery)
    {
    	Boolean lbResult = true;
    	try
    	{
    		mDb.execSQL(psQuery);
    	}
    	catch (Exception e)
    	{
    		lbResult = false;
    		CrashReport.ReportToServer(e);
    	}
    	return lbResult;
    }
    
	public boolean IsDatabaseOpen()
	{
		if (mDb != null && mDb.isOpen())
			return true;
		else
			return false;
	}
	
	/**
	 * Closes the handle opened by OpenDatabase, after which IsDatabaseOpen reports false.
	 */
	public void CloseDB()
	{
		mDb.close();
	}

	private static class DBOpenHelper extends SQLiteOpenHelper
    {
        /**
         * Set by onCreate, onOpen and onUpgrade. Every query method below reads this field instead
         * of asking the helper for a database.
         */
        private SQLiteDatabase mDatabase;
        
        public DBOpenHelper(Context context)
        {
            super(context, DBNAME, null, DBVERSION);
        }
        
        /* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase pDb)
		{
			// Keeps the handle so the helper methods can use it on this first open.
			mDatabase = pDb;
			mDatabase.execSQL(DatabaseTables.mdbSchema.GetTBAntGamer());
			mDatabase.execSQL(DatabaseTables.mdbSchema.GetTBGames());
		}
		
		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);
			mDatabase = db;
		}
		
		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase pDb, int oldVersion, int newVersion)
		{
			try
			{
				mDatabase = pDb;
			}
			catch (Exception e) {}
		}
		
		/**
		 * Looks for a row matching both the name and the key. If none matches, the id-0 row is
		 * replaced with these values, so only the most recent login is kept. The delete must come
		 * before the insert because id 0 is the primary key.
		 */
		public void CheckLoginDB(String pAntName, String psUserKeyId)
		{
			if (mDatabase == null)
				return;
			if (!mDatabase.isOpen())
				return;
			
			Cursor lQuery = null;
			try
			{
				String lsQuery = DatabaseTables.mdbSchema.FindGamer(pAntName, psUserKeyId);
				lQuery = mDatabase.rawQuery(lsQuery, null);
				// moveToFirst returns false on an empty result, meaning no stored gamer has this
				// name and key pair.
				boolean lbExist = lQuery.moveToFirst();
				if (!lbExist)
				{
					lQuery.close();
					
					mDatabase.execSQL(DatabaseTables.mdbSchema.DeleteGamerZero());
					mDatabase.execSQL(DatabaseTables.mdbSchema.InsertGamerZero(pAntName, psUserKeyId));
				}
				else
				{
					lQuery.close();
				}
			}
			catch (Exception e)
			{
				CrashReport.ReportToServer(e);
				if (lQuery != null)
				{
					if (!lQuery.isClosed())
					{
						lQuery.close();
					}
				}
			}
		}
		
		/**
		 * Reads the id-0 row into a new GamerInfo. Fields keep GamerInfo's defaults when the row
		 * is absent, the database is unavailable or the query fails.
		 */
		public GamerInfo GetGamerInfo()
		{
			GamerInfo lRetInfo = new GamerInfo();
			if (mDatabase == null)
				return lRetInfo;
			if (!mDatabase.isOpen())
				return lRetInfo;
			
			Cursor lQuery = null;
			try
			{
				String lsQuery = DatabaseTables.mdbSchema.FindGamerZero();
				lQuery = mDatabase.rawQuery(lsQuery, null);
				boolean lbExist = lQuery.moveToFirst();
				if (!lbExist)
				{
					lQuery.close();
				}
				else
				{
					int liIdx = lQuery.getColumnIndex("AntName");
					if (liIdx >= 0)
					{
						String lsData = lQuery.getString(liIdx);
						// The literal text "null" is treated as no value and leaves the field
						// unset.
						if (lsData.compareTo("null") != 0)
							lRetInfo.msName = lsData;
					}
					liIdx = lQuery.getColumnIndex("AntKey");
					if (liIdx >= 0)
					{
						String lsData = lQuery.getString(liIdx);
						if (lsData.compareTo("null") != 0)
							lRetInfo.msGamerKey = lsData;
					}
					lQuery.close();
				}
			}
			catch (Exception e)
			{
				CrashReport.ReportToServer(e);
				if (lQuery != null)
				{
					if (!lQuery.isClosed())
					{
						lQuery.close();
					}
				}
			}
			return lRetInfo;
		}
		
		/**
		 * Rewrites Info on every tbGames row whose Mode matches psMode.
		 */
		public void UpdateWinnerInfo(String psMode, String psId, String psWinner, String psInfo)
		{
			if (mDatabase == null)
				return;
			if (!mDatabase.isOpen())
				return;
			try
			{
				mDatabase.execSQL(DatabaseTables.mdbSchema.UpdateGameScore(psMode, psInfo));
			}
			catch (Exception e)
			{
				CrashReport.ReportToServer(e);
			}
		}
		
		/**
		 * Returns the Info of the first row for this mode. It returns an empty string when no row
		 * exists, the database is unavailable or the stored text is "null".
		 */
		public String GetScoreByMode(String psMode)
		{
			String lRetInfo = new String();
			if (mDatabase == null)
				return lRetInfo;
			if (!mDatabase.isOpen())
				return lRetInfo;
			
			Cursor lQuery = null;
			try
			{
				String lsQuery = DatabaseTables.mdbSchema.GetGameScore(psMode, "");
				lQuery = mDatabase.rawQuery(lsQuery, null);
				boolean lbExist = lQuery.moveToFirst();
				if (!lbExist)
				{
					lQuery.close();
				}
				else
				{
					int liIdx = lQuery.getColumnIndex("Info");
					if (liIdx >= 0)
					{
						String lsData = lQuery.getString(liIdx);
						if (lsData.compareTo("null") != 0)
							lRetInfo = lsData;
					}
					lQuery.close();
				}
			}
			catch (Exception e)
			{
				CrashReport.ReportToServer(e);
				if (lQuery != null)
				{
					if (!lQuery.isClosed())
					{
						lQuery.close();
					}
				}
			}
			return lRetInfo;
		}
		
		/**
		 * Makes sure a score row exists for the mode and returns its Info. An existing row is read
		 * back unchanged; otherwise a row with id 0 and Info "0@0@0" is inserted and then read.
		 * For example, a new mode "2" inserts (0, '0@0@0', '', 2) and returns "0@0@0". Unavailable
		 * databases and failures also return "0@0@0".
		 */
		public String CreateLocalScoreByMode(String psMode)
		{
			String lsResult;
			if (mDatabase == null)
				return "0@0@0";
			if (!mDatabase.isOpen())
				return "0@0@0";
			
			Cursor lQuery = null;
			try
			{
				String lsQuery = DatabaseTables.mdbSchema.GetGameScore(psMode, "");
				lQuery = mDatabase.rawQuery(lsQuery, null);
				boolean lbExist = lQuery.moveToFirst();
				// The existence cursor is closed before GetScoreByMode opens its own query on the
				// same table.
				if (lbExist)
				{
					lQuery.close();
					lsResult = GetScoreByMode(psMode);
				}
				else
				{
					lQuery.close();
					mDatabase.execSQL(DatabaseTables.mdbSchema.CreateGameScore("0", "0@0@0", "", psMode));
					lsResult = GetScoreByMode(psMode);
				}
			}
			catch (Exception e)
			{
				CrashReport.ReportToServer(e);
				lsResult = "0@0@0";
				if (lQuery != null)
				{
					if (!lQuery.isClosed())
					{
						lQuery.close();
					}
				}
			}
			return lsResult;
		}
    }
}
