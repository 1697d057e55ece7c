/*
 * Builds SQL statements as plain strings for the local game database: two CREATE TABLE statements,
 * plus the queries, inserts, updates and deletes that callers run against those tables. Text
 * values pass through EscapeSql before they are placed inside quoted literals. Numeric arguments
 * such as mode, id and track id are inserted as given. Each method only returns a string and never
 * touches a database itself.
 */
package teldetra.db;

public class DBSchema 
{
	// Doubles single quotes so a value can sit inside a '...' SQL literal
	private static String EscapeSql(String psValue)
	{
		if (psValue == null)
			return null;
		return psValue.replace("'", "''");
	}
	
	/**
	 * Column order id, AntName, AntKey is what the positional VALUES list in InsertGamerZero
	 * depends on.
	 */
	public String GetTBAntGamer()
	{
		return 
			"CREATE  TABLE IF NOT EXISTS tbAntGamer (" +
			"id 				INTEGER  		NOT NULL  ," +
			"AntName 			VARCHAR(16)  	NOT NULL ," +
			"AntKey 			VARCHAR(256)  	NULL DEFAULT NULL ," +
			"PRIMARY KEY (id) );";
	}
	
	/**
	 * Column order id, Info, AntFriendID, Mode matches the four positional values written by
	 * CreateGameScore.
	 */
	public String GetTBGames()
	{
		return 
			"CREATE TABLE IF NOT EXISTS tbGames (" +
			"id 			INTEGER NOT NULL ," +
			"Info 			VARCHAR(45) NULL ," +
			"AntFriendID 	VARCHAR(45) NULL ," +
			"Mode 			TINYINT(1)  NOT NULL ," +
			"PRIMARY KEY (id) );";
	}
	
	public String FindGamer(String pAntName, String psUserKeyId)
	{
		String lRet = String.format("SELECT id FROM tbAntGamer WHERE AntName = '%s' and AntKey = '%s'", EscapeSql(pAntName), EscapeSql(psUserKeyId));
		return lRet;
	}
	
	public String FindGamerZero()
	{
		String lRet = String.format("SELECT * FROM tbAntGamer WHERE id = 0");
		return lRet;
	}

	/**
	 * Row id 0 holds the one stored gamer. Because id is the primary key, any old id-0 row must be
	 * deleted before this runs, as CheckLoginDB does.
	 */
	public String InsertGamerZero(String pAntName, String psUserKeyId)
	{
		String lRet = String.format("INSERT INTO tbAntGamer VALUES(0, '%s', '%s')", EscapeSql(pAntName), EscapeSql(psUserKeyId));
		return lRet;
	}
	
	public String DeleteGamerZero()
	{
		String lRet = String.format("DELETE FROM tbAntGamer WHERE id = 0");
		return lRet;
	}
	
	public String GetProfile()
	{
		String lSql = "select id, email, key, imageAnt, colonyName, colonyid, antName, tsCreate from tbProfile ";
		return lSql;
	}
	
	public String GetAntTrack(int piIDTrack)
	{
		return GetAntTrack(String.valueOf(piIDTrack), false);
	}
	
	public String GetAntTrack(String psIDTrack)
	{
		return GetAntTrack(psIDTrack, false);
	}
	
	/**
	 * When pbOrder is true, a descending sort on trackId is appended. The two shorter overloads
	 * always pass false.
	 */
	public String GetAntTrack(String psIDTrack, boolean pbOrder)
	{		
		String lsSql = new String();
		lsSql = String.format("select pos, Addr, PostalCode, Locality, country, trackId, tsCreate from tbTrackStep where id = %s", psIDTrack);
		if (pbOrder)
			lsSql += " ORDER BY trackId DESC";
		return lsSql;
	}
	
	public String UpdateGameScore(String psMode, String psInfo)
	{
		String lsResult = String.format("UPDATE tbGames set Info = '%s' where Mode = %s", EscapeSql(psInfo), psMode);
		return lsResult;
	}
	
	public String IsGameScoreExist(String psMode, String psId)
	{
		String lsResult = "";
		return lsResult;
	}
	
	public String CreateGameScore(String psId, String psInfo, String psAntFriendID, String psMode)
	{
		String lsResult = String.format("INSERT INTO tbGames VALUES(%s, '%s', '%s', %s)", psId, EscapeSql(psInfo), EscapeSql(psAntFriendID), psMode);
		return lsResult;
	}
	
	/**
	 * An empty psId drops the id filter, so every row of that mode matches. psId must be non-null
	 * because length() is called on it.
	 */
	public String GetGameScore(String psMode, String psId)
	{
		if (psId.length() > 0)
			return String.format("select Info from tbGames where mode = " + psMode + " and id = " + psId);
		else
			return String.format("select Info from tbGames where mode = " + psMode);
	}
}
