package com.callaza.horizon;

import android.content.Context;
import android.os.AsyncTask;

import com.callaza.horizon.interfaces.CallbackReceiver;
import com.callaza.horizon.models.Folder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import media.MediaFileFilter;

/**
 * Builds a map from absolute path to Folder holding its audio file count. The top-level entries
 * are delivered first, then the full map.
 */
public class LoadFolderAsyncTask extends AsyncTask<String, HashMap<String, Folder>, HashMap<String, Folder>> {

    private Context context;
    private CallbackReceiver callbackReceiver;

    public LoadFolderAsyncTask(Context context, CallbackReceiver receiver) {
        this.context = context;
        callbackReceiver = receiver;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    public HashMap<String, Folder> doInBackground(String... params) {
        HashMap<String, Folder> folder = new HashMap<>();
        // Only the first parameter is read, as the root folder path.
        String rootFolder = params[0];
        File rootFile = new File(rootFolder);
        File storage = Utility.getSDCardStorage();
        File[] files = rootFile.listFiles(new MediaFileFilter());
        String path;
        // A root that can't be listed gives no entries.
        for (File file : files != null ? files : new File[0]) {
            path = file.getAbsolutePath();
            Folder album = Utility.getAudioFileCount(context, path, file.isDirectory());
            // Entries without audio files are left out. An entry whose path is already present has
            // its count added to the existing one.
            if (album.count != 0) {
                if (folder.containsKey(path)) {
                    folder.get(path).count += album.count;
                } else {
                    folder.put(path, album);
                }
            }
        }

        // External storage option
        if (storage != null && storage.exists()) {
            path = storage.getAbsolutePath();
            Folder album = Utility.getAudioFileCount(context, path, storage.isDirectory());
            if (album.count != 0) {
                if (folder.containsKey(path)) {
                    folder.get(path).count += album.count;
                } else {
                    folder.put(path, album);
                }
            }
        }

        // Sends a copy of the top-level entries early, before the deep walk. receiveData is called
        // again with the full map in onPostExecute.
        publishProgress(new HashMap<>(folder));


        // Recursively add all folders
        Queue<String> queue = new LinkedList<>();
        for (String key : folder.keySet()) {
            queue.add(key);
        }

        File file;
        while (!queue.isEmpty()) {

            path = queue.poll();
            file = new File(path);

            // Plain files can be queued too, but they have no children to list.
            if (file.isFile()) {
                continue;
            }

            files = file.listFiles(new MediaFileFilter());
            for (File file1 : files != null ? files : new File[0]) {
                path = file1.getAbsolutePath();
                Folder album = Utility.getAudioFileCount(context, path, file1.isDirectory());
                if (album.count > 0) {
                    // Here an existing entry is replaced, not added to as in the top-level merge.
                    folder.put(path, album);
                    queue.add(path);
                }
            }
        }

        return folder;
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    @Override
    protected void onProgressUpdate(HashMap<String, Folder>... values) {
        super.onProgressUpdate(values);
        // With no receiver, results are dropped.
        if (callbackReceiver != null) {
            callbackReceiver.receiveData(values[0]);
        }
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p/>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param folderAbsolutePathHashMap The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(HashMap<String, Folder> folderAbsolutePathHashMap) {
        super.onPostExecute(folderAbsolutePathHashMap);
        if (callbackReceiver != null) {
            callbackReceiver.receiveData(folderAbsolutePathHashMap);
        }
    }
}
