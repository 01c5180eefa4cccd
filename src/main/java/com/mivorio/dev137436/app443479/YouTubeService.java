/*
 * Runs on IntentService's worker thread, one intent at a time: it downloads the Atom feed at the
 * URL extra, parses each entry into a set of video columns and writes them under CHANNEL_ID
 * through the content resolver. A video already stored for that channel is updated and the rest
 * are inserted; with REMOVE_ITEMS_NOT_IN_FEED the channel's stored videos missing from the feed
 * are then deleted. I/O and XML errors are printed and swallowed, so the end broadcast still goes
 * out.
 */
package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a channel's Atom feed and stores its videos under the channel: broadcasts FEED_STARTING,
 * then FEED_PROCESSED once done, each with the feed's URL.
 */
public class YouTubeService extends IntentService {
    private static final String ACTION = "com.mivorio.dev137436.app443479.intent.action.";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; the rows are then stored under channel_id -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(ACTION + "FEED_STARTING", url, true);

        try {
            HttpURLConnection connection = Helpers.openHttp(url, "application/atom+xml", null, 30000, 60000);

            try (InputStream in = connection.getInputStream()) {
                // The stream closes before disconnect, since try-with-resources finishes before
                // the finally block runs.
                store(parse(in), channelId, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        // Sent after caught I/O or parse errors too, so listeners waiting for the end hear of it
        // even after a failed fetch.
        broadcast(ACTION + "FEED_PROCESSED", url, false);
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        // STARTING is true only on the start broadcast, so a receiver can tell the two apart by
        // this extra as well as by action.
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /** Each entry's video id, title, description, published date and thumbnail. */
    static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName() gives local names, so prefixed tags match as videoId or
        // thumbnail; a name repeated inside one entry, in any namespace, overwrites the earlier
        // value.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;

        // Fields are taken only between an entry's start and end tags, so a feed-level title is
        // skipped; text events, whose name is null, fall to the START_TAG test and are skipped.
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            String name = parser.getName();

            if (type == XmlPullParser.END_TAG && "entry".equals(name)) {
                entries.add(entry);
                entry = null;
            } else if (type != XmlPullParser.START_TAG) {
                continue;
            } else if ("entry".equals(name)) {
                entry = new ContentValues();
            } else if (entry == null) {
                continue;
            } else if ("videoId".equals(name)) {
                entry.put("video_id", parser.nextText());
            } else if ("title".equals(name)) {
                entry.put("title", parser.nextText());
            } else if ("description".equals(name)) {
                entry.put("description", parser.nextText());
            } else if ("published".equals(name)) {
                entry.put("pubdate", toDateString(parser.nextText()));
            } else if ("thumbnail".equals(name)) {
                // The thumbnail's address comes from its url attribute, not its text;
                // getAttributeValue gives null when the attribute is absent.
                entry.put("thumb", parser.getAttributeValue(null, "url"));
            }
        }

        return entries;
    }

    /**
     * Parses a timestamp with a zone offset, +00:00 or Z through pattern XXX, and reformats it
     * with DateHelper; text that fails to parse is stored unchanged.
     */
    private static String toDateString(String published) {
        try {
            return DateHelper.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published));
        } catch (ParseException e) {
            return published;
        }
    }

    private void store(List<ContentValues> entries, long channelId, boolean removeOthers) {
        ContentResolver cr = getContentResolver();
        String channel = Long.toString(channelId);
        // One timestamp for the whole batch, so every row written in this pass carries the same
        // last_update.
        String now = DateHelper.getCurrentDateString();
        List<String> videoIds = new ArrayList<>();

        for (ContentValues entry : entries) {
            String videoId = entry.getAsString("video_id");
            videoIds.add(videoId);
            entry.put("channel_id", channelId);
            entry.put("last_update", now);

            // Update first and insert only when no row matched, so a video already stored for this
            // channel keeps its _id.
            if (cr.update(YouTubeContract.Videos.CONTENT_URI, entry, "channel_id=? AND video_id=?",
                    new String[]{channel, videoId}) == 0) {
                cr.insert(YouTubeContract.Videos.CONTENT_URI, entry);
            }
        }

        if (removeOthers) {
            try (Cursor c = cr.query(YouTubeContract.Videos.CONTENT_URI, new String[]{"_id", "video_id"},
                    "channel_id=?", new String[]{channel}, null)) {
                // Each stored video of the channel is checked against the feed's ids by list
                // search; rows are deleted one _id at a time, and the provider notifies once per
                // deleted row.
                while (c != null && c.moveToNext()) {
                    if (!videoIds.contains(c.getString(1))) {
                        cr.delete(YouTubeContract.Videos.CONTENT_URI, "_id=?", new String[]{c.getString(0)});
                    }
                }
            }
        }
    }
}
