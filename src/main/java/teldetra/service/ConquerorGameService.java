/*
 * Runs a started and bound Android service that keeps the game's database open, holds a foreground
 * notification, and sends the game's network requests on background tasks. Clients bind through
 * LocalBinder, register one Callback_ServiceInterface with SetCallBackFunc, and then call the
 * public request methods. Each request method posts a Runnable to a Handler of the calling thread;
 * the Runnable starts an AsyncTask whose doInBackground calls ServerConn and whose onPostExecute
 * passes the reply string to the callback. The connection, database, gamer info, callback,
 * notification and feed flag are static, so they are shared by every instance and outlive a single
 * service object. StartGameFeed and StopGameFeed switch on and off a repeating poll for game info,
 * driven by the static handler.
 */
package teldetra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import teldetra.conqueror.ConquerorMainActivity;
import teldetra.conqueror.CrashReport;
import teldetra.conqueror.GamerInfo;
import teldetra.conqueror.R;
import teldetra.db.DatabaseTables;
import teldetra.interfaces.Callback_ServiceInterface;
import teldetra.server.ServerConn;
import teldetra.tools.TeldetraTools;

public class ConquerorGameService extends Service
{
	
	/**
	 * Notification state is built in onStartCommand only while mNoti is null and is cleared by
	 * StopAllServices, so that null check decides whether a new notification is built.
	 */
	static NotificationManager mNotiManager = null;
	static Notification mNoti = null;
	static PendingIntent mPI = null;
	static Intent mIntentCallBackMainActity = null;
	
	/**
	 * The single registered listener for replies. Each task reads it in onPostExecute and skips
	 * delivery when it is null, so replies that arrive after ClearCallBackQrCode are dropped.
	 */
	static Callback_ServiceInterface mCallBack = null;
	/**
	 * One connection object, created at class load, shared by every task and by the poll.
	 */
	static ServerConn mWebConn = new ServerConn ();
	/**
	 * Opened or reopened on each onStartCommand. The methods that read it from clients check it
	 * for null, since it stays null until the first start.
	 */
	static DatabaseTables mDB;
	static GamerInfo mGamerInfo = null;
	/**
	 * True between StartGameFeed and StopGameFeed. The poll task reads it after each reply to
	 * decide whether to schedule the next request.
	 */
	static boolean mbGameON = false;
	
	/**
	 * Delay in milliseconds, counted from the end of one game-info reply to the next request. For
	 * example, a reply that takes 2 s puts successive requests about 5 s apart.
	 */
	static final int GAME_FEED = 3000;
	
	/**
	 * Cached by LoadFlagAsync. LoadFlag skips the download while this is non-null, so a later call
	 * with another country keeps the first flag.
	 */
	static Bitmap mCountryFlag = null;
	
	/**
	 * Version string sent with each login. It is refreshed from resources on every onStartCommand
	 * and is empty before the first start.
	 */
	static String msVersion =  new String ();
	
	int mFlagExec = -1;
	Runnable mRunTask;
	
	/**
	 * Static handler that drives the periodic game-info poll: each message 0 starts one
	 * GetGameInfoTeldeTra task, whose completion queues the next message GAME_FEED (3000 ms) later
	 * while mbGameON is true. Created at class load, so it binds to the looper of the thread that
	 * first touches this class.
	 */
	private static Handler mHandlerGameInfo = new Handler ()
	{   
        @Override
        public void handleMessage (Message msg)
        {
			if (mWebConn != null)
			{
				try
				{
					// A new task is created for each message because an AsyncTask instance can be
					// executed only once. The task's onPostExecute queues the next message.
					GetGameInfoTeldeTra loGetInfo = new GetGameInfoTeldeTra ();
		        	
					loGetInfo.execute ();
				}
			    catch (Exception e) 
		  		{
		 	         CrashReport.ReportToServer (e);
		 	    }

			}
        }
	};
	
