/*
 * Downloads a zip archive for a chess engine over HTTP, unpacks it into an install directory and
 * points the calling PuzzleActivity at the unpacked engine binary, while a non-cancelable
 * percentage dialog is shown. onPreExecute takes a partial wake lock and shows the dialog built in
 * the constructor. doInBackground does the download, unzip and engine switch, reporting 0–90
 * during the download, 95 after unzipping and 100 after the switch. onPostExecute releases the
 * lock, dismisses the dialog and shows errorMessage as a snackbar. execute must receive the URL
 * string as params[0] and the PuzzleActivity as params[1].
 */
package com.brarato.musca.chess.puzzle.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarato.musca.chess.puzzle.PuzzleActivity;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.analyze.EngineManagementUtils;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadAndInstallTask extends AsyncTask<Object, Integer, String> {

    /**
     * Nulled in onPostExecute together with the views, so an instance runs only once.
     */
    private Context context;
    private ProgressBar progressBar;
    private TextView percentageView;
    private Dialog progressDialog;
    private PowerManager.WakeLock wakeLock;

    /**
     * Null means success; it is set on the background thread and read in onPostExecute after
     * doInBackground returns.
     */
    private String errorMessage;
    private final String failToDownloadMessage;
    private final String failToInstallMessage;
    private final String failToUseVersionMessage;

    private File installDir;
    private File downloadFile;
    private boolean launchAfterInstall;
    /**
     * Chooses the failure path in doInBackground: revert to the active engine, or classify the
     * exception.
     */
    private final boolean checkInstalled;
    private EngineManagementUtils.ChessEngineEnum engine;

    public DownloadAndInstallTask(Context context, File downloadFile, File installDir,
                                  EngineManagementUtils.ChessEngineEnum engine, final boolean launchAfterInstall,
                                  final boolean checkInstalled) {
        this.context = context;
        this.downloadFile = downloadFile;
        this.installDir = installDir;
        this.engine = engine;
        this.launchAfterInstall = launchAfterInstall;
        this.checkInstalled = checkInstalled;

        // The dialog and message strings are resolved at construction, so context must be able to
        // inflate layouts and host a dialog.
        createDialog();
        this.errorMessage = null;

        this.failToDownloadMessage = this.context.getResources().getString(R.string.failToDownload);
        this.failToInstallMessage = this.context.getResources().getString(R.string.failToInstall);
        this.failToUseVersionMessage = this.context.getResources().getString(R.string.failToUseVersion);
    }

    private void createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.DialogAnimationBoardBackground))
                .setPositiveButton(null, null).setNegativeButton(null, null);

        dialogBuilder.setCancelable(false);
        View progressView = createProgressView();
        this.progressDialog = dialogBuilder.create();
        // A null view leaves the dialog without content; zero spacing lets the view fill it.
        if (progressView != null) {
            ((AlertDialog) this.progressDialog).setView(progressView, 0, 0, 0, 0);
        }

        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Also assigns progressBar and percentageView, which onProgressUpdate writes to.
     */
    protected View createProgressView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewContainer = inflater.inflate(R.layout.progress_install, null);
        progressBar = (ProgressBar) viewContainer.findViewById(R.id.installProgressBar);
        this.percentageView = (TextView) viewContainer.findViewById(R.id.percentageHolder);

        return viewContainer;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // keep the CPU running during the download
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                DownloadAndInstallTask.class.getName());
        // With a timeout, the lock lapses after ten minutes even if onPostExecute never runs.
        wakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);

        this.progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL((String) params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorMessage = this.failToDownloadMessage;
                return null;
            }

            // might be -1 if the server did not report the length;
            // fall back to the known archive sizes
            int fileLength = connection.getContentLength();

            // Only the four Stockfish constants get a fallback; for any other engine the length
            // stays non-positive, and nothing is published until the 90 step.
            if (fileLength <= 0) {
                if (engine == EngineManagementUtils.ChessEngineEnum.STOCKFISH_6) {
                    fileLength = 2032924;
                } else if (engine == EngineManagementUtils.ChessEngineEnum.STOCKFISH_8) {
                    fileLength = 3669122;
                } else if (engine == EngineManagementUtils.ChessEngineEnum.STOCKFISH_9) {
                    fileLength = 3681398;
                } else if (engine == EngineManagementUtils.ChessEngineEnum.STOCKFISH_10) {
                    fileLength = 3650916;
                }
            }

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(downloadFile, false);

            byte data[] = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;

                if (fileLength > 0) {
                    // Maps bytes onto 0–90, once per chunk of up to 4096 bytes, e.g. fileLength
                    // 3650916 after 1825458 bytes gives 45.
                    publishProgress((int) (total * 90.0f / fileLength));
                }

                output.write(data, 0, count);
            }

            publishProgress(90);
            // Closed before unzip reads the file; the second close in finally has no further
            // effect.
            output.close();

            if (!installDir.exists()) {
                installDir.mkdirs();
            }
            // An IOException from unzip goes to the catch block, and the downloaded zip is then
            // not deleted.
            DownloadAndInstallTask.unzip(downloadFile, installDir);

            // remove the zip after install
            downloadFile.delete();

            publishProgress(95);

            // switch engine binary
            PuzzleActivity activity = (PuzzleActivity) params[1];
            // Path is installDir/<engine folder>/<binary name>, so the archive must unpack a
            // folder named by getFolderName.
            String binPath = new File(installDir.getAbsolutePath() + "/" + engine.getFolderName() + "/"
                    + EngineManagementUtils.getEngineBinaryName()).getAbsolutePath();

            // The engine is switched first and then reloaded, both on this background thread.
            activity.switchEngine(binPath, this.launchAfterInstall);
            activity.reloadEngine();

            publishProgress(100);
            this.errorMessage = null;

            // Holds the background thread for 100 ms after 100 is published, before onPostExecute
            // dismisses the dialog.
            Utils.sleepAWhile(100L);
        } catch (Exception e) {
            if (this.checkInstalled) {
                // Stays unless the active engine is switched back to below.
                this.errorMessage = this.failToInstallMessage;
                try {
                    PuzzleActivity activity = (PuzzleActivity) params[1];
                    String binPath = EngineManagementUtils.getActiveEnginePath(this.context);
                    // With no active engine path, failToInstallMessage stays; otherwise the
                    // message names the requested and the active engine.
                    if (StringUtilities.isNotEmpty(binPath)) {
                        EngineManagementUtils.ChessEngineEnum engineActive =
                                EngineManagementUtils.getEngineFromPath(binPath);
                        this.errorMessage = String.format(this.failToUseVersionMessage, engine.getDisplayName(),
                                engineActive.getDisplayName());
                        // Rebuilds the path from the active engine's folder under this installDir
                        // rather than reusing the stored path.
                        binPath = new File(installDir.getAbsolutePath() + "/" + engineActive.getFolderName() + "/"
                                + EngineManagementUtils.getEngineBinaryName()).getAbsolutePath();

                        activity.switchEngine(binPath, false);
                        activity.reloadEngine();
                    }
                } catch (Exception ex) {
                }
            } else {
                // Only UnknownHostException counts as a download failure; any other exception,
                // including a read error mid-download, is reported as an install failure.
                if (e instanceof UnknownHostException) {
                    this.errorMessage = this.failToDownloadMessage;
                } else {
                    this.errorMessage = this.failToInstallMessage;
                }
            }
        } finally {
            // Also runs after the early non-200 return, so the connection is disconnected there
            // too.
            closeQuietly(output);
            closeQuietly(input);

            if (connection != null) {
                connection.disconnect();
            }
        }

        // Always null; the outcome travels through errorMessage.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Each update makes the bar determinate with max 100 and writes text such as "45%".
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        int newProgress = progress[0];
        progressBar.setProgress(newProgress);
        this.percentageView.setText(newProgress + "%");
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            try {
                // release can throw if the ten-minute timeout already released the lock, so its
                // error is ignored.
                wakeLock.release();
            } catch (Exception ex) {
            }

            try {
                Activity activity = (Activity) context;

                // Dismisses only while the activity is not finishing, then shows the error on its
                // content view.
                if (!activity.isFinishing()) {
                    this.progressDialog.dismiss();

                    if (errorMessage != null) {
                        Utils.showSnackBar((Activity) context, 0, this.getErrorMessage(),
                                android.R.id.content);
                    }
                }
            } catch (Exception ex) {
            }
        } finally {
            // Drops references to the activity and views once the task is done.
            this.percentageView = null;
            this.progressBar = null;
            this.progressDialog = null;
            this.context = null;
        }
    }

    /**
     * Streams each entry into outputDir, creating parent folders and overwriting existing files.
     */
    public static void unzip(File file, File outputDir) throws IOException {
        ZipInputStream zin = null;

        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            // The trailing separator keeps a sibling such as /data/engine2 from passing a prefix
            // test against /data/engine.
            String outputPath = outputDir.getCanonicalPath() + File.separator;

            while ((ze = zin.getNextEntry()) != null) {

                File f = new File(outputDir, ze.getName());

                // skip entries that would be written outside the output directory
                if (!f.getCanonicalPath().startsWith(outputPath)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    f.mkdirs();
                    continue;
                }

                f.getParentFile().mkdirs();
                FileOutputStream fout = null;

                try {
                    fout = new FileOutputStream(f);

                    int c;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while ((c = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, c);
                    }
                } finally {
                    FileUtils.closeQuietly(fout);
                }
            }
        } finally {
            FileUtils.closeQuietly(zin);
        }
    }

    /**
     * An IOException from close is ignored, so cleanup cannot replace the outcome set in try or
     * catch.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
