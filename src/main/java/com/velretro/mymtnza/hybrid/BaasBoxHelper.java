/*
 * Checks a BaasBox server for a newer HTML bundle and installs it under the app's files directory.
 * init must run first: it builds the client and the user, whose name and password come from
 * Welcome.gg lookups. login signs in, and on success verifyAndDownloadHTML lists the server's
 * files and compares each file's version_new attribute with the stored html_version, or with
 * Welcome.localHtmlVersion when none is stored. A newer file is downloaded into files/html, then
 * DecompressThread runs Decompress, which unpacks it and records the new version and page URL
 * through Main. Every ending path, success or failure, dismisses the dialog handed to login.
 */
package com.velretro.mymtnza.hybrid;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BaasBoxHelper {
    private BaasUser user;
    private BaasBox client;
    /**
     * The file found newer than the local bundle; it stays null when no listed file is newer.
     */
    private BaasFile fileToDownload = null;
    private Context context;
    private boolean decompressed = false;
    /**
     * Set true when a newer file is found, and false by login and by every failure or up-to-date
     * branch.
     */
    private Boolean baasBoxSuccess;
    /**
     * The modal passed to login; each way the flow can end dismisses it.
     */
    private Dialog dialog;

    /**
     * Set from each file the loop checks; Decompress stores whatever value it holds when
     * extraction finishes as html_version.
     */
    int remoteVersion;
    int localVersion;

    /**
     * Must run before login, because login uses user and every later handler uses context.
     */
    public void init(Context ctx) {
        context = ctx;
        BaasBox.Builder b = new BaasBox.Builder(context);
        client = b.setApiDomain(Welcome.gg("65",context)) // BaasBox server domain or IP
                .setPort(9100) // BaasBox server port

                .setAppCode(Welcome.gg("67",context))
                .init();

        // The user object only holds these values here; nothing is sent until login.
        user=BaasUser.withUserName(Welcome.gg("58",context)).setPassword(Welcome.gg("70",context));
    }

    /**
     * Returns at once; the outcome arrives later on the BaasHandler callback.
     */
    public void login(Dialog dialog1) {
        dialog = dialog1;
        baasBoxSuccess=false;
        user.login(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()){
                    Log.d("BAASBOX","User successfully logged in: "+result.value());
                    // The file listing starts only after a successful login.
                    verifyAndDownloadHTML();
                }
                else{
                    Log.d("BAASBOX","User login failed:"+result.error());
                    baasBoxSuccess=false;
                    dialog.dismiss();
                }
            }
        });
    }

    public void verifyAndDownloadHTML(){
        // Fetches every file's metadata in one call; each file newer than the local bundle starts
        // its own download in the loop below.
        BaasFile.fetchAll(new BaasHandler<List<BaasFile>>(){
            public void handle(BaasResult<List<BaasFile>> res) {
                if (res.isSuccess()){
                    Log.d("BAASBOX","fetchAll Success");
                    int i = 0;
                    try {
                        while(i < res.get().size()){
                            String  versionNumber = res.value().get(i).getAttachedData().getString("version_new");
                            Log.d("BAASBOX","fetchAll: HTML version: "+versionNumber);
                            // A missing or non-numeric version_new throws here; the catch below
                            // logs it, dismisses the dialog and skips the remaining files.
                            remoteVersion = Integer.parseInt(versionNumber);
                            // An empty stored value means no bundle was installed yet, so the
                            // built-in version is compared instead: with localHtmlVersion 3 and
                            // version_new "5", 5 > 3 and the file is downloaded.
                            if(Main.getValueForKey("html_version").equals("")){
                                localVersion = Welcome.localHtmlVersion;
                            }else{
                                localVersion = Integer.parseInt(Main.getValueForKey("html_version"));
                            }
                            Log.d("BAASBOX", "Versions: Local = "+localVersion+" and Remote = "+remoteVersion);
                            // Strictly greater only: remote 4 against local 4 takes the up-to-date
                            // branch.
                            if(remoteVersion>localVersion){ //Remote HTML is newer than the local one so download it
                                baasBoxSuccess=true;
                                Log.d("BAASBOX","fetchAll: Newer HTML version found: "+versionNumber);
                                fileToDownload = res.get().get(i);

                                context.getDir("html", Context.MODE_PRIVATE);

                                for(int j=0;j<context.getFilesDir().list().length;j++){
                                    Log.d("BAASBOX","LIST: "+context.getFilesDir().list()[j]);
                                }
                                Log.d("BAASBOX", "File Path: "+context.getFilesDir().getPath()+"/html");
                                Log.d("BAASBOX","File Info: "+res.value().get(i).getMetadata());
                                // The download is asynchronous; this handler runs once the file is
                                // written under files/html/.
                                fileToDownload.download(context.getFilesDir().getPath()+"/html/", new BaasHandler<Pair<BaasFile, String>>() {
                                    @Override
                                    public void handle(BaasResult<Pair<BaasFile, String>> pairBaasResult) {
                                        boolean result = pairBaasResult.isSuccess();
                                        Log.d("BAASBOX","File download result: "+result);

                                        if (result){
                                            //Unzip the downloaded HTML in the background
                                            Log.d("BAASBOX","About to unzip HTML");
                                            // Extraction runs on an AsyncTask background thread so
                                            // file I/O stays off the callback's thread.
                                            new DecompressThread().execute();
                                        }else{
                                            Log.d("BAASBOX","Error downloading File. Result: "+result);
                                            baasBoxSuccess=false;
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }else{
                                Log.d("BAASBOX","fetchAll: Current HTML is up-to-date:"+versionNumber);
                                // An up-to-date file ends the wait at once.
                                baasBoxSuccess=false;
                                dialog.dismiss();
                            }
                            i++;
                        }
                        //Check if the file has been decompressed already
                        if((fileToDownload==null && decompressed == true) || res.get().size() < 1){
                            //hide asy modal
                            dialog.dismiss();
                        }

                    }catch (Exception e){
                        // Catches anything thrown in the loop, such as a bad version attribute or
                        // a missing attached-data key.
                        Log.d("BAASBOX","Error: "+e.toString());
                        baasBoxSuccess=false;
                        dialog.dismiss();
                    }
                }else{
                    Log.d("BAASBOX","Error: "+res.error());
                    baasBoxSuccess=false;
                    dialog.dismiss();
                }
            }

        });
    }

    /**
     * Runs Decompress on a background thread; onPostExecute then runs on the UI thread and
     * dismisses the dialog even when unzip failed, because unzip catches its own exceptions.
     */
    public class DecompressThread extends AsyncTask<String,Integer,String>
    {

        @Override
        protected String doInBackground(String... strings) {
            // The constructor creates files/html before anything is extracted.
            Decompress d = new Decompress("Hybrid_myMTNza.zip", context.getFilesDir() + "/html");

            d.unzip();
            return "";
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            //hide asy modal
            dialog.dismiss();
        }
    }
    /**
     * Writes a zip's entries under _location, directory entries as folders and file entries as
     * files.
     */
    public class Decompress {

        private String
                _zipFile,_location;
        public Decompress(String zipFile, String location) {
            _zipFile = zipFile;_location = location;
            // Creating the target up front gives top-level file entries an existing parent folder.
            _dirChecker("");
        }
        public void unzip() {

            try {
                FileInputStream fin = new FileInputStream(context.getFilesDir().getPath()+ "/html/");
                ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                // Entries are processed in archive order until getNextEntry returns null at the
                // end.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        // Called only for its check: an entry resolving outside _location throws,
                        // which aborts the whole extraction.
                        _entryTarget(ze.getName());
                        _dirChecker(ze.getName());
                    } else {
                        byte[] buffer = new byte[2048];
                        // A file entry whose folder does not exist yet makes FileOutputStream
                        // throw, which ends the extraction in the catch below.
                        FileOutputStream fout = new FileOutputStream(_entryTarget(ze.getName()));
                        BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
                        // Copies in chunks of up to 2048 bytes until read returns -1 at the end of
                        // the current entry.
                        for (int c = zin.read(buffer, 0, buffer.length); c != -1; c = zin.read(buffer, 0, buffer.length)) {

                            bufferOut.write(buffer,0,c);
                        }
                        bufferOut.flush();
                        bufferOut.close();
                        zin.closeEntry();
                        fout.close();

                    }

                }
                Log.d("BAASBOX","File extraction complete!");
                // Reached only after every entry is written; a failure partway records neither URL
                // nor version, so the next check sees the remote bundle as newer and downloads it
                // again.
                Main.updateHTMLURL("file:///"+context.getFilesDir()+"/html"+"Hybrid_myMTNza/index.html?");
                Main.setKeyValuePair("html_version",remoteVersion+"");
                dialog.dismiss();
                zin.close();
            } catch (Exception e) {
                Log.e("Decompress", "unzip", e);
                dialog.dismiss();
            }

        }

        private File _entryTarget(String name) throws IOException {
            // Canonical paths resolve .. segments and links, so the prefix test compares where the
            // entry really lands.
            String base = new File(_location).getCanonicalPath();
            File target = new File(_location + name).getCanonicalFile();
            if (!target.getPath().startsWith(base)) {
                throw new IOException("Entry is outside of the target location: " + name);
            }
            return target;
        }

        /**
         * mkdirs also creates missing parent folders; its result is not checked.
         */
        private void _dirChecker(String dir) {
            File f = new File(_location+dir);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

}