	/**
	 * The same binder is handed to every client, so all bound clients reach this one service
	 * instance.
	 */
	private final IBinder mBinder = new LocalBinder ();
	
	/**
	 * Only drops the listener. Tasks already running still finish and then skip delivery.
	 */
	public void ClearCallBackQrCode ()
	{
		try
		{
			mCallBack = null;
		}
	    catch (Exception e) 
  		{
 	         CrashReport.ReportToServer (e);
 	    }
	}
	
	/**
	 * Replaces any earlier listener, so only the most recently registered client receives replies.
	 */
	public void SetCallBackFunc (Callback_ServiceInterface pCB)
	{
		try
		{
			mCallBack = pCB;
		}
	    catch (Exception e) 
  		{
 	         CrashReport.ReportToServer (e);
 	    }
	}
	
	/**
	 * Serves as both the notification id and the pending intent request code, so startForeground,
	 * notify and cancel all address the same notification.
	 */
	private int NOTIFY_ID = 111;
	
	public void StopAllServices ()
	{

		// Order matters: the connection and database are shut before the notification is torn
		// down. The foreground state is dropped, then the notification is cancelled and all
		// static notification references cleared, so the next onStartCommand rebuilds them.
		mWebConn.ShutDown ();
		mDB.CloseDB ();
		stopForeground (true);
		mNotiManager.cancel(NOTIFY_ID);
		mNoti = null;
		mPI = null;
		mIntentCallBackMainActity = null;
		mNotiManager = null;
	}
	
	@Override
	public void onCreate ()
	{
	     // The service is being created
	}
	
	TelephonyManager telephonyManager = null;
	
