/*
 * Runs the app's start screen. It wires the main buttons to the recording, history, info, news,
 * donation and store screens, and shows the installed version name. onCreate acquires the billing
 * connection, which onDestroy releases. A background thread polls billing until it reports a
 * connection, then sets _isReady on the UI thread so doBanner, also called from onResume, can show
 * the banner. If distance units were already chosen, a server request fills in the unread-news
 * badge and the update row; otherwise the units dialog is shown. Each resume also copies history
 * files from the old storage path on a worker thread when needed.
 */
package com.alroza.runsafe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroza.runsafe.history.AllRunsDisplayActivity;
import com.alroza.runsafe.service.LocalHttpPost;
import com.alroza.runsafe.service.LocalHttpPostResult;

import java.io.File;
import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class SplashActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SplashActivity";
	
	Button _bTrain, _bHistory, _bInformation, _bDonate, _bVote;
	ImageButton _bType;
	TextView _tvNewsAlert;
	/**
	 * Highest news id reported by the server. It stays 0 until the news request succeeds, and it
	 * is written to the "lastNewsID" preference only when the news button is pressed.
	 */
	int _lastNewsID = 0;
	Handler _handler;
	Context _context;
	Activity _activity;
	LinearLayout _llBanner;
	int _counter;
	/**
	 * Set only on the UI thread once billing answers. doBanner does nothing while it is false.
	 */
	boolean _isReady;
    private SharedPreferences _prefs;
	App _application;
    private LinearLayout _llUpdate;
	private TextView _tvUpdateVersion;
    private LinearLayout _llWhatsNew;
    private TextView _tvVersion;
    
    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		_bTrain = (Button) findViewById(R.id.bSplashTrain);
		_bHistory = (Button) findViewById(R.id.bSplashHistory);
		_bInformation = (Button) findViewById(R.id.bSplashInformation);
		_bDonate = (Button) findViewById(R.id.bSplashDonate);
		_bVote = (Button) findViewById(R.id.bSplashVote);
		_llBanner = (LinearLayout) findViewById(R.id.llBanner);
		_llBanner.setVisibility( View.GONE );
		_llUpdate = (LinearLayout) findViewById(R.id.llUpdate);
		_llUpdate.setVisibility( View.GONE );
		_tvUpdateVersion = (TextView) findViewById(R.id.tvUpdateVersion);
		_bType = (ImageButton) findViewById( R.id.bNewWorkoutType );
		_tvVersion = (TextView) findViewById(R.id.tvSplashVersion);
		_tvNewsAlert = (TextView) findViewById(R.id.tvNewsAlert);
		_tvNewsAlert.setVisibility(View.INVISIBLE);
		_llWhatsNew = (LinearLayout) findViewById(R.id.llWhatsNew);
        try {
			// A NameNotFoundException here hides the version label instead of showing an empty
			// one.
			String version = getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
			_tvVersion.setText( String.format( "Version %s", version ));
			_tvVersion.setVisibility( View.VISIBLE );
		} catch (PackageManager.NameNotFoundException e1) {
			_tvVersion.setVisibility( View.GONE );
		}
		
		_bTrain.setOnClickListener(this);
		_bHistory.setOnClickListener(this);
		_bInformation.setOnClickListener(this);
		_bDonate.setOnClickListener(this);
		_bVote.setOnClickListener(this);
		_llBanner.setOnClickListener(this);
		_bType.setOnClickListener( this );
		_llWhatsNew.setOnClickListener( this );
		_llUpdate.setOnClickListener(this);
		
		_application = (App) getApplication();

		// Paired with the release in onDestroy.
		_application.getBilling().acquire();
		_handler = new Handler();
		
		_context = this;
		_activity = this;
		_isReady = false;
		
		// Wait for the billing connection before showing the banner
		new Thread(){
			public void run(){
				// isConnected() returning null means billing has not answered yet. The thread
				// checks again every 200 ms and keeps running until it gets a non-null value.
				while( _application.getBilling().isConnected() == null ) {
					try { sleep( 200 ); } catch (Exception e) {}
				}
				// Views may only be touched on the UI thread, so the flag and the banner change
				// are posted there, on the same thread that reads _isReady in doBanner.
				_activity.runOnUiThread( new Runnable() { public void run() {
					_isReady=true;
					doBanner();	
				}});
			}
		}.start();
		_prefs = PreferenceManager.getDefaultSharedPreferences( this );

		// The string "null" is the default that means units were never chosen, so on the first
		// start the news request is skipped and only the units dialog appears.
		if( !_prefs.getString( "DistanceUnits", "null" ).equals( "null" )) {
			LocalHttpPost l = new LocalHttpPost( "http://news.example/get_news_id.php" ) {
				@Override
				protected void onPostExecute( LocalHttpPostResult result ) {
					if( !result._serverError ) {
						// Missing keys read as 0 through the defaults.
						int firstNewsID = result.getInt( "first_news_id", 0 );
						_lastNewsID = result.getInt( "last_news_id", 0 );
						int userNewsID = _prefs.getInt( "lastNewsID", 0 );
						// The start of the unread range is the later of the server's first id and
						// the id the user last saw. For example, first 10, last 15 and saved 12
						// gives 3 unread; with saved 0 it gives 5.
						if( userNewsID > firstNewsID ) {
							firstNewsID = userNewsID;
						}
						int unread = _lastNewsID - firstNewsID;
						if( unread > 0 ) {
							_tvNewsAlert.setText( String.format( "%d", unread ));
							_tvNewsAlert.setVisibility( View.VISIBLE );
						}
						int cvMajor = 0;
						int cvMinor = 0;
						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
							String versionName = pInfo.versionName;
							// A name such as "2.7" splits into major 2 and minor 7. A name without
							// a dot sets the major, then fails on cva[1], and the catch leaves the
							// minor at 0.
							String[] cva = versionName.split( "\\." );
							cvMajor = Integer.parseInt( cva[0] );
							cvMinor = Integer.parseInt( cva[1] );
						} catch (Exception e) {}
						int lvMajor = 0;
						int lvMinor = 0;

						// A missing value defaults to "0.0", which is never newer than any parsed
						// version.
						String latestVersion = result.getString( "latest_version", "0.0" );
						String[] lva = latestVersion.split("\\.");
						try{
							lvMajor = Integer.parseInt( lva[0] );
							lvMinor = Integer.parseInt( lva[1] );
						} catch ( Exception e ) {}
						// Versions are compared as numbers, major first, then minor. Latest 2.10
						// against current 2.9 compares 10 > 9 and counts as newer.
						if(( lvMajor > cvMajor ) || (( lvMajor == cvMajor ) && ( lvMinor > cvMinor ))) {
							// With a current version of 0.0 (a failed parse) the update row stays
							// hidden even when the server reports a newer version.
							if(( cvMajor > 0 ) || ( cvMinor > 0 )) {
								_tvUpdateVersion.setText( String.format( "Version %s available", latestVersion ));
								_llUpdate.setVisibility( View.VISIBLE );
							}
						}
					}
				}
			};
			l.exec();
		}
		// Called on every create; the dialog appears only while no units are stored.
		launchUnitsPreference();
	}

	// Moves history files from the old storage location to the new one
	private void checkSavePath() {
		App app = (App) getApplication();
		// An empty old path means there is no earlier location to copy from.
		final String oldSavePath = app.getRunziPathOld();
		
		if( !oldSavePath.equals( "" )) {
			final File newHistoryFilePath = new File( app.getRunziPath(), "com.alroza.runsafe.history.txt" );
			// The presence of the new history file marks the migration as done. Because onResume
			// calls this each time, the check stops the copy from repeating.
			if( !newHistoryFilePath.exists()) {
				final ProgressDialog pd = new ProgressDialog( this );
				pd.setTitle( "Please wait" );
				pd.setMessage( "Moving your workout history files to a better location" );
				pd.show();
				new Thread( "migrate" ) {
					public void run() {
						App app = (App) getApplication();
						final File oldHistoryFilePath = new File( app.getRunziPathOld(), "com.alroza.runsafe.history.txt" );
						try {
							// A failed copy of the history index is only printed; copying the
							// detail files still goes ahead.
							app.fileCopy( oldHistoryFilePath, newHistoryFilePath );
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						// listFiles returns null when the old folder is missing or unreadable.
						// Only plain files are copied, so subfolders are skipped.
						File[] fileList = new File( app.getRunziPathOld(), "com.alroza.runsafe.history" ).listFiles();
						if( fileList != null ) {
							for( int i=0; i < fileList.length; i++ ) {
								File aFile = fileList[i];
								if( aFile.isFile() ) {
									try {
										app.fileCopy( aFile, new File( app.getRunziDetailsPath(), aFile.getName()));
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
						pd.dismiss();
					}
				}.start();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    _application.trackActivityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
	    _application.trackActivityStop( this );
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Before billing is ready this doBanner call does nothing, and the thread started in
		// onCreate shows the banner later.
		doBanner();
		checkSavePath();
	}

	private void doBanner(){
		if( _isReady ) {
			TextView tvDonateText = (TextView) findViewById(R.id.tvDonateText);
			// A license of 0 keeps the donate button. Any other value is used as an index into
			// LICENSE_STRING_ARRAY, so it must lie within that array.
			int license = _application.getLicense();
			if( license != 0 ) {
				_bDonate.setVisibility( View.GONE );
				tvDonateText.setGravity( Gravity.CENTER_HORIZONTAL );
				tvDonateText.setTextColor( Color.WHITE );
				tvDonateText.setText( App.LICENSE_STRING_ARRAY[license]);
			}
			// Once ready, the banner is shown whether or not a license is held.
			_llBanner.setVisibility( View.VISIBLE );
		}
	}
	
	public void onClick( View v ) {
		if( !_isReady ) {
		}
		if( v == _bTrain) {
			Intent launchChooserActivity;
			// The default of 1 opens GPS recording, 2 opens track and 3 opens treadmill. Any other
			// stored value also falls back to GPS.
			int workoutType = _prefs.getInt( "NewWorkoutType", 1 );
			if( workoutType == 1 ) {
				launchChooserActivity = new Intent( _context, RecordActivityGPS.class );
			} else if( workoutType == 2 ) {
				launchChooserActivity = new Intent( _context, RecordActivityTrack.class );
			} else if( workoutType == 3 ) {
				launchChooserActivity = new Intent( _context, RecordActivityTreadmill.class );
			} else {
				launchChooserActivity = new Intent( _context, RecordActivityGPS.class );
			}
			launchChooserActivity.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
			startActivity( launchChooserActivity );
		} else if( v == _bHistory ) {
			Intent launchAllRunsActivity = new Intent( this, AllRunsDisplayActivity.class );
			startActivity( launchAllRunsActivity );
		} else if( v == _bInformation ) {
			Intent launchInfoActivity = new Intent( this, MoreActivity.class );
			startActivity( launchInfoActivity );
		} else if(( v == _bDonate ) || ( v == _llBanner )) {
			if( _application.getGroup().equals( "A" )) {
				Intent launchDonateActivity = new Intent( this, DonateActivityOld.class );
				startActivity( launchDonateActivity );
			} else {
				Intent launchDonateActivity = new Intent( this, DonateActivityOld.class );
				startActivity( launchDonateActivity );
			}
		} else if( v == _bType ) {
			new WorkoutChooserDialog( this, this );
		} else if( v == _bVote ) {
			// Saving the last id marks every current news item as read for the next unread count.
			// The check keeps a failed request's 0 from overwriting a stored id.
			if( _lastNewsID > 0 ) {
				_prefs.edit().putInt( "lastNewsID", _lastNewsID ).commit();
			}
	    	Intent launchMoreActivityNews = new Intent( this, MoreActivity.class );
	    	launchMoreActivityNews.putExtra( "isNews", true );
	    	startActivity( launchMoreActivityNews );
	    	_tvNewsAlert.setVisibility( View.INVISIBLE );
		} else if( v == _bVote ) {
			SortedSet<String> emailList = new TreeSet<String>();
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			AccountManager accountManager = AccountManager.get( this );
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if( emailPattern.matcher( account.name ).matches() ) {
					emailList.add( account.name );
				}
			}
			Object ss[] = emailList.toArray();
			for( int i=0; i < ss.length; i++ ) {
			}

		} else if( v == _llUpdate ) {
	        // The market: link opens a store app. When no app can handle it,
	        // ActivityNotFoundException is thrown and the web store page is opened instead.
	        String appPackageName = getPackageName();
	        try {
	            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	        } catch (android.content.ActivityNotFoundException anfe) {
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	        }
		}
	}

	private void launchUnitsPreference() {
		String s = _prefs.getString("DistanceUnits", "null");
		if( s.equals( "null" )) {
			// The dialog cannot be cancelled, so the user has to pick one. The positive button
			// stores "mi" and the negative one stores "km".
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Choose units");
			alert.setCancelable( false );
			alert.setPositiveButton("miles", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    _prefs.edit().putString( "DistanceUnits", "mi" ).commit();
				  }
				});
			alert.setNegativeButton("kilometers", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    _prefs.edit().putString( "DistanceUnits", "km" ).commit();
				  }
				});
			alert.show();
			
		}
	}
	
	
	
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean returnValue=true;
		Intent i1 = null;
		// Both donate items open the same screen. Any other item goes to the superclass, whose
		// result is returned.
		switch( item.getItemId() ) {		
			case R.id.donateA:
				i1 = new Intent( this, DonateActivityOld.class );
		    	startActivity( i1 );
				break;
			case R.id.donateB:
				i1 = new Intent( this, DonateActivityOld.class );
		    	startActivity( i1 );
				break;
				default:
					returnValue = super.onOptionsItemSelected( item );
					break;
		}
		return returnValue;
	}

	public boolean onCreateOptionsMenu( Menu menu ) {
		return super.onCreateOptionsMenu( menu );
	}
	@Override
	protected void onDestroy() {
		// Releases the billing connection acquired in onCreate before the activity is torn down.
		_application.getBilling().release();
		super.onDestroy();
	}
}
