/*
 * Keeps one agency's GTFS schedule database current on the device and checks that it loads. Two
 * switch-based state machines drive the work: updateGTFSFile runs download, backup, unzip, SQL
 * check, cleanup and finish, and checkSQLFile loads all stops and then all routes. Each waiting
 * step passes this manager as the callback target, and the matching callback re-enters a machine
 * with the next state, with case fall-through chaining steps. The public updating flag joins the
 * two, since only while it is set does a finished or failed SQL check advance the update. Progress
 * goes out to four optional delegates.
 */
package com.landatra.umassbustrack.gtfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.database.GTFSDatabase;
import com.landatra.umassbustrack.database.GTFSDatabaseRoutesInterface;
import com.landatra.umassbustrack.database.GTFSDatabaseStopsInterface;
import com.landatra.umassbustrack.network.FileDownloader;
import com.landatra.umassbustrack.network.FileDownloaderCheckOnlineFileDelegate;
import com.landatra.umassbustrack.network.FileDownloaderDelegate;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.Unzip;

import java.io.File;
import java.util.Date;

public class GTFSManager implements FileDownloaderCheckOnlineFileDelegate, FileDownloaderDelegate, Unzip.UnzipDelegate,
    GTFSDatabaseStopsInterface, GTFSDatabaseRoutesInterface {
  static final String TAG = "GTFSManager";

  /**
   * States for checkSQLFile; cases without break fall into the next, so CheckStarting also starts
   * loading stops and LoadingStopsFinished also starts loading routes, while Unknown has no case
   * and does nothing.
   */
  public enum GTFSManagerSQLCheckState {
    CheckStarting,
    LoadingStops,
    LoadingStopsFinished,
    LoadingRoutes,
    LoadingRoutesFinished,
    CheckFinished,
    CheckFailed,
    Unknown,
  }

  /**
   * States for updateGTFSFile; DownloadGTFSFileInProgress, DownloadGTFSFileFailed and Unknown have
   * no case, so passing them does nothing, and the empty Finished cases fall through into the step
   * after them.
   */
  public enum GTFSManagerUpdateState {

    StartUpdate,
    UpdateStarted,
    DownloadGTFSFile,
    DownloadGTFSFileInProgress,
    DownloadGTFSFileFinished,
    DownloadGTFSFileFailed,
    BackupCurrentGTFSFile,
    BackupCurrentGTFSFileFinished,
    UnzipGTFSFile,
    UnzipGTFSFileFinished,
    UnzipGTFSFileFailed,
    CheckGTFSSQLFile,
    CheckGTFSSQLFileFinished,
    CheckGTFSSQLFileFailed,
    DeleteBackupGTFSFile,
    DeleteBackupGTFSFileFinished,
    DeleteGTFSFile,
    DeleteGTFSFileFinished,
    FinishUpdate,
    UpdateFailed,

    Unknown,
  };

  private Context context = null;
  private Date dateOfInstalledGTFS = null;
  /**
   * Cached result of the last successful online check; together with fileSizeOfOnlineGTFS it
   * decides whether getDateOfOnlineGTFS has to ask again.
   */
  private Date dateOfOnlineGTFS = null;
  /**
   * -2 marks that no online check has stored a size yet; downloaderDidCheckFile overwrites it with
   * the reported byte count.
   */
  private int fileSizeOfOnlineGTFS = -2;
  /**
   * Filled on the first getAgency call and only read afterwards, so a later change to the agency
   * preference doesn't reach this instance.
   */
  private String agency = null;
  private GTFSDatabase gtfsDatabase;

  /**
   * Set by startUpdate and restartUpdate, cleared by finishUpdate and the failure case;
   * checkSQLFile reads it to tell whether a check belongs to an update.
   */
  public boolean updating;
  /**
   * Retry limit for restartUpdate: with 5, retry counts 1 through 4 restart the download and the
   * fifth call starts nothing.
   */
  private int downloadFailureTimeoutMax = 5;
  private int downloadFailureTimeouts = 0;

  /**
   * Every delegate field may be null; each use in this class checks for that first.
   */
  public GTFSDownloadDelegate downloadDelegate;
  public GTFSUpdateDelegate updateDelegate;
  public GTFSCheckSQLDelegate checkSQLDelegate;
  public GTFSScheduleUpdateDelegate scheduleUpdateDelegate;


  public GTFSManager(Context context) {
    this.context = context;
  }

  /**
   * Last-modified time of the live SQL file, or null when that file doesn't exist yet.
   */
  public Date getDateOfInstalledGTFS() {
    File sqlFile = getSQLFile();

    Date installDate = null;
    if (sqlFile.exists()) {
      installDate = new GGDate(sqlFile.lastModified());
      Log.d(TAG, installDate.toString());
    }
    return installDate;
  }

  public void getDateOfOnlineGTFS(GTFSUpdateDelegate delegate) {
    // Asks online only when neither a date nor a size has been cached; e.g. after a check stored a
    // null date but a size of 1200, the cached null and 1200 are answered here instead.
    if (dateOfOnlineGTFS == null && fileSizeOfOnlineGTFS == -2) {
      updateDelegate = delegate;
      checkOnlineGTFSDate();
    } else {
      // The cached answer goes straight to the given delegate, which is not stored as
      // updateDelegate.
      delegate.managerDidCheckOnlineFile(this, dateOfOnlineGTFS, fileSizeOfOnlineGTFS);
    }
  }


  /**
   * The agency key also names the private folder that getAgencyFolder returns.
   */
  public String getAgency() {
    if (agency == null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String defaultAgency = "pvta";
      agency = prefs.getString("agency", defaultAgency);
    }
    return agency;
  }

  public File getAgencyFolder() {
    // Context.getDir creates the directory when missing, so mkdirs only runs if it is still
    // absent; a null result makes the path getters below return null.
    File agencyFolder = this.context.getDir(getAgency(), Context.MODE_PRIVATE); //Creating an internal dir;
    if (!agencyFolder.exists()) {
      if (!agencyFolder.mkdirs()) {
        agencyFolder = null; // failed to create dir!
      }
    }
    return agencyFolder;
  }

  /**
   * Path of the downloaded zip, with the same fixed name whatever getAgency returns.
   */
  public File getGTFSFile() {
    File agencyFolder = getAgencyFolder();
    if (agencyFolder == null) {
      return null;
    } else {
      return new File(agencyFolder, "pvta-gtfs.zip");
    }
  }

  /**
   * Opens the database from the current SQL file path on first use and reuses that instance on
   * later calls; only setGTFSDatabase replaces it.
   */
  public GTFSDatabase getGTFSDatabase() {
    if (gtfsDatabase == null) {
      gtfsDatabase = new GTFSDatabase(context, getSQLFile());
      gtfsDatabase.openDatabase();
    }
    return gtfsDatabase;
  }

  public void setGTFSDatabase(GTFSDatabase gtfsDatabase) {
    this.gtfsDatabase = gtfsDatabase;
  }

  /**
   * False as well when the agency folder couldn't be made, since getSQLFile then returns null.
   */
  public boolean isSQLFileAvailable() {
    File sqlFile = getSQLFile();
    if (sqlFile != null && sqlFile.exists()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Live database path, inside an sql subfolder of the agency folder.
   */
  public File getSQLFile() {
    File agencyFolder = getAgencyFolder();
    if (agencyFolder == null) {
      return null;
    } else {
      return new File(agencyFolder, "sql/pvta-gtfs.sqlite");
    }
  }

  /**
   * The backup sits directly in the agency folder, so backing up moves the database out of the sql
   * subfolder.
   */
  public File getBackupSQLFile() {
    File agencyFolder = getAgencyFolder();
    if (agencyFolder == null) {
      return null;
    } else {
      return new File(agencyFolder, "pvta-gtfs.sqlite-old");
    }
  }

  /**
   * Unlike getDateOfInstalledGTFS, takes the file name from the gtfsSQLFilename preference,
   * defaulting to a resource string, and looks for it directly in the agency folder rather than
   * the sql subfolder.
   */
  public Date getInstalledGTFSDate() {
    File agencyFolder = getAgencyFolder();

    Date modificationDate = null;
    if (agencyFolder != null) {
      // get GTFS file/db name
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String defaultFilename = context.getString(R.string.defaultSQLFilename);
      String fileName = prefs.getString("gtfsSQLFilename", defaultFilename);

      File sqlFile = new File(agencyFolder, fileName);
      if (sqlFile.exists()) {
        modificationDate = new Date(sqlFile.lastModified());
      }
    }
    return modificationDate;
  }

  /**
   * Moves the live database to the backup path by rename; false when there is no live file or the
   * rename fails, and the update goes on to unzip either way.
   */
  public boolean backupCurrentSQLFile() {
    File sqlFile = getSQLFile();
    File sqlBackupFile = getBackupSQLFile();

    if (sqlFile.exists()) {

      boolean renamed = sqlFile.renameTo(sqlBackupFile);
      return renamed;
    } else {
      return false;
    }
  }

  /**
   * Renames the backup back to the live path; false when no backup exists or the rename fails.
   */
  public boolean restoreBackupSQLFile() {
    File sqlFile = getSQLFile();
    File sqlBackupFile = getBackupSQLFile();

    if (sqlBackupFile.exists()) {
      boolean renamed = sqlBackupFile.renameTo(sqlFile);
      return renamed;
    } else {
      return false;
    }
  }

  /**
   * File.delete returns false when no backup exists, which the update only logs.
   */
  public boolean deleteBackupSQLFile() {
    File sqlBackupFile = getBackupSQLFile();

    boolean deleted = sqlBackupFile.delete();
    return deleted;

  }


  /**
   * Debug listing of the agency folder and one level of subfolders; sizes use integer division, so
   * 1500 bytes logs as 1kb.
   */
  public void printAgencyFolder() {
    File agencyFolder = getAgencyFolder();
    File[] files = agencyFolder.listFiles();

    for (File file : files) {
      Log.d(TAG, " - " + file.getName()
          + " isDirectory: " + file.isDirectory()
          + " size: " + (file.length() / 1024) + "kb"
          + " last modified: " + file.lastModified());

      if (file.isDirectory()) {
        File[] files2 = file.listFiles();
        for (File file2 : files2) {
          Log.d(TAG, " -> " + file.getName() + " / " + file2.getName()
              + " isDirectory: " + file2.isDirectory()
              + " size: " + (file2.length() / 1024) + "kb"
              + " last modified: " + file2.lastModified());
        }
      }
    }
  }


  /**
   * Reads the download URL from the gtfsFileURL preference, defaulting to a resource string, and
   * passes this manager as the callback target for the modification-date check.
   */
  public void checkOnlineGTFSDate() {
    // get file url
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String defaultFilename = context.getString(R.string.defaultGTFSURL);
    String fileURL = prefs.getString("gtfsFileURL", defaultFilename);

    FileDownloader file = new FileDownloader(fileURL);
    file.checkModificationDate(this);
  }

  @Override
  public void downloaderDidCheckFile(FileDownloader downloader, Date modificationDate, int sizeInBytes) {
    // Caching here lets getDateOfOnlineGTFS answer later calls without another online check.
    dateOfOnlineGTFS = modificationDate;
    fileSizeOfOnlineGTFS = sizeInBytes;
    if (updateDelegate != null) {
      updateDelegate.managerDidCheckOnlineFile(this, dateOfOnlineGTFS, fileSizeOfOnlineGTFS);
    }

    // Automatically check if an Update is availabe
    Date installedDate = getDateOfInstalledGTFS();
    // An update is available when the installed file was modified before the online one; if either
    // date is null, the schedule delegate gets no answer at all.
    if (installedDate != null && modificationDate != null) {
      Log.d(TAG, "InstallDate: " + installedDate.toString());
      Log.d(TAG, "modificationDate: " + modificationDate.toString());
      Log.d(TAG, "update available: " + installedDate.before(modificationDate));

      if (scheduleUpdateDelegate != null) {
        scheduleUpdateDelegate.gtfsScheduleUpdateDidCheckUpdateAvailability(this, installedDate.before(modificationDate));
      }
    }
  }

  /**
   * Failure reaches both the update and the schedule delegate; the cache stays unset, so a later
   * getDateOfOnlineGTFS checks online again.
   */
  @Override
  public void downloaderDidFailToCheckOnlineFile(FileDownloader downloader) {
    if (updateDelegate != null) {
      updateDelegate.managerDidFailToCheckOnlineFileDate(this);
    }

    if (scheduleUpdateDelegate != null) {
      scheduleUpdateDelegate.gtfsScheduleUpdateDidFailToCheckUpdateAvailability(this);
    }
  }

  // GTFS update state machine
  public void updateGTFSFile(GTFSManagerUpdateState state) {
    // Steps chain by fall-through and by recursive calls with the next state; a break after each
    // recursive call stops the case from running the following step a second time.
    switch (state) {

      case StartUpdate:
        startUpdate();
        break;
      // No break, so announcing the start goes straight on to downloading.
      case UpdateStarted: {
        if (updateDelegate != null) {
          updateDelegate.managerDidStartUpdate(this);
        }
      }
      case DownloadGTFSFile: {
        downloadGTFSFile();
        break;
      }
      // Download done: falls into backing up the current database.
      case DownloadGTFSFileFinished: {

      }
      case BackupCurrentGTFSFile: {
        Log.d(TAG, "BackupCurrentGTFSFile");
        boolean backedup = backupCurrentSQLFile();
        if (backedup && updateDelegate != null) {
          updateDelegate.managerDidBackupCurrentGTFSFile(this);
        }
        // Recursing with BackupCurrentGTFSFileFinished falls through to the unzip; without the
        // break below, this case would fall into that unzip once more.
        updateGTFSFile(GTFSManagerUpdateState.BackupCurrentGTFSFileFinished);
        break;
      }
      case BackupCurrentGTFSFileFinished: {

      }
      case UnzipGTFSFile: {
        Log.d(TAG, "UnzipGTFSFile");
        unzipGTFSFile();
        break;
      }
      // Unzip done: falls into the SQL check, which returns here through CheckGTFSSQLFileFinished
      // or CheckGTFSSQLFileFailed while updating is set.
      case UnzipGTFSFileFinished: {

      }
      case CheckGTFSSQLFile: {
        Log.d(TAG, "CheckGTFSSQLFile");
        checkSQLFile(GTFSManagerSQLCheckState.CheckStarting);
        break;
      }
      // Check passed: falls into removing the backup, then deleting the zip, then finishing.
      case CheckGTFSSQLFileFinished: {
        Log.d(TAG, "CheckGTFSSQLFileFinished");
      }
      case DeleteBackupGTFSFile: {
        boolean deleted = deleteBackupSQLFile();
        if (deleted) {
          Log.d(TAG, "Backup file deleted!");
          if (updateDelegate != null) {
            updateDelegate.managerDidDeleteBackupGTFSFile(this);
          }
        } else {
          Log.d(TAG, "Backup file NOT deleted!");
        }
        // The recursion runs the zip deletion and the finish; the break keeps that deletion from
        // running a second time on return.
        updateGTFSFile(GTFSManagerUpdateState.DeleteBackupGTFSFileFinished);
        break;
      }
      case DeleteBackupGTFSFileFinished: {

      }
      case DeleteGTFSFile: {
        boolean deleted = deleteGTFSFile();
        if (deleted) {
          if (updateDelegate != null) {
            updateDelegate.managerDidDeleteGTFSFile(this);
          }
          // Only a successful delete of the zip leads on to FinishUpdate; otherwise the chain ends
          // here with updating still true.
          updateGTFSFile(GTFSManagerUpdateState.DeleteGTFSFileFinished);
        }
        break;
      }
      case DeleteGTFSFileFinished: {

      }
      case FinishUpdate: {
        Log.d(TAG, "FinishUpdate");
        finishUpdate();
        break;
      }
      // A failed unzip or SQL check falls through to put the backup back.
      case UnzipGTFSFileFailed:
      case CheckGTFSSQLFileFailed:
      case UpdateFailed: {
        // Puts the previous database back under the live name when a backup exists, and ends
        // the update.
        boolean restored = restoreBackupSQLFile();
        if (restored) {
          Log.d(TAG, "UpdateFailed restoreBackupSQLFile");
        }
        // Cleared whether or not a backup was restored.
        updating = false;
        break;
      }
    }
  }

  /**
   * Resets the retry count and enters the machine at UpdateStarted, past the StartUpdate case that
   * calls this method.
   */
  public void startUpdate() {
    downloadFailureTimeouts = 0;
    updating = true;
    updateGTFSFile(GTFSManagerUpdateState.UpdateStarted);
  }

  /**
   * The count rises before the limit test: counts 1 to 4 restart the download, while from 5 on
   * nothing runs but updating is still set to true.
   */
  public void restartUpdate() {
    downloadFailureTimeouts++;
    updating = true;
    if (downloadFailureTimeouts < downloadFailureTimeoutMax) {
      updateGTFSFile(GTFSManagerUpdateState.UpdateStarted);
    }
  }

  public void finishUpdate() {
    updating = false;
    if (updateDelegate != null) {
      updateDelegate.managerDidFinishUpdate(this);
    }
  }

  /**
   * Downloads to the zip path from getGTFSFile; without an agency folder no downloader is created
   * and the update waits with no further step.
   */
  public void downloadGTFSFile() {
    // get file url
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String defaultFilename = context.getString(R.string.defaultGTFSURL);
    String fileURL = prefs.getString("gtfsFileURL", defaultFilename);

    File file = getGTFSFile();
    if (file != null) {
      FileDownloader fileDownloader = new FileDownloader(fileURL);
      fileDownloader.startDownload(file.getAbsolutePath(), this);
    }
  }

  /**
   * Each downloader callback goes to the download delegate and the update delegate before the
   * machine is advanced.
   */
  @Override
  public void downloaderWillStartDownloadingFile(FileDownloader downloader) {
    if (downloadDelegate != null) {
      downloadDelegate.managerWillStartDownloading(this);
    }
    if (updateDelegate != null) {
      updateDelegate.managerWillStartGTFSFileDownload(this);
    }
  }

  @Override
  public void downloaderIsDownloadingFile(FileDownloader downloader, int progress) {
    if (downloadDelegate != null) {
      downloadDelegate.managerIsDownloading(this, progress);
    }
    if (updateDelegate != null) {
      updateDelegate.managerIsDownloadingGTFSFile(this, progress);
    }
    // DownloadGTFSFileInProgress has no case, so this call changes no state.
    updateGTFSFile(GTFSManagerUpdateState.DownloadGTFSFileInProgress);
  }

  @Override
  public void downloaderDidDownloadFile(FileDownloader downloader) {
    if (downloadDelegate != null) {
      downloadDelegate.managerDidFinishDownloading(this);
    }
    if (updateDelegate != null) {
      updateDelegate.managerDidFinishGTFSFileDownload(this);
    }
    // Continues the update with backup and unzip.
    updateGTFSFile(GTFSManagerUpdateState.DownloadGTFSFileFinished);
  }

  @Override
  public void downloaderDidCancelDownload(FileDownloader downloader) {
    if (downloadDelegate != null) {
      downloadDelegate.managerDidCancelDownload(this);
    }
    if (updateDelegate != null) {
      updateDelegate.managerDidCancelGTFSFileDownload(this);
    }
    // DownloadGTFSFileFailed has no case, so a cancelled download neither restores a backup nor
    // clears updating.
    updateGTFSFile(GTFSManagerUpdateState.DownloadGTFSFileFailed);
  }

  // delete file if found
  public boolean deleteGTFSFile() {
    // False when there is no agency folder or the zip can't be deleted; the update only finishes
    // on true.
    File file = getGTFSFile();
    if (file != null) {
      boolean deleted = file.delete();
      return deleted;
    } else {
      return false;
    }
  }

  public void unzipGTFSFile() {
    // Rebuilds the zip's path from the agency folder and the zip's name, giving the same file as
    // getGTFSFile; this manager is set as the Unzip delegate, so the unzip callbacks below pick
    // the next state.
    String fileName = getGTFSFile().getName();
    File filePath = new File(getAgencyFolder().getAbsolutePath() + File.separator, fileName);
    Unzip unzip = new Unzip();
    unzip.delegate = this;
    unzip.unzipFile(filePath);
  }

  @Override
  public void unzipWillStartToUnzipFile(Unzip unzip) {
    if (updateDelegate != null) {
      updateDelegate.managerWillUnzipGTFSFile(this);
    }
  }

  @Override
  public void unzipDidFinishToUnzipFile(Unzip unzip, File unzippedFile) {
    if (updateDelegate != null) {
      updateDelegate.managerDidUnzipGTFSFile(this);
    }
    // Moves on to the SQL check.
    updateGTFSFile(GTFSManagerUpdateState.UnzipGTFSFileFinished);
  }

  @Override
  public void unzipDidFailToUnzipFile(Unzip unzip) {
    if (updateDelegate != null) {
      updateDelegate.managerDidFailToUnzipGTFSFile(this);
    }
    // The failure state restores the backed-up database and clears updating.
    updateGTFSFile(GTFSManagerUpdateState.UnzipGTFSFileFailed);
  }

  /**
   * Starting at LoadingStops skips managerWillCheckSQLFile, and unless updating is set the outcome
   * reaches only checkSQLDelegate.
   */
  public void checkSQLFileInBackground() {
    checkSQLFile(GTFSManagerSQLCheckState.LoadingStops);
  }

  // load SQL state machine
  public void checkSQLFile(GTFSManagerSQLCheckState state) {
    // Each load breaks out and waits for its callback: databaseDidLoadAllStops re-enters at
    // LoadingStopsFinished, which falls into loading routes, and databaseDidLoadAllRoutes
    // re-enters at LoadingRoutesFinished, which falls into CheckFinished; a failure to load either
    // lands in CheckFailed.
    switch (state) {
      case CheckStarting: {
        Log.d(TAG, "CheckStarting");
        // managerWillCheckSQLFile goes out only during an update; either way the case falls into
        // loading stops.
        if (this.updating) {
          if (updateDelegate != null) {
            updateDelegate.managerWillCheckSQLFile(this);
          }
        }
      }
      case LoadingStops: {
        Log.d(TAG, "LoadingStops");
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLWillLoadAllStops(this);
        }

        // load all stops to cache
        getGTFSDatabase().loadAllStopsInBackground(this);
        break;
      }
      case LoadingStopsFinished: {
        Log.d(TAG, "LoadingStopsFinished");
        Log.d(TAG, "Stops: " + getGTFSDatabase().getStops());
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLDidLoadAllStops(this);
        }
      }
      case LoadingRoutes: {
        Log.d(TAG, "LoadingRoutes");
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLWillLoadAllRoutes(this);
        }

        // This manager is the callback target; the break waits for the routes result.
        getGTFSDatabase().loadAllRoutesInBackground(this);
        break;
      }
      case LoadingRoutesFinished: {
        Log.d(TAG, "LoadingRoutesFinished");
        Log.d(TAG, "Routes: " + getGTFSDatabase().getRoutes());
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLDidLoadAllRoutes(this);
        }
      }
      case CheckFinished: {
        Log.d(TAG, "CheckFinished");
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLDidSuccessfullyCheckSQL(this);
        }
        // Both update-only steps test updating, so a standalone check ends after notifying
        // checkSQLDelegate.
        if (updating) {
          if (updateDelegate != null) {
            updateDelegate.managerDidCheckSQLFile(this);
          }
        }

        if (updating) {
          updateGTFSFile(GTFSManagerUpdateState.CheckGTFSSQLFileFinished);
        }
        break;
      }
      case CheckFailed: {
        Log.d(TAG, "CheckFailed");
        if (checkSQLDelegate != null) {
          checkSQLDelegate.checkSQLDidFailToCheckSQL(this);
        }
        if (updating) {
          if (updateDelegate != null) {
            updateDelegate.managerDidFailToCheckSQL(this);
          }
        }
        // Hands control back to updateGTFSFile, whose failure case restores the backup and clears
        // updating.
        if (updating) {
          updateGTFSFile(GTFSManagerUpdateState.CheckGTFSSQLFileFailed);
        }
      }
    }
  }

  /**
   * Database callbacks become check states: each success moves to its Finished state and each
   * failure to CheckFailed.
   */
  @Override
  public void databaseDidLoadAllStops(GTFSDatabase manager, Stops stops) {
    Log.d(TAG, "databaseDidLoadAllStops");
    checkSQLFile(GTFSManagerSQLCheckState.LoadingStopsFinished);
  }

  @Override
  public void databaseDidFailToLoadAllStops(GTFSDatabase manager) {
    checkSQLFile(GTFSManagerSQLCheckState.CheckFailed);
  }

  @Override
  public void databaseDidLoadAllRoutes(GTFSDatabase manager, Routes routes) {
    Log.d(TAG, "databaseDidLoadAllRoutes");
    checkSQLFile(GTFSManagerSQLCheckState.LoadingRoutesFinished);
  }

  @Override
  public void databaseDidFailToLoadAllRoutes(GTFSDatabase manager) {
    checkSQLFile(GTFSManagerSQLCheckState.CheckFailed);
  }

  // delete file if found
  public boolean deleteDatabaseFile() {
    // Removes the live database file; false without an agency folder or when the delete fails, and
    // the cached GTFSDatabase instance stays as it is.
    File file = getSQLFile();
    if (file != null) {
      boolean deleted = file.delete();
      return deleted;
    } else {
      return false;
    }
  }
}