	@SuppressWarnings ("deprecation")
    @Override
	public int onStartCommand (Intent pIntent, int piFlags, int piStartId)
	{
		try 
		{	
			// The first start creates and opens the database. A later start closes and reopens the
			// same object instead of creating a second one.
			if (mDB == null)
			{
				mDB = new DatabaseTables (ConquerorGameService.this);

				mDB.OpenDatabase ();
			}
			else
			{
				mDB.CloseDB();
				mDB.OpenDatabase ();

			}
			
			// If the open failed, one more attempt is made and the user sees two toasts only when
			// that attempt also returns null. Once the database is open, at once or after the
			// retry, the gamer info is read; else mGamerInfo is left as it was, possibly null.
			if (!mDB.IsDatabaseOpen())
			{
				if (mDB.OpenDatabase () == null)
				{
					Toast.makeText (ConquerorGameService.this, "Ant info can not be found.", Toast.LENGTH_SHORT).show ();
					Toast.makeText (ConquerorGameService.this, "Re-install the game to recovery your data", Toast.LENGTH_SHORT).show ();
				}
			}
			if (mDB.IsDatabaseOpen())
			{
				mGamerInfo = mDB.GetGamerInfo ();
					
				// The unique key is recomputed from the device on each start and replaces the
				// value read from the database, in memory only.
				mGamerInfo.msUniqueKey = TeldetraTools.MakeStringUniqueKey (ConquerorGameService.this);
				
				// An empty stored name is replaced with a default in memory; the database row is
				// not written here.
				if (mGamerInfo.msName.length () <= 0)
					mGamerInfo.msName = "Player 1";
			}
			
			
			// Fetched once per service instance and kept in this non-static field.
			if (telephonyManager == null)
				telephonyManager = (TelephonyManager) ConquerorGameService.this.getSystemService (Context.TELEPHONY_SERVICE);
		    	
	    	if (mNotiManager == null)
				mNotiManager =  (NotificationManager)getSystemService (NOTIFICATION_SERVICE);
			
			// Read on every start so that logins made afterwards send the current version.
			msVersion = getResources ().getString (R.string.version);
	    	
	    	mFlagExec = piFlags;
	 
	        // The notification is built only when none exists. After StopAllServices clears mNoti,
	        // the next start builds it again and calls startForeground again.
	        if (mNoti == null)
	        {
	        	// Create the persistent notification
			    
	        	mIntentCallBackMainActity = new Intent (getApplicationContext (), ConquerorMainActivity.class);
	    		// NOTIFY_ID doubles as the pending intent request code, so repeated builds reuse
	    		// and update one pending intent.
	    		mPI = PendingIntent.getActivity (getApplicationContext (), NOTIFY_ID, mIntentCallBackMainActity,    			                                  
	    				                                 PendingIntent.FLAG_UPDATE_CURRENT);  // flag specify that two pending intents are treated as equal even though the extras may be different.  	            

	        	// Uses the deprecated Notification constructor and setLatestEventInfo, which is
	        	// why the method suppresses deprecation warnings.
	        	mNoti = new Notification (R.drawable.notification_image, "Conqueror", System.currentTimeMillis ());
	        	mNoti.setLatestEventInfo (getApplicationContext (), "Conqueror", "Play", mPI);
	        
	        
	        	mNoti.defaults |= Notification.DEFAULT_LIGHTS; 
	        	// Plain assignment rather than OR discards any earlier flag bits, so the lines
	        	// that follow define the full flag set.
	        	mNoti.flags = Notification.FLAG_ONGOING_EVENT; // no dismiss
	        	mNoti.flags |= Notification.FLAG_FOREGROUND_SERVICE;
	        	mNoti.flags |= Notification.FLAG_SHOW_LIGHTS;
	        	mNoti.flags |= Notification.FLAG_AUTO_CANCEL;  // dismiss, once you swip notification.

	        	// Puts the service in the foreground with this notification; the notify calls that
	        	// follow repost the same id.
	        	startForeground (NOTIFY_ID, mNoti);
	            
	            mNotiManager.notify (NOTIFY_ID, mNoti);         
	        }
			
	  		// Runs on every start, including when the notification already existed, so each start
	  		// command reposts it.
	  		if (mNoti != null)
				mNotiManager.notify (NOTIFY_ID, mNoti);
		} 
			
	    catch (Exception e) 
  		{
	   	     // Keeps retrying the report until ReportToServer returns without throwing, each time
	   	     // reporting the newest exception. The method then returns -1 instead of a START_
	   	     // constant.
	   	     for (;;) 
	   	     {
	   	 	     try 
	   		     {
	   	       		CrashReport.ReportToServer (e);
	   		        return -1;
	   	 	     } 
	   	 	     catch (Exception ex) 
	   	 	     {
	   	 	    	 e = ex;
	   	 	     }
	   	     }	   	    
	   	} 
	   		   	
	   	return START_STICKY_COMPATIBILITY; // the service may be restarted 
							  // if it is killed, without guarantee. 
	}
	
	/**
	 * Clients in the same process cast the IBinder from onBind to this class and call getService
	 * to reach the service object directly.
	 */
	public class LocalBinder extends Binder 
	{
		public ConquerorGameService getService ()
		{
			ConquerorGameService loService = null;
			
			try
			{
				loService = ConquerorGameService.this;
			}
		    catch (Exception e) 
	  		{   
	 	         CrashReport.ReportToServer (e);
	 	    }
			
			return loService;
		}
	}
	
