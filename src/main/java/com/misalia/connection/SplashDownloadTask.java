/*
 * Runs the startup data sync in the background, importing catalogue, hall, agenda and congress
 * data when the server versions passed in differ from the local ones. doInBackground first checks
 * whether the server offered anything. It then may reset the database, downloads and parses each
 * enabled data set through DataLoader and ExhibitorDataParser, and reports progress from 0 to 100.
 * It returns one of the integer codes declared here. onPostExecute, on the UI thread, maps that
 * code to a SplashDownloadListener callback, reloads the active fair data and prefetches hall map
 * images.
 */
package com.misalia.connection;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.Banner;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.parser.ExhibitorDataParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Background-Task, der beim Start Katalog-, Hallen-, Agenda- und Kongressdaten lädt.
 */
public class SplashDownloadTask extends AsyncTask<Void, Integer, Integer> {
    
    /**
     * Holds the connection of the current download so the finally block of the catalogue import
     * can disconnect it if parsing did not complete.
     */
    private HttpURLConnection mConnection;
    private SplashDownloadListener mListener;
    private DataLoader mLoader = null;
    
    /**
     * Local versions may be overwritten after a database reset with the values the database then
     * reports.
     */
    private long serverCatalogueVersion;
    private long localCatalogueVersion;
    private long serverAgendaVersion;
    private long localAgendaVersion;
    private long serverCongressVersion;
    private long localCongressVersion;
    private final MesseLeipzigApp app;
    /**
     * Negative codes are errors and 0 is success; onPostExecute turns each into a listener
     * callback.
     */
    private static final int ERROR_NO_CLIENT_DATA = -2;
    private static final int ERROR_NO_SERVER_DATA = -3;
    private static final int ERROR_OLD_DATA = -1;
    private static final int OK = 0;

    /**
     * Ignorieren
     */
    private static final int IGNORE = 1;
    /**
     * When true, no import flag can become true and the hall, agenda and congress downloads are
     * skipped; only the check calls near the end still run.
     */
    private boolean noUpdate;

    /**
     * Konstruktor.
     * 
     * @param listener
     *            MessageListener
     */
    public SplashDownloadTask(MesseLeipzigApp app, SplashDownloadListener listener, long serverCatalogueVersion, long clientCatalogueVersion, long serverAgendaVersion, long clientAgendaVersion, long serverCongressVersion, long clientCongressVersion) {
        this.app = app;
        this.mListener = listener;
        this.serverCatalogueVersion = serverCatalogueVersion;
        this.localCatalogueVersion = clientCatalogueVersion;
        this.serverAgendaVersion = serverAgendaVersion;
        this.localAgendaVersion = clientAgendaVersion;
        this.serverCongressVersion = serverCongressVersion;
        this.localCongressVersion = clientCongressVersion;
    }

    /**
     * Same as the main constructor, but also sets noUpdate so the task only refreshes in-memory
     * state from data already stored.
     */
    public SplashDownloadTask(MesseLeipzigApp app, SplashDownloadListener listener, long serverCatalogueVersion, long clientCatalogueVersion, long serverAgendaVersion, long clientAgendaVersion, long serverCongressVersion, long clientCongressVersion, boolean noUpdate) {
        this(app, listener, serverCatalogueVersion, clientCatalogueVersion, serverAgendaVersion, clientAgendaVersion, serverCongressVersion, clientCongressVersion);
        this.noUpdate = noUpdate;
    }

