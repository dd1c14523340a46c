/*
 * Static helpers used around the player: turning milliseconds into clock strings, picking songs
 * out of lists by id or position, building fade animations, looking up media-store rows by path,
 * choosing placeholder images, measuring touch angles and guessing the SD card directory. Most are
 * pure functions of their arguments. makeTimeString is the exception: it reuses one builder,
 * formatter and argument array held in static fields.
 */
package com.callaza.horizon;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.callaza.horizon.models.Folder;
import com.callaza.horizon.models.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utility {

    /**
     * Shared by makeTimeString, which clears it before each use. sFormatter writes into it using
     * the default locale taken when the class loads.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Five slots, matching the five values makeTimeString offers to the format string.
     */
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Formats a duration as MM:SS, dropping leftover milliseconds. Minutes are not wrapped into
     * hours, so 125000 ms gives 02:05 and 3725000 ms gives 62:05.
     */
    public static String formatSongDuration(int milliseconds) {


        int seconds = (int) milliseconds / 1000; // round down to nearest second
        int minutes = seconds / 60;
        seconds %= 60;

        String minutesStr = minutes + "";
        String secondsStr = seconds + "";
        if(minutes < 10)
            minutesStr = "0" + minutes;

        if(seconds < 10)
            secondsStr = "0" + seconds;

        return minutesStr + ":" + secondsStr;

    }

    /**

     * @param context used to get the duration format strings
     * @param millisecs milliseconds
     * @return Caller-owned mutable string: [H:]MM:SS
     */
    public static String makeTimeString(Context context,  long millisecs) {

        long secs = millisecs/1000L;

        // Durations under an hour use the short format resource; longer ones use the long format.
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /*

        * Provide multiple arguments so the format can be changed easily

        * by modifying the xml.

        */

        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;

        // Positional values for the format: hours, total minutes, minutes within the hour, total
        // seconds and seconds within the minute. For 3725000 ms, secs is 3725 and the array holds
        // 1, 62, 2, 3725 and 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        // The string resource decides which of the five values appear.
        return sFormatter.format(durationformat, timeArgs).toString();

    }


    /**
     * Linear scan that returns true as soon as any element equals thisId.
     */
    public static boolean doesIdMatch(long[] ids, long thisId) {

        for (int i = 0; i < ids.length; i++){
            if (ids[i] == thisId){
                return true;
            }
        }

        return false;
    }

    /*
        Find the songs matching audioIds from all the songs(songList)
         */
    public static ArrayList<Song> getMatchingSongs(ArrayList<Song> songList, ArrayList<Long> audioIds) {

        // The output follows the order of audioIds, not songList. An id with no song is skipped,
        // and a repeated id adds the same song again: for audioIds 7, 3, 7 and songs with ids 3
        // and 7, the result is 7, 3, 7. Each id scans the whole list, so cost grows with both
        // sizes.
        ArrayList<Song> finalList = new ArrayList<>();
        for (int i = 0; i < audioIds.size(); i++){
            long id = audioIds.get(i);
            for (int j = 0; j < songList.size(); j ++){
                long idToMatch = (songList.get(j).getId());
                if (id == idToMatch){

                    finalList.add(songList.get(j));
                    break;
                }
            }
        }

        return finalList;
    }

    /**
     * Same matching for ids held as strings. The result follows the set's iteration order, which a
     * HashSet does not fix, and a non-numeric entry makes Long.parseLong throw
     * NumberFormatException.
     */
    public static ArrayList<Song> getMatchingSongs(ArrayList<Song> songList, Set<String> audioIds) {

        ArrayList<Song> finalList = new ArrayList<>();
        for (String idString : audioIds){
            long id = Long.parseLong(idString);
            for (int j = 0; j < songList.size(); j++){
                long idToMatch = (songList.get(j).getId());
                if (id == idToMatch){

                    finalList.add(songList.get(j));
                    break;
                }
            }
        }

        return finalList;
    }

    /**
     * Ids in list order, duplicates kept.
     */
    public static ArrayList<Long> getSongIds(ArrayList<Song> list) {

        ArrayList<Long> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.get(i).getId());
        }

        return result;
    }

    /**
     * Ids as decimal strings in a HashSet, so duplicates collapse and order is lost; the Set
     * overload of getMatchingSongs reads this form back.
     */
    public static Set<String> getSongIdsString(ArrayList<Song> list) {

        Set<String> set = new HashSet<>();
        for (Song song : list) {
            String id = song.getId() + "";
                    
            set.add(id);

        }
        return set;
    }

    /*
        Clone the arraylist
     */
    public static  ArrayList<Song> cloneList(ArrayList<Song> songList){

        // The new list is presized and filled, in the same order, with Song objects made by the
        // copy constructor. Adding or removing items in one list therefore leaves the other
        // unchanged.
        ArrayList<Song> clone = new ArrayList<>(songList.size());
        for(Song item : songList) clone.add(new Song(item));

        return clone;
    }
    
    /**
     * Fades a view from transparent to opaque over 300 ms, slowing toward the end.
     */
    public static Animation fadeInAnimation() {

        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(300);

        return fadeInAnimation;

    }

    /**
     * Reverse fade over 300 ms, speeding up toward the end.
     */
    public static Animation fadeOutAnimation() {

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(300);

        return fadeOutAnimation;

    }

    /**
     * Picks songs by position, in the order of selected; an index outside songList throws
     * IndexOutOfBoundsException.
     */
    public static ArrayList<Song> getSelectedSongs(ArrayList<Song> songList, List<Integer> selected) {
        ArrayList<Song> list = new ArrayList<>();
        for (int i : selected) {
            list.add(songList.get(i));
        }

        return list;
    }

    /**
     * Queries the media store synchronously for music whose file path starts with dirPath, using a
     * LIKE prefix match, so files in subfolders match too. A directory returns the match count
     * with no song. A single file returns its duration as count, together with a Song built from
     * the first row.
     */
    public static Folder getAudioFileCount(Context context,String dirPath, boolean isDirectory) {

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATA + " like ?";
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String[] selectionArgs = {  dirPath + "%"};
        Cursor musicCursor = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, null);
        // A null cursor yields a Folder with no song and count 0.
        if (musicCursor == null)
            return new Folder(null, 0);
        int count = musicCursor.getCount();
        Song song = null;

        int idColumn = musicCursor.getColumnIndex
                (MediaStore.Audio.Media._ID);
        int titleColumn = musicCursor.getColumnIndex
                (MediaStore.Audio.Media.TITLE);
        int artistColumn = musicCursor.
                getColumnIndex
                        (MediaStore.Audio.Media.ARTIST);
        int durationColumn = musicCursor.getColumnIndex
                (MediaStore.Audio.Media.DURATION);

        int albumName = musicCursor.
                getColumnIndex
                        (MediaStore.Audio.Media.ALBUM);
        int albumArtId = musicCursor.
                getColumnIndex
                        (MediaStore.Audio.Media.ALBUM_ID);

        int filePath = musicCursor.
                getColumnIndex
                        (MediaStore.Audio.Media.DATA);

        // With isDirectory true, count stays the number of matching files and song stays null. With no
        // sort order, the first row is whichever the provider returns first.
        if(musicCursor != null && musicCursor.moveToFirst() && !isDirectory){

            // for a single file the count holds its duration
            count = musicCursor.getInt(durationColumn);
            long thisId = musicCursor.getLong(idColumn);

            String thisTitle = musicCursor.getString(titleColumn);
            String thisArtist = musicCursor.getString(artistColumn);
            String thisAlbum = musicCursor.getString(albumName);
            long thisDuration = musicCursor.getLong(durationColumn);
            long thisArtId = musicCursor.getLong(albumArtId);
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisArtId);
            String path = musicCursor.getString(filePath);

            song = new Song(thisId, thisTitle, thisArtist, thisAlbum, albumArtUri.toString(), thisDuration, path);
        }
        musicCursor.close();
        return new Folder(song, count);
    }

    /**
     * Maps a position to one of ten drawables, placeholder1 to placeholder10, found by name and
     * cycling every ten: position 23 gives placeholder4. getIdentifier returns 0 when no such
     * drawable exists.
     */
    public static int getPlaceHolder(Context context,int position) {
        int number = position%10 + 1;
        String uri = "drawable/placeholder" + number;
        int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());

        return imageResource;
    }
    public static void log(String tag, String msg) {

    }

    /**
     * Angle in degrees, from -180 to 180, of the vector pointing from the target to the center,
     * computed with atan2. For center (0,0) and target (10,0) the vector is (-10,0) and the result
     * is 180.
     */
    public static double angleOfTouch(float centerX, float centerY, float targetX, float targetY) {
        float cx = centerX - targetX;
        float cy = centerY - targetY;

        return Math.atan2(cy, cx) * 180 / Math.PI;
    }

    public static File getSDCardStorage() {

        File storage = new File("/storage");
        File sdcard = null;

        if (storage.exists()) {
            File[] locations = storage.listFiles();
            // A card is looked for only when /storage has more than two entries. The last entry
            // that is not "emulated" or "self" wins, and listFiles order is unspecified. The
            // result is null when none qualifies or /storage can't be listed.
            if (locations != null && locations.length > 2) {
                for (File f : locations) {
                    if (!f.getName().equals("emulated") && !f.getName().equals("self"))
                        sdcard = f;
                }
            }
        }
        
        return sdcard;
    }
}
