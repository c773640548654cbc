/*
 * Serves as both the disk cache and the image downloader for Universal Image Loader, refreshing
 * cached files that have aged past a limit. get looks up the cached file, takes its age from
 * loadingDates or else from the file's last-modified time, and when that exceeds maxFileAge sends
 * a conditional request through the inner BaseImageDownloader with an Extra holding the file. A
 * 304 reply yields a null stream and only restamps the entry, a new body is saved over the old
 * file, and a failed request leaves the old file in place. Saves and restamps go through
 * rememberUsage, which keeps the map and the file's last-modified time in step.
 */
package com.misalia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * LimitedAgeDiskCacheImageDownloader is used to get data from web and store in cache.
 * All objects older than defined age in seconds will be refreshed every time to see if change. In case there is any
 * problem with the download the current object will be served. This cache is based on HTTP response headers
 * for which date to create files. If files have no headers the last modified time will be
 * used for files
 */
public class LimitedAgeDiskCacheImageDownloader extends BaseDiskCache implements ImageDownloader
{
    /**
     * Time in milliseconds each cached file counts as loaded, checked against maxFileAge in get;
     * each write is mirrored into the file's last-modified time, so after a restart lastModified
     * gives back the same age.
     */
    private final Map<File, Long> loadingDates = Collections.synchronizedMap(new HashMap<File, Long>());

    private final long maxFileAge;

    private final ImageDownloader imageDownloader;
    private final SimpleDateFormat gmtDateFormat;
    private final Context context;

    /**
     * @param maxAge
     *            file maximum age in seconds
     */
    public LimitedAgeDiskCacheImageDownloader(final Context context, File cacheDir, long maxAge)
    {
        super(cacheDir, null, DefaultConfigurationFactory.createFileNameGenerator());
        // Seconds become milliseconds, e.g. 3600 gives 3,600,000, the unit get compares against.
        this.maxFileAge = maxAge * 1000;
        this.context = context;
        // The HTTP date layout with English day and month names, fixed to GMT, so headers read the
        // same on any device locale.
        this.gmtDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        this.gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.imageDownloader = createImageDownloader(context);

    }