    /**
     * doInBackground reads this flag while it runs, so it only takes effect reliably if set before
     * execute.
     */
    public void setNoUpdate(boolean noUpdate) {
        this.noUpdate = noUpdate;
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
        int returnCode = OK;
        // IGNORE reaches the default branch of onPostExecute, so the listener gets no callback at
        // all.
        if (isCancelled() || app == null || app.getFairConfiguration() == null) {
            return IGNORE;
        }
        FairConfiguration fairConfiguration = app.getFairConfiguration();
        DatabaseManager dbManager = app.getDatabaseManager();
        ExhibitorDataParser parser = new ExhibitorDataParser(dbManager, app.getString(R.string.culture));
        // The server offered no data set at all. For example, server versions -1, -1, -1 with
        // local versions 0, 0, 0 return ERROR_NO_CLIENT_DATA; any nonzero local version returns
        // ERROR_OLD_DATA instead.
        if (serverCatalogueVersion < 0 && serverAgendaVersion < 0 && serverCongressVersion < 0) {
            if(localCatalogueVersion == 0 && localAgendaVersion == 0 && localCongressVersion == 0) {
                return ERROR_NO_CLIENT_DATA;
            } else {
                return ERROR_OLD_DATA;
            }
        }
        // A data set is imported only if its server version is positive, differs from the local
        // one and its feature is enabled. An older server version also counts as a difference, so
        // server 12 against local 10 imports, and so does 9 against 10.
        boolean importCatalogueData = !noUpdate && (serverCatalogueVersion > 0 && localCatalogueVersion != serverCatalogueVersion) && (fairConfiguration.exhibitorsEnabled() || fairConfiguration.productsEnabled());
        boolean importAgendaData = !noUpdate && (serverAgendaVersion > 0 && localAgendaVersion != serverAgendaVersion) && fairConfiguration.eventsEnabled();
        boolean importCongressData = !noUpdate && (serverCongressVersion > 0 && localCongressVersion != serverCongressVersion) && fairConfiguration.congressEnabled();
        // The database reset happens only when catalogue or agenda data is due and local data
        // already exists. The flags are then recomputed from the versions the database reports
        // after the reset, so a fresh install with all local versions 0 skips the reset.
        if ((importCatalogueData || importAgendaData) && (localCatalogueVersion != 0 || localAgendaVersion != 0)) {
            //Derzeit wird immer die ganze DB erneuert.
            if(!dbManager.resetDb()) {
                return IGNORE;
            } else {
                localCatalogueVersion = dbManager.getCatalogueVersion();
                localAgendaVersion = dbManager.getCatalogueVersion();
                localCongressVersion = dbManager.getCongressVersion();
                importCatalogueData = !noUpdate && (serverCatalogueVersion > 0 && localCatalogueVersion != serverCatalogueVersion) && (fairConfiguration.exhibitorsEnabled() || fairConfiguration.productsEnabled());
                importAgendaData = !noUpdate && (serverAgendaVersion > 0 && localAgendaVersion != serverAgendaVersion) && fairConfiguration.eventsEnabled();
                importCongressData = !noUpdate && (serverCongressVersion > 0 && localCongressVersion != serverCongressVersion) && fairConfiguration.congressEnabled();
            }
        }
        if(importCatalogueData) {
            publishProgress(0);
            Request catalogueRequest = RequestFactory.createGetCatalogueRequest();
            // The parser is switched to insert mode before the catalogue stream is parsed.
            parser.setInsertMode(true);
            mConnection = null;
            try {           
               mLoader = new DataLoader();
               InputStream catalogueStream = mLoader.open(catalogueRequest);
               mConnection= mLoader.getConnection();
               if(catalogueStream != null) {
                   publishProgress(40);
                   // The stream is decoded as UTF-8 and parsed straight from the connection,
                   // without buffering the whole response first.
                   parser.parseCatalogueJson(new JsonReader(new InputStreamReader(catalogueStream, "UTF-8")));
                   // Clearing the connection after a full parse means the finally block
                   // disconnects only when parsing did not finish.
                   mConnection = null;
                   publishProgress(70);
               } else if (localCatalogueVersion == 0) {
                   //Kein Katalog und keine Daten => Fehler zurückgeben und fertig
                   return ERROR_NO_SERVER_DATA;
               } else {
                   return ERROR_OLD_DATA;
               }
                
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Messe", e.toString());
                // Any failure during download or parsing asks the database manager to roll back
                // its transaction before choosing the same error codes as a missing stream.
                DatabaseManager dbManagerRollback = app.getDatabaseManager();
                if(dbManagerRollback != null) {
                    dbManagerRollback.rollbackTransaction();
                }
                if (localCatalogueVersion == 0) {
                    //Kein Katalog und keine Daten => Fehler zurückgeben und fertig
                    return ERROR_NO_SERVER_DATA;
                } else {
                    return ERROR_OLD_DATA;
                }
            } finally {                
                if(mConnection != null) {
                    mConnection.disconnect();
                }
                mLoader = null;
            }
        }
        // Published even when the catalogue was skipped, so progress always reaches 70 here.
        publishProgress(70);
        if (!noUpdate) {
          
        if (fairConfiguration.hallmapEnabled()) {
            // Hallenplan ermitteln 
            mLoader = new DataLoader();
            Request hallsListRequest = RequestFactory.createGetHallsListRequest();        
            Response response = mLoader.load(hallsListRequest);
            mLoader = null;
            publishProgress(80);
            // A failed hall list request is ignored and the task carries on with agenda and
            // congress.
            if(!response.hasError()) {
                parser.parseHallsListJson(response.getJsonObject());
            }
        }
        publishProgress(90);
        if(importAgendaData) {
            mLoader = new DataLoader();
            // Agenda and congress streams are parsed the same way, with the server version passed
            // to the parser. An unavailable stream is silently skipped and leaves returnCode at
            // OK.
            InputStream is = mLoader.open(RequestFactory.getAgendaRequest());
            mConnection = mLoader.getConnection();
            if (is != null) {
                try {
                    parser.parseEventsJson(new JsonReader(new InputStreamReader(is, "UTF-8")), serverAgendaVersion);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
             
            }
            // The loader is cancelled once parsing ends, whether or not a stream was returned.
            mLoader.cancel();
            mLoader = null;
        }
        if(importCongressData) {
            mLoader = new DataLoader();
            InputStream is = mLoader.open(RequestFactory.getCongressRequest());
            mConnection = mLoader.getConnection();
            if (is != null) {
                try {
                    parser.parseCongressJson(new InputStreamReader(is, "UTF-8"), serverCongressVersion);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
             
            }
            mLoader.cancel();
            mLoader = null;

        }
        }
        //Aktuelles Produkt ermitteln
       
        if(fairConfiguration.productsEnabled()) {
            MesseLeipzigApp.getInstance().checkForProducts();
        }
        if(fairConfiguration.eventsEnabled()) {
            MesseLeipzigApp.getInstance().checkForEvents();
        }
        if(fairConfiguration.congressEnabled()) {
            MesseLeipzigApp.getInstance().checkForCongress();
        }
        publishProgress(100);
        return returnCode;
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        // ERROR_NO_SERVER_DATA sends error type 4 to the listener and stops there.
        switch (returnCode) {
        case ERROR_NO_SERVER_DATA:
            onErrorNoData(4);
            break;
            //Wichtig: Nur, wenn die Daten nicht gedownloadet werden konnten
        case ERROR_OLD_DATA:
            //Toast, Fehler in der Verbindung und im Download
            Toast.makeText(app, R.string.Error_TransferData, Toast.LENGTH_LONG).show();
        // ERROR_OLD_DATA falls through into this case after its toast, so stale data is loaded and
        // reported as finished just like a successful sync.
        case OK:
            try {
                // The active fair data is released first so the hall data is rebuilt from the
                // database. If that fails, the listener gets onErrorInvalidData and the break
                // skips the image prefetch and downloadFinished.
                MesseLeipzigApp.getInstance().releaseActiveFairData();
                MesseLeipzigApp.getInstance().getActiveFairData().loadCompleteHallData(app.getDatabaseManager());
            } catch (Exception e) {
                e.printStackTrace();
                if(mListener != null) {
                    mListener.onErrorInvalidData();
                }
                break;
            }
            FairConfiguration config = app.getFairConfiguration();
            if(config != null) {
                // Images are loaded with a null listener only to warm the ImageLoader cache for
                // the hall map and each floor plan.
                ImageLoader.getInstance().loadImage(app.getFairConfiguration().getHallMapUrl(), null);    
                for (String url : app.getFairConfiguration().getSimpleFloorplanImages()) {
                    ImageLoader.getInstance().loadImage(url, null);
                }
            }
            // downloadFinished receives the start banner text, or null when no banner is
            // configured. It is not called at all when the configuration is missing.
            if(mListener != null && config != null) {
                Banner startBanner = config.getStartBanner();
                if(startBanner != null) {
                    mListener.downloadFinished(startBanner.getDisplayText());
                } else {
                    mListener.downloadFinished(null);
                }
            }
            break;
        case ERROR_NO_CLIENT_DATA:
            // -2 + 5 gives error type 3, which separates "no local data" from the type 4 sent for
            // a failed server download. It then falls into the empty default branch.
            onErrorNoData(returnCode + 5);
        default:
            break;
        }
        
        super.onPostExecute(returnCode);
    }

    /**
     * Informiert den Listener vor dem Start.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener != null) {
            mListener.onPreExecute();
        }
    }

    /**
     * Gibt den Fortschritt an den Listener weiter.
     * 
     * @param values
     *            Wertänderungen
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        
        // Each publishProgress call in this task passes a single value, so only values[0] is
        // forwarded.
        super.onProgressUpdate(values);
        if(mListener != null) {
            mListener.onProgressUpdate(values[0]);
        }
    }

    /**
     * Handle errors.
     * 
     * @param errorType
     */
    private void onErrorNoData(int errorType) {
        if(mListener != null) {
            mListener.onErrorNoData(errorType);
        }
    }

    /**
     * Listener zum Übertragen der Ergebnisse an eine Activity
     */
    public interface SplashDownloadListener {
        /**
         * Wird aufgerufen, wenn die Datenübertragung beendet wurde.
         * 
         * @param message
         *            the message
         */
        public void downloadFinished(String message);
        /**
         * Wird aufgerufen, wenn die geladenen Daten nicht übernommen werden konnten.
         */
        public void onErrorInvalidData();

        /**
         * This task sends 4 when the server download failed and there was no local catalogue, and
         * 3 when neither server nor client had any data.
         */
        public void onErrorNoData(int errorCode);

        public void onPreExecute();

        /**
         * Receives the percentages published by doInBackground, from 0 to 100.
         */
        public void onProgressUpdate(int progress);
    }
}
