/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts. Every status change is written to private
 * SharedPreferences, so other components can poll progress through the static is-helpers.
 * Cancellation arrives through onStartCommand on the main thread and sets volatile flags and
 * loader or expander state, which the worker checks after each long step. The static
 * currentPlaylist carries the result of a load or expand forward. Expand and save read it, so one
 * of those, or setCurrentPlaylist, must come first.
 */
package com.bradador.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509067_PlaylistManager extends IntentService {

  final public static String ACTION_LOAD = "com.bradador.bts.Audio509067.PlaylistManager.action.LOAD";
  final public static String ACTION_EXPAND = "com.bradador.bts.Audio509067.PlaylistManager.action.EXPAND";
  final public static String ACTION_SAVE = "com.bradador.bts.Audio509067.PlaylistManager.action.SAVE";
  final public static String ACTION_CANCEL = "com.bradador.bts.Audio509067.PlaylistManager.action.CANCEL";

  final public static String BROADCAST_PLAYLIST_LOADED = "com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_LOADED";
  final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  final public static String BROADCAST_PLAYLIST_EXPANDED = "com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  final public static String BROADCAST_PLAYLIST_SAVED = "com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_SAVED";
  final public static String BROADCAST_ERROR = "com.bradador.bts.Audio509067.PlaylistManager.broadcast.ERROR";

  final public static String EXTRA_STATUS = "com.bradador.bts.PlaylistManager.extra.STATUS";
  final public static String EXTRA_FILENAME = "com.bradador.bts.PlaylistManager.extra.FILENAME";
  final public static String EXTRA_PLAYLIST_ID = "com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";
  final public static String EXTRA_FILES_RES_ID = "com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";
  final public static String EXTRA_TITLES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";
  final public static String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  final public static String EXTRA_MAX_AGE_MILLISECS = "com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";

  final static public String PREFS_NAME = "com.bradador.bts.Audio509067.PlaylistManager";
  final private static String PREFS_KEY_STATUS = "STATUS";

  /**
   * Mirrors the persisted status; broadcastError reads this field, so setStatus must run before
   * each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy reach these from the main thread while the
   * worker thread uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;
  /**
   * Shared across service instances, so it outlives each run of the service.
   */
  private static Playlist currentPlaylist;

  public Audio509067_PlaylistManager() {
    super( "Audio509067_PlaylistManager" );
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
   * accepted however old it is.
   */
  static Intent createLoadIntent( Context context, String filename ) {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio509067_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
    return intent;
  }

  private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if ( loader != null ) {
      try {
        // The clock is read before load runs, so the age does not include the time the load itself
        // takes.
        long now = System.currentTimeMillis();
        loader.load( this, filename );
        // Returns null. A failure stores ERROR_LOADING. The caller checks for cancellation itself.
        if ( loader.isCancelled() || loader.hasFailed() ) {
          if ( loader.hasFailed() )
            setStatus( PlaylistStatus.ERROR_LOADING );
          return null;
        }
        // A negative age, meaning a timestamp in the future, also counts as stale. With the
        // one-day default, a file saved two days earlier has an age of 172800000 and is rejected
        // as STALE.
        long age = now - loader.timestamp;
        if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
          setStatus( PlaylistStatus.STALE );
          return null;
        }
        playlist = loader.getPlaylist( this );
        setStatus( PlaylistStatus.FRESH );
        AudioService.onPlaylistLoaded( playlist );
      }
      catch ( FileNotFoundException notFoundException ) {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException ioException ) {
        ioException.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if ( sharedPreferences != null && sharedPreferences.contains( PREFS_KEY_STATUS ) ) {
      status = PlaylistStatus.valueOf( sharedPreferences.getString( PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
    }
    return status;
  }

  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  static void setCurrentPlaylist( Playlist playlist ) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, such as an empty currentPlaylist, or a missing filename fails at once with
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename ) {
    Intent intent;
    if ( playlist == null || filename == null || "".equals( filename ) ) {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
      return;
    }
    setStatus( PlaylistStatus.SAVING );
    // A new loader wraps the playlist just for writing it, and it replaces any loader left from an
    // earlier load.
    loader = new Playlist.PlaylistLoader( playlist );
    if ( loader == null )
      return;
    try {
      loader.save( this, filename );
      setStatus( PlaylistStatus.SAVED );
      intent = new Intent();
      intent.setAction( BROADCAST_PLAYLIST_SAVED );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_FILENAME, filename );
      broadcastManager.sendBroadcast( intent );
      return;
    }
    catch ( IOException ioException ) {
      ioException.printStackTrace();
    }
    // This is reached only when save throws.
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * Updates the field and the shared preferences together; commit writes synchronously, so
   * readStatus in another component sees the new value once this returns.
   */
  private void setStatus( PlaylistStatus status ) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if ( sharedPreferences != null ) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if ( editor != null ) {
        editor.putString( PREFS_KEY_STATUS, status.name() );
        editor.commit();
      }
    }
  }

  /**
   * The status extra tells receivers which failure happened; the filename and id extras are added
   * only when they are known.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
      intent.putExtra( EXTRA_FILENAME, filename );
    if ( playlistId != null )
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    broadcastManager.sendBroadcast( intent );
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast in this class can rely on
    // this manager being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While a save is under way, the loader is not marked cancelled; the expander is cancelled in
    // either case.
    if ( status != PlaylistStatus.SAVING ) {
      if( loader != null && ( loader.isPending() || loader.isRunning() ) )
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent ) {
    if ( intent != null ) {

      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) ) {

        // Set first, so isLoadingOrExpanding reports true for the whole load.
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Default max age is one day
        final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000 );
        Playlist playlist = null;
        if ( filename == null || "".equals( filename ) ) {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
          return;
        }
        playlist = loadPlaylist( filename, maxAgeMillis );
        // Any of the three cancel signals wins over a loaded result. In that case the playlist is
        // dropped and CANCELLED_LOADING is broadcast as an error.
        if ( cancelled
                || ( loader != null && loader.isCancelled() )
                || ( expander != null && expander.isCancelled() ) ) { // load was cancelled
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
          return;
        }
        if ( playlist != null ) {
          // Playlist was loaded
          if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // The loaded playlist becomes the input for any later expand or save.
            currentPlaylist = playlist;
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast( broadcastIntent );
          }
        }
        else { // Playlist wasn't loaded
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
          broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
          // Receivers learn the reason from this extra: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
          broadcastIntent.putExtra( EXTRA_FILENAME, filename );
          broadcastManager.sendBroadcast( broadcastIntent );
        }
      }
      else if ( ACTION_EXPAND.equals( action ) ) {

        // The expand reads the playlist that the last load or expand left in currentPlaylist; with
        // none, it ends in ERROR_EXPANDING.
        setStatus( PlaylistStatus.EXPANDING );
        Playlist playlist = null;
        Playlist oldPlaylist = currentPlaylist;
        if ( oldPlaylist != null ) {
          final String oldPlaylistId = oldPlaylist.id;
          Resources resources = null;
          boolean saveAfterExpanding = false;
          // The four extras name string-array resources read in parallel by addTracks; any missing
          // extra defaults to 0.
          int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          final String filename = intent.getStringExtra( EXTRA_FILENAME );
          // A null filename still passes this check, and savePlaylist then reports ERROR_SAVING.
          if ( !"".equals( filename ) ) {
            saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
          }
          if ( cancelled ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, oldPlaylist.id );
            return;
          }
          // Get the data required to expand the playlist
          else if ( oldPlaylist != null ) {
            resources = getResources();
            if ( resources != null ) {
              // The expander is stored in the field before build() runs, so onStartCommand can
              // cancel it mid-run.
              expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );
              if ( expander != null ) {
                String[] files = resources.getStringArray( filesResId );
                String[] titles = resources.getStringArray( titlesResId );
                String[] descriptions = resources.getStringArray( descriptionsResId );
                String[] trackTypes = resources.getStringArray( trackTypesResId );

                expander.expandMode = oldPlaylist.expandMode;
                expander.shuffleMode = oldPlaylist.shuffleMode;
                expander.repeatMode = oldPlaylist.repeatMode;
                expander.ownerClassName = oldPlaylist.ownerClassName;
                playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }
          // build() may have been interrupted by a cancel, so a cancelled expander discards its
          // result even when one was returned.
          if ( expander != null && expander.isCancelled() ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, oldPlaylistId );
            return;
          }
          if ( playlist != null ) {
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService is told about the old playlist, before currentPlaylist is replaced by
            // the expanded one.
            AudioService.onPlaylistExpanded( oldPlaylist );
            if ( playlist != null ) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              currentPlaylist = playlist;
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
              broadcastManager.sendBroadcast( broadcastIntent );
            }
            // The save runs only after the expanded broadcast, so receivers learn of the new
            // playlist before SAVING or SAVED is stored.
            if ( saveAfterExpanding ) {
              savePlaylist( playlist, filename );
            }
          }
          else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, oldPlaylistId );
          }
        }
        else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
      }
      else if ( ACTION_SAVE.equals( action ) ) {
        setStatus( PlaylistStatus.SAVING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Saves whatever the last load or expand left, and fails with ERROR_SAVING when nothing
        // has been loaded.
        Playlist playlist = currentPlaylist;
        savePlaylist( playlist, filename );
      }
      else if ( ACTION_CANCEL.equals( action ) ) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives. A cancel handled here can therefore
   * reach a job already running, instead of waiting in the queue behind it.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    String action = null;
    if ( intent != null ) {
      action = intent.getAction();
      if ( ACTION_CANCEL.equals( action ) ) {
        cancelled = true;
        if ( loader != null ) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null ) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
        // still pending or running.
        stopSelf();
      }
    }
    // The cancel intent is still queued through super, and onHandleIntent ignores it when it gets
    // there.
    return super.onStartCommand( intent, flags, startId );
  }
}