	@Override
	public IBinder onBind (Intent intent) 
    {
		IBinder loBinder = null;
		
		try
		{
			loBinder = mBinder;
		}
	    catch (Exception e) 
  		{   
 	         CrashReport.ReportToServer (e);
 	    }
		
		return loBinder; // returns LocalBinder instance to the client.
    }
	
	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
	}
	
	/**
	 * Opens a game on the server from the board, mode and game id. A ':-100' reply triggers the
	 * login retry and then a fresh game-info request, whose reply replaces the open reply that the
	 * callback receives.
	 */
	private class OpenGameVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	/**
    	 * Starts empty, so when the request throws, the callback receives an empty string.
    	 */
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.OpenGameTeldeTraServer (pData [0], pData [1], pData [2]);
					
				// Only an exact ':-100' triggers a new login. Any other reply goes straight to the
				// callback.
				if (msDataWebResp.compareTo (":-100") == 0) // try login
				{
					msDataWebResp = mWebConn.GameLoginTeldeTraServer (mGamerInfo.msGamerKey, mGamerInfo.msUniqueKey, msVersion);
					
					int liTryLogin = 0;
            		
            		// Same bounded retry as the periodic game-info task: a reply without the ":01"
            		// prefix is followed by a new login a second later, up to five times, and then
            		// by a null return; onPostExecute still hands the last reply to the callback.
            		while (!(msDataWebResp.length () >= 3 && msDataWebResp.substring (0, 3).compareTo (":01") == 0))
            		{
            			try 
            			{
            				Thread.sleep (1000);
            			} 
            			catch (InterruptedException e) 
            			{
            	 	         CrashReport.ReportToServer (e);
            			}

            			if (liTryLogin >= 5)
            				return null;
            			
            			liTryLogin ++;
            			msDataWebResp = mWebConn.GameLoginTeldeTraServer (mGamerInfo.msGamerKey, mGamerInfo.msUniqueKey, msVersion);
            		}
            		
            		msDataWebResp = mWebConn.GameInfoTeldeTraServer ();
				}
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       /**
        * Runs on the main thread after doInBackground, including when the retry loop returned
        * early, so the callback also sees the last failed login reply.
        */
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   {
    		   if (mCallBack != null)
    		   {
    			   mCallBack.TeldeTraWebResponse (msDataWebResp); 
    		   }
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	/**
	 * Posts to a Handler bound to the calling thread's Looper, so the task starts when that thread
	 * next processes its queue. On a thread without a Looper, the Handler constructor throws and
	 * the exception is only reported.
	 */
	public void OpenGameVsFriend (String psBoardGame, String psIdGame)
	{
		try
		{
			
			Handler loHandler = new Handler();
				   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					OpenGameVsFriendTeldeTra loOpenVsFriend = new OpenGameVsFriendTeldeTra ();
			     
		        	String lsParams [] = new String [3];
		        	lsParams [0] = psBoardGame;
		        	// The mode is sent as the decimal string of ConquerorMainActivity.VS_FRIEND.
		        	lsParams [1] = String.valueOf (ConquerorMainActivity.VS_FRIEND);
		        	lsParams [2] = psIdGame;
		        
		        	loOpenVsFriend.execute (lsParams);
				}
			});

		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Same path as OpenGameVsFriend, but sends VS_ONLINE as the mode. Both use
	 * OpenGameVsFriendTeldeTra and report through TeldeTraWebResponse.
	 */
	public void OpenGameVsOnline (String psBoardGame, String psIdGame)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					OpenGameVsFriendTeldeTra loOpenVsFriend = new OpenGameVsFriendTeldeTra ();
					   
			        String lsParams [] = new String [3];
			        lsParams [0] = psBoardGame;
			        lsParams [1] = String.valueOf (ConquerorMainActivity.VS_ONLINE);
			        lsParams [2] = psIdGame;
	
			        loOpenVsFriend.execute (lsParams);
				}
			});

		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Joins an existing game by id. Unlike the open task, it has no re-login step, and it reports
	 * through TeldeTraWebGameInfo.
	 */
	private class ConnectGameVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.ConnectGameTeldeTraServer (pData [0]);
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
					
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   { 		 		    	        	
        	     if (mCallBack != null)
        	         mCallBack.TeldeTraWebGameInfo (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public void ConnectGameVsFriend (String psIdGame)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					ConnectGameVsFriendTeldeTra loConnectGame = new ConnectGameVsFriendTeldeTra ();
			     
					loConnectGame.execute (psIdGame);
				}
			});
		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Signs in with the gamer key, the unique key and the version; the reply reaches the callback
	 * when the caller asked for it ("1").
	 */
	private class LoginTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
    	/**
    	 * Stays false when the login call throws, because the flag is set only after that call
    	 * returns. In that case the callback is not called.
    	 */
    	boolean mbCall = false;
    	
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.GameLoginTeldeTraServer (pData [0], pData [1], msVersion);
				// Only the exact string "1" enables delivery.
				mbCall = pData [2].compareTo ("1") == 0;

			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   {
        	     if (mCallBack != null && mbCall)
        	    	 mCallBack.TeldeTraWebResponseLogin (msDataWebResp);
     		   
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	/**
	 * Hands LoginTeldeTra the gamer key, the unique key and "1" or "0" for the callback flag.
	 */
	public void LoginForPlay (String psGamerKey, boolean pbCallBack)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					LoginTeldeTra loLogin = new LoginTeldeTra ();
			     
			     	String lsParams [] = new String [3];
			        lsParams [0] = psGamerKey;
			        // The unique key is computed from the device here rather than taken from
			        // mGamerInfo, so this path does not depend on the loaded gamer info.
			        lsParams [1] = TeldetraTools.MakeStringUniqueKey (ConquerorGameService.this);
			        
			        if (pbCallBack)
			        	lsParams [2] = "1";
			        else
			        	lsParams [2] = "0";
	
			        loLogin.execute (lsParams);
				}
			});

		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Registers the key id, name and unique key as the caller gives them, and passes the raw reply
	 * to TeldeTraWebResponse.
	 */
	private class RegistrationTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.RegistrationTeldeTraServer (pData [0], pData [1], pData [2]);
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   { 		
        	     if (mCallBack != null)
        	    	 mCallBack.TeldeTraWebResponse (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public void Registration (String psKeyID, String psAntName, String psUniqueKey)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					RegistrationTeldeTra loRegistration = new RegistrationTeldeTra ();
			     
			     	String lsParams [] = new String [3];
			        lsParams [0] = psKeyID;
			        lsParams [1] = psAntName;
			        lsParams [2] = psUniqueKey;
	        
			        loRegistration.execute (lsParams);
				}
			});

		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}

    /**
     * Delegates to the database only after a start command has created it; otherwise the call does
     * nothing.
     */
    public void CheckLoginDB (String pAntName, String psUserKeyId)
    {
    	if (mDB != null)
    		mDB.CheckLoginDB (pAntName, psUserKeyId);
    }

    /**
     * Null until onStartCommand has opened the database and read the gamer info.
     */
    public GamerInfo GetGamerInfo ()
    {
    	return mGamerInfo;
    }
    
	/**
	 * Static so that the static handler can create it without a service instance. It uses only the
	 * class's static fields.
	 */
	private static class GetGameInfoTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected void onPreExecute ()
		{
			
		}
		
		@Override
		protected Void doInBackground (String... psData)
		{
			// Asks the server for the current game state. A ':-100' reply leads to a login and
			// then one more game-info request.
			msDataWebResp = mWebConn.GameInfoTeldeTraServer ();
				
			if (msDataWebResp.compareTo (":-100") == 0) // try login
			{
				msDataWebResp = mWebConn.GameLoginTeldeTraServer (mGamerInfo.msGamerKey, mGamerInfo.msUniqueKey, msVersion);
					
				int liTryLogin = 0;
            		
            	// A login reply not starting with ":01" is followed by a new login about one second
            	// later, up to five times; after that the task returns null, leaving msDataWebResp
            	// as the failed login reply. A reply shorter than 3 characters counts as a failure
            	// rather than throwing from substring.
            	while (!(msDataWebResp.length () >= 3 && msDataWebResp.substring (0, 3).compareTo (":01") == 0))
            	{
            		try 
            		{
            			Thread.sleep (1000);
            		} 
            		catch (InterruptedException e) 
            		{
            	 	         CrashReport.ReportToServer (e);
            		}

            		if (liTryLogin >= 5)
            			return null;
            			
            		liTryLogin ++;
            		msDataWebResp = mWebConn.GameLoginTeldeTraServer (mGamerInfo.msGamerKey, mGamerInfo.msUniqueKey, msVersion);
            	}
            		
            	msDataWebResp = mWebConn.GameInfoTeldeTraServer ();
			}
					
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   {
    		   // Clearing pending messages first keeps a single poll queued, even if StartGameFeed
    		   // ran while this task was in flight.
    		   mHandlerGameInfo.removeMessages (0);
    		   
    		   // The next poll is queued before the callback runs, so an exception from the
    		   // callback does not stop the feed.
    		   if (mbGameON)
    		        mHandlerGameInfo.sendMessageDelayed (mHandlerGameInfo.obtainMessage (0), GAME_FEED);
    	             
    	    	if (mCallBack != null)
    	            mCallBack.TeldeTraWebGameInfo (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public boolean GetGameModeOn ()
	{
		return mbGameON;
	}
	
	/**
	 * The first poll runs GAME_FEED ms after this call. Removing pending messages first prevents
	 * two poll chains when the feed is started twice.
	 */
	public void StartGameFeed ()
	{
		mbGameON = true;
		
		mHandlerGameInfo.removeMessages (0);
    	mHandlerGameInfo.sendMessageDelayed (mHandlerGameInfo.obtainMessage (0), GAME_FEED);
	}
	
	/**
	 * Clears the flag and any queued poll. A task already running still delivers its reply, but
	 * with the flag false it queues no further poll.
	 */
	public void StopGameFeed ()
	{
		mbGameON = false;
		mHandlerGameInfo.removeMessages (0);
	}
		
	/**
	 * Sends one move to the server as the tag, turn and board strings, in that order. The reply
	 * goes to TeldeTraWebResponse.
	 */
	private class PlayGameVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{

	    	        msDataWebResp = mWebConn.GamePlayTeldeTraServer (pData [0], pData [1], pData [2]);
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   { 		
    	         if (mCallBack != null)
    	             mCallBack.TeldeTraWebResponse (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public void PlayGameVsFriend (String psTag, String psTurn, String psBoard)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{		        
					PlayGameVsFriendTeldeTra loOpenVsFriend = new PlayGameVsFriendTeldeTra ();
			     
        	        String lsParams [] = new String [3];
        	        lsParams [0] = psTag;
        	        lsParams [1] = psTurn;
        	        lsParams [2] = psBoard;
	        
        	        loOpenVsFriend.execute (lsParams);	
				}
			});
		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Closes the current game with the given winner. The reply goes to TeldeTraWebGameInfo.
	 */
	private class CloseGameVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.CloseFriendGameTeldeTraServer (pData [0]);
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   {  		 		    	        	
        	     if (mCallBack != null)
        	         mCallBack.TeldeTraWebGameInfo (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public void CloseOnlineGame (String psWinner)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					CloseGameVsFriendTeldeTra loCloseGame = new CloseGameVsFriendTeldeTra ();
        	     
					loCloseGame.execute (psWinner);
				}
			});
		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Shares its name with the public method below. Inside that method, new StopWait4OnlineGame()
	 * creates this task class.
	 */
	private class StopWait4OnlineGame extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.StopWait4GameTeldeTraServer ();
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
    	   try
   		   {
        	     if (mCallBack != null)
        	         mCallBack.TeldeTraWebGameInfo (msDataWebResp);
   		   }
       	    catch (Exception e) 
       		{
             
       			CrashReport.ReportToServer (e);
       	    }
        } 
	}
	
	public void StopWait4OnlineGame ()
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{
					StopWait4OnlineGame loStopWaitOnlineGame = new StopWait4OnlineGame ();
			     
					loStopWaitOnlineGame.execute ();
				}
			});
		}
		catch (Exception e) 
 		{
			CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * The server reply is discarded and no callback runs.
	 */
	private class DontPlayAgainVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				mWebConn.DontPlayAgainFriendTeldeTraServer ();
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
       }
	}
	
	public void DontPlayAgainOnlineGame ()
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{      
					DontPlayAgainVsFriendTeldeTra loDontPlayOnlineGame = new DontPlayAgainVsFriendTeldeTra ();
			     
					loDontPlayOnlineGame.execute ();
				}
			});
		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }
	}
	
	/**
	 * Sends the new board and hands the reply to TeldeTraWebGamePlayAgain.
	 */
	private class PlayAgainVsFriendTeldeTra extends AsyncTask<String, Void, Void> 
	{
    	String msDataWebResp = "";
        
		@Override
		protected Void doInBackground (String... pData)
		{
			try
			{
				msDataWebResp = mWebConn.PlayAgainFriendTeldeTraServer (pData [0]);
			}
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
		
       protected void onPostExecute (Void res) 
	   {
            if (mCallBack != null)
                mCallBack.TeldeTraWebGamePlayAgain (msDataWebResp);
        } 
	}
	
	public void PlayAgainOnlineGame (String psNewBoard)
	{
		try
		{
			Handler loHandler = new Handler();
			   
			loHandler.post (new Runnable ()
			{ 
				@Override
				public void run ()
				{			
					PlayAgainVsFriendTeldeTra loPlayAgainVsFriend = new PlayAgainVsFriendTeldeTra ();
					
					loPlayAgainVsFriend.execute (psNewBoard);
				}
			});
		}
	    catch (Exception e) 
  		{
	         CrashReport.ReportToServer (e);
	    }

	}
	
	/**
	 * Downloads the flag bitmap into the static cache without notifying anyone, so GetFlag returns
	 * null until the download finishes.
	 */
	class LoadFlagAsync extends AsyncTask<String, Void, Void> 
    {
		@Override
		protected Void doInBackground (String... psCountry)
		{
		    try
		    {
			    mCountryFlag = TeldetraTools.LoadFlagFromServer (psCountry [0]);
		    }
		    catch (Exception e) 
	  		{
	 	         CrashReport.ReportToServer (e);
	 	    }
			
		    return null;
		}
	}
	
	public void LoadFlag (String psCountry)
	{
		// The length check comes before the trim, so a country made only of spaces passes the
		// check and is sent as an empty string. A value such as " FR " is sent as "FR".
		if (mCountryFlag == null && psCountry != null && psCountry.length () > 0)
		{
				LoadFlagAsync loFlagAsync = new LoadFlagAsync ();
				
				String lsParams  [] = new String [1]; 
				lsParams [0] = psCountry.trim();
	  			loFlagAsync.execute (lsParams);
		}
	}
	
	/**
	 * The argument order differs from the database call, which takes mode and id first and winner
	 * and info after.
	 */
	public void GameSetWinnerLocalGame (String psWinner, String psInfo, String psMode, String psID)
	{
		if (mDB != null)
		    mDB.UpdateWinnerInfo (psMode, psID, psWinner, psInfo);
	}
	
	/**
	 * Returns the stored score for the mode, creating one when the lookup gives an empty string.
	 * Returns an empty string when the database has not been created yet.
	 */
	public String GetOrCreatedLocalScore4Robot (String psMode)
	{
	    String lsRet = "";
		
		if (mDB != null)
		{
			lsRet = mDB.GetLocalScoreByMode (psMode);
			
			if (lsRet.length () <= 0)
				lsRet = mDB.CreateLocalScoreByMode (psMode);
		}
		
		return lsRet;
	}
	
	/**
	 * Null until LoadFlagAsync has stored a bitmap.
	 */
	public Bitmap GetFlag ()
	{
		return mCountryFlag;
	}
}
