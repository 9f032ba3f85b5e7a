/*
 * Links the app to a Dropbox account and copies the diary database file to and from the root of
 * that account's folder. The access token is stored under "dropboxAccessToken" in the "prefs"
 * preferences. loadSavedToken turns that token, or one left by a finished OAuth flow, into the
 * client. startLinking and runWhenLinked start the OAuth flow, after which loadSavedToken has to
 * be called again to pick up the new token. uploadDatabase and downloadDatabase make blocking
 * network calls through the client and return whether they succeeded.
 */
package net.rentebex.daygram.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles syncing the database with Dropbox.
 */
public class DropboxSync {

    private final Context context;
    /**
     * Null until loadSavedToken finds a token, and again after unlink; it doubles as the linked
     * flag.
     */
    private DbxClientV2 dropboxClient;

    public DropboxSync(Context context) {
        this.context = context;
    }

    private void initClient(String accessToken) {
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("daygram").build();
        dropboxClient = new DbxClientV2(config, accessToken);
    }

    public boolean isLinked() {
        return dropboxClient != null;
    }

    public void unlink() {
        // Revoke token
        if (dropboxClient != null) {
            // Revocation is a network call, so it runs on a background AsyncTask; the local token
            // is removed without waiting for it.
            new TokenRevokeTask().execute(dropboxClient);
        }
        // Clears the result cached by the OAuth activity, so a later loadSavedToken cannot pick
        // the old token up again through Auth.getOAuth2Token.
        AuthActivity.result = null;

        // Remove token
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().remove("dropboxAccessToken")
                .apply();
        dropboxClient = null;
    }

    /**
     * Creates the client from the saved access token, or from a newly obtained one, which is then saved.
     */
    public void loadSavedToken() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("dropboxAccessToken", null);
        if (accessToken == null) {
            // Returns null unless an OAuth flow has just finished; the token is then saved, so
            // later launches skip linking.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("dropboxAccessToken", accessToken).apply();
                initClient(accessToken);
            }
        } else {
            initClient(accessToken);
        }
    }

    /**
     * This begins the process for a user to link their Dropbox account.
     */
    public void startLinking() {
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Runs the given task if a Dropbox client is available, otherwise starts linking.
     */
    public void runWhenLinked(Runnable runnable) {
        if (dropboxClient != null) {
            runnable.run();
        } else {
            // The runnable is not kept, so once linking is done the caller has to call
            // loadSavedToken and then run the task again.
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        }
    }

    public boolean uploadDatabase() {
        String dbFile = "daygram.sqlite";
        boolean uploaded = false;
        FileInputStream in = null;

        // The local copy is the app-private file of this name, and it is uploaded under the same
        // name at the Dropbox root.
        File file = context.getFileStreamPath(dbFile);
        String remotePath = "/" + dbFile;

        try {
            in = new FileInputStream(file);
            // OVERWRITE replaces any remote copy, so the last upload wins whichever side is newer.
            FileMetadata metadata = dropboxClient.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            uploaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) { }
            }
        }
        return uploaded;
    }

    public boolean downloadDatabase() {
        String dbFile = "daygram.sqlite";
        String tempDbFile = dbFile + ".tmp";
        File tempFile = context.getFileStreamPath(tempDbFile);
        FileOutputStream out = null;
        String remotePath = "/" + dbFile;
        boolean downloaded = false;

        try {
            DbxDownloader<FileMetadata> downloader = dropboxClient.files().download(remotePath);

            // Save to temporary file
            out = new FileOutputStream(tempFile);
            downloader.download(out);
            out.flush();

            downloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the stream before this return takes effect.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) { }
            }
        }

        if (downloaded) {
            // Copy temp to destination db file
            File file = context.getFileStreamPath(dbFile);
            AppUtils.copyFile(tempFile, file);
        }

        return downloaded;
    }

    /**
     * Static, so it holds no reference to the outer instance; it revokes the token of the first
     * client passed and logs any failure.
     */
    static class TokenRevokeTask extends AsyncTask<DbxClientV2, Void, Void> {

        @Override
        protected Void doInBackground(DbxClientV2... clients) {
            DbxClientV2Base dropboxClient = clients[0];
            try {
                dropboxClient.auth().tokenRevoke();
            } catch (DbxException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