    private Date tryParseDate(final String date)
    {
        if (!TextUtils.isEmpty(date))
        {
            try
            {
                // SimpleDateFormat keeps mutable state, so this parse and the format in
                // createConnection lock on the same instance.
                synchronized (gmtDateFormat)
                {
                    return gmtDateFormat.parse(date);
                }
            }

            catch (ParseException pe)
            {
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Returns the cached file and refreshes it from the network if it is older than the maximum age.
     */
    @Override
    public File get(String imageUri)
    {
        File file = super.get(imageUri);
        if (file != null && file.exists())
        {
            boolean cached = false;
            // Files not yet in the map take their age from lastModified, which rememberUsage set
            // on an earlier save.
            Long loadingDate = loadingDates.get(file);
            if (loadingDate == null)
            {
                loadingDate = file.lastModified();

            }
            else
            {
                cached = true;
            }


            // Example with maxAge 3600: a file stamped two hours ago is 7,200,000 ms old, above
            // 3,600,000, so the conditional request runs on the calling thread before the file is
            // returned. Only fresh entries are copied into the map here; a stale one is restamped
            // only if its request completes.
            if ((System.currentTimeMillis() - loadingDate) > maxFileAge)
            {
                downloadIfModified(imageUri, file);
            }
            else if (!cached)
                loadingDates.put(file, loadingDate);


        }
        return file;
    }

    private boolean downloadIfModified(String imageUri, File file)
    {
        Extra extra = null;
        try
        {
            // Extra carries the file so createConnection can send If-Modified-Since, and receives
            // the server's Date header time.
            extra = new Extra(file);
            InputStream is = imageDownloader.getStream(imageUri, extra);
            try
            {
                return save(imageUri, is, extra);
            }
            finally
            {
                IoUtils.closeSilently(is);
            }
        }

        catch (IOException ie)
        {
            // here we want the old file
            return false;
        }
    }

    private boolean save(String imageUri, InputStream is, Extra extra) throws IOException
    {
        boolean success = false;
        // A null stream means the server answered 304, so nothing is written, but the entry is
        // still stamped with the server time, or now when no Date was read, which restarts its
        // age.
        if (is != null)
            success = super.save(imageUri, is, null);

        if (extra != null)
            rememberUsage(extra.file, extra.time);
        else
            rememberUsage(imageUri);

        return success;
    }

    @Override
    public boolean save(String imageUri, InputStream is, IoUtils.CopyListener listener) throws IOException
    {
        boolean success = super.save(imageUri, is, listener);
        // Writes made through the loader's own save path are stamped with the current time and
        // start fresh.
        rememberUsage(imageUri);
        return success;
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException
    {
        boolean success = super.save(imageUri, bitmap);
        rememberUsage(imageUri);
        return success;
    }

    @Override
    public boolean remove(String imageUri)
    {
        // The map entry is dropped before the file goes, using the same name mapping as getFile.
        loadingDates.remove(getFile(imageUri));
        return super.remove(imageUri);
    }

    @Override
    public void clear()
    {
        super.clear();
        loadingDates.clear();
    }

    private void rememberUsage(String imageUri)
    {
        File file = getFile(imageUri);
        rememberUsage(file, 0);
    }

    private void rememberUsage(File file, long time)
    {

        // A time of 0 means no server date was known, so the current clock is used; negative times
        // are not stored.
        if (time == 0)
            time = System.currentTimeMillis();

        if (file != null && time > 0)
        {
            // Writing the stamp to the file's last-modified time lets both get and the next
            // If-Modified-Since header see it.
            file.setLastModified(time);
            loadingDates.put(file, time);

        }
    }


    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException
    {
        // Delegates to the custom downloader; an extra that is not an Extra gets an ordinary
        // unconditional request.
        return imageDownloader.getStream(imageUri, extra);
    }

    private ImageDownloader createImageDownloader(Context context)
    {

        return new BaseImageDownloader(context)
        {
            @Override
            protected HttpURLConnection createConnection(String url, Object extra) throws IOException
            {
                HttpURLConnection connection = super.createConnection(url, extra);

                if (connection != null)
                {
                    // Only refresh requests carry Extra, so only they become conditional, sending
                    // the cached file's last-modified time as a GMT HTTP date.
                    if (extra instanceof Extra)
                    {
                        File file = ((Extra) extra).file;
                        synchronized (gmtDateFormat)
                        {
                            connection.setRequestProperty("If-Modified-Since", gmtDateFormat.format(new Date(file.lastModified())));
                        }
                    }
                }

                return connection;
            }


            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException
            {
                HttpURLConnection conn = createConnection(imageUri, extra);

                // Reading a header sends the request; the server's Date, when present and
                // parseable, replaces Extra.time so the new stamp follows the server clock.
                Date dateFromHeader = tryParseDate(conn.getHeaderField("Date"));

                if (dateFromHeader != null)
                {
                    if (extra instanceof Extra)
                    {
                        ((Extra) extra).time = dateFromHeader.getTime();
                    }
                }

                int redirectCount = 0;
                int statusCode = conn.getResponseCode();

                // null signals not modified; save then skips writing and keeps the cached file.
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    return null;
                }
                // Follows up to five 3xx hops via Location, each new connection again getting
                // If-Modified-Since; a hop without Location still counts, so the loop always ends,
                // and after five hops the code continues with whatever response it has.
                while (statusCode / 100 == 3 && redirectCount < 5)
                {
                    String newUrl = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(newUrl))
                    {
                        conn.disconnect();
                        conn = createConnection(newUrl, extra);
                        statusCode = conn.getResponseCode();
                    }
                    redirectCount++;
                }

                // A redirect target can also answer 304.
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    return null;
                }

                InputStream imageStream;
                try
                {
                    imageStream = conn.getInputStream();
                }
                catch (IOException e)
                {
                    // Read all data to allow reuse of the connection
                    IoUtils.readAndCloseStream(conn.getErrorStream());
                    throw e;
                }
                // A response the base downloader's shouldBeProcessed rejects closes the stream and
                // surfaces as IOException, which downloadIfModified turns into keeping the old
                // file.
                if (!shouldBeProcessed(conn))
                {
                    IoUtils.closeSilently(imageStream);
                    throw new IOException("Image request failed with response code " + conn.getResponseCode());
                }

                // A 32 KB buffer, wrapped so the loader sees the Content-Length.
                return new ContentLengthInputStream(new BufferedInputStream(imageStream, 32 * 1024), conn.getContentLength());
            }


        };
    }

    /**
     * Per-request holder passed through the downloader's extra argument: file is read for the
     * request header, and time is written from the response Date header and stays 0 otherwise.
     */
    private static class Extra
    {
        File file;

        long time;

        public Extra(File file)
        {
            this.file = file;
        }

        public Extra(File file, long time)
        {
            this.file = file;
            this.time = time;
        }


    }

}
