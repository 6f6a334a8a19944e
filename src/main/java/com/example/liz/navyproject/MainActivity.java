/*
 * Captures a photo and a voice clip into one folder under the public Pictures directory, naming
 * both with the same seconds-based timestamp, then submits them through p4java on a background
 * task. The capture buttons set the timestamp on first use and record imageUri and audioUri. The
 * submit button reads the server settings from shared preferences and runs P4Task. P4Task
 * connects, maps a timestamp-named depot folder onto clientRoot through a temporary client, and
 * adds or edits each captured file in one changelist. onPostExecute scans the result text to set
 * the submitted flags, which make a later submit edit the files instead of adding them, until
 * reset clears everything.
 */
package com.example.liz.navyproject;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.perforce.p4java.client.IClient;
import com.perforce.p4java.core.ChangelistStatus;
import com.perforce.p4java.core.IChangelist;
import com.perforce.p4java.core.IMapEntry;
import com.perforce.p4java.core.file.FileSpecBuilder;
import com.perforce.p4java.core.file.FileSpecOpStatus;
import com.perforce.p4java.core.file.IFileSpec;
import com.perforce.p4java.impl.generic.client.ClientView;
import com.perforce.p4java.impl.generic.core.Changelist;
import com.perforce.p4java.impl.mapbased.client.Client;
import com.perforce.p4java.impl.mapbased.server.Server;
import com.perforce.p4java.option.client.AddFilesOptions;
import com.perforce.p4java.server.IOptionsServer;
import com.perforce.p4java.server.IServerInfo;
import com.perforce.p4java.server.ServerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    Button button;
    CheckBox checkBoxAudio, checkBoxPic;
    TextView tv;
    TextView tv2;
    Button resetButton;
    ProgressBar pb;
    /**
     * Request code passed with the camera capture intent.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Base names only: every file on disk and in the depot is prefixed with "<timestamp>-", and
     * the words "pic" and "audio" in these names are what onPostExecute looks for in the submit
     * result.
     */
    private String filename = "pic.jpg";
    private String audioFilename = "audio.3gp";
    /**
     * Serves both as the local folder the camera and recorder write into and as the root of the
     * p4java client, so files saved here line up with the client view built in P4Task.
     */
    private final String clientRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/NavyProject";
    String p4port, p4user, p4path, p4password;
    /**
     * Whole seconds since the epoch as a string, shared by picture and audio so both land in one
     * depot folder; for example 12345678 ms becomes "12345".
     */
    private String timestamp;
    private Uri imageUri;
    private Uri audioUri;
    private MediaRecorder mRecorder;
    /**
     * Set once a submit result mentions the file; while true, P4Task opens that file for edit
     * instead of adding it again.
     */
    private boolean audioSubmitted = false;
    private boolean picSubmitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restores capture state after the activity is recreated, for example while the camera app
        // is in front; without it imageUri would be null when the camera result arrives.
        if (savedInstanceState != null) {
            timestamp = savedInstanceState.getString("timestamp");
            imageUri = savedInstanceState.getParcelable("imageUri");
            audioUri = savedInstanceState.getParcelable("audioUri");
            picSubmitted = savedInstanceState.getBoolean("picSubmitted");
            audioSubmitted = savedInstanceState.getBoolean("audioSubmitted");
        }

        // mkdir creates only the final NavyProject level under the Pictures directory.
        File f = new File(clientRoot);
        if(f.isDirectory() == false) {
            f.mkdir();
        }

        tv = (TextView) findViewById(R.id.textView);
        tv2 = (TextView) findViewById(R.id.textView2);
        resetButton = (Button) findViewById(R.id.resetButton);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        checkBoxPic = (CheckBox) findViewById(R.id.checkBox);
        checkBoxAudio = (CheckBox) findViewById(R.id.checkBox2);
        FloatingActionButton fab_pic = (FloatingActionButton) findViewById(R.id.fab_pic);
        final FloatingActionButton fab_speak = (FloatingActionButton) findViewById(R.id.fab_speak);
        final FloatingActionButton fab_speak_save = (FloatingActionButton) findViewById(R.id.fab_speak_save);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // The reset button becomes visible only after a result containing "Submitted", and it
        // hides itself again once used.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
                resetButton.setVisibility(View.INVISIBLE);
            }
        });

        fab_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on the first capture and kept until reset, so a picture and a recording
                // made in the same round share one prefix.
                if (timestamp == null) {
                    timestamp = String.valueOf(new Date().getTime()/1000);
                }
                Snackbar.make(view, "Take Picture", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes straight to this file; the result intent is not used, and
                // onActivityResult reads the picture back through imageUri instead.
                File photo = new File(clientRoot, timestamp + "-" + filename);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                imageUri = Uri.fromFile(photo);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        fab_speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timestamp == null) {
                    timestamp = String.valueOf(new Date().getTime()/1000);
                }
                Snackbar.make(view, "Record Voice", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // Swaps record for save, so a stop can only follow a started recording.
                fab_speak.setVisibility(View.INVISIBLE);
                fab_speak_save.setVisibility(View.VISIBLE);

                tv.setText("Recording...");
                startRecording();
            }
        });

        fab_speak_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is visible only after startRecording succeeded, because its failure
                // path hides the button again.
                stopRecording();

                tv.setText("Audio File Saved");
                tv2.setText(timestamp + "-" + audioFilename);
                fab_speak_save.setVisibility(View.INVISIBLE);
                fab_speak.setVisibility(View.VISIBLE);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Settings are re-read on every press, so changes saved in PreferenceActivity
                // apply without restarting.
                readSettings();

                // Only catches settings that were never saved, since PreferenceActivity stores
                // empty strings rather than null.
                if (p4port == null || p4user == null) {
                    Snackbar.make(view, "Go to Settings to add P4PORT and P4USER", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                if (imageUri == null && audioUri == null) {
                    Snackbar.make(view, "Take a picture or record audio first.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    pb.setVisibility(View.VISIBLE);
                    // Runs asynchronously; onPostExecute hides the progress bar and shows the
                    // outcome.
                    submitFiles();
                    Snackbar.make(view, "Preparing to submit.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putString("timestamp", timestamp);
        outState.putParcelable("imageUri", imageUri);
        outState.putParcelable("audioUri", audioUri);
        outState.putBoolean("picSubmitted", picSubmitted);
        outState.putBoolean("audioSubmitted", audioSubmitted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is treated as the picture having been written to imageUri.
        if (resultCode == RESULT_OK) {
            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            Uri selectedImage = imageUri;
            // Tells observers of that URI that its content changed before the bitmap is loaded
            // from it.
            getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getContentResolver();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                int width = 512;
                // Keeps the aspect ratio at a fixed width of 512; for example, 4000x3000 gives
                // 3000 * (512 / 4000) = 384.
                int height = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()) );
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                imageView.setImageBitmap(newBitmap);
                Toast.makeText(this, selectedImage.toString(), Toast.LENGTH_LONG).show();

                tv.setText("Picture Saved");

            } catch (Exception e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = true;
        int id = item.getItemId();

        // home_settings returns true and does nothing else, action_settings opens
        // PreferenceActivity, and info_settings starts the info task and then falls through to the
        // default handling.
        if (id != R.id.home_settings) {
            if (id == R.id.action_settings) {
                Intent intent = new Intent(this, PreferenceActivity.class);
                startActivity(intent);
            } else {
                if (id == R.id.info_settings) {
                    getInfo();
                }
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Reports whether the device declares the camera feature.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * MediaRecorder must be configured in this order (source, format, output file, encoder) before
     * prepare and start.
     */
    private void startRecording() {

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);


        // Produces clientRoot/<timestamp>-audio.3gp, the same local path that P4Task expects
        // through the client view.
        File audio = new File(clientRoot, timestamp + "-" + audioFilename);
        audioUri = Uri.fromFile(audio);

        mRecorder.setOutputFile(audioUri.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            // On failure the recorder is released and the buttons are restored, so save never
            // reaches stopRecording with no recorder.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            mRecorder.release();
            mRecorder = null;
            tv.setText(e.toString());
            findViewById(R.id.fab_speak_save).setVisibility(View.INVISIBLE);
            findViewById(R.id.fab_speak).setVisibility(View.VISIBLE);
        }
    }

    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        // Clearing the reference lets the next recording build a fresh recorder.
        mRecorder = null;
    }

    private void readSettings() {
        SharedPreferences settings = getSharedPreferences(PreferenceActivity.P4PREFS, Context.MODE_PRIVATE);
        p4port = settings.getString(PreferenceActivity.P4PORT, null);
        p4user = settings.getString(PreferenceActivity.P4USER, null);
        p4password = settings.getString(PreferenceActivity.P4PASSWD, null);
        // Port, user and password default to null, which the submit button checks, while the depot
        // path falls back to a fixed folder.
        p4path = settings.getString(PreferenceActivity.P4PATH, "//depot/navy-project");
    }

    /**
     * The menu path does not go through the submit button, so the settings are loaded here before
     * the task runs.
     */
    protected void getInfo() {
        readSettings();
        P4Task p4info = new P4Task();
        p4info.execute("info");
    }

    /**
     * Relies on readSettings having already been called by the submit button's listener.
     */
    protected void submitFiles() {
        P4Task p4submit = new P4Task();
        p4submit.execute("submit");
    }

    /**
     * Clearing the timestamp makes the next capture start a new depot folder, and clearing the
     * flags makes the next submit add its files.
     */
    protected void reset() {
        imageUri = null;
        audioUri = null;
        timestamp = null;

        ImageView iv = (ImageView) findViewById(R.id.imageView);
        iv.setImageResource(android.R.color.transparent);

        tv2.setText("No Audio Recorded");
        tv.setText("");
        checkBoxAudio.setVisibility(View.INVISIBLE);
        checkBoxAudio.setChecked(false);
        checkBoxPic.setVisibility(View.INVISIBLE);
        checkBoxPic.setChecked(false);
        audioSubmitted = false;
        picSubmitted = false;
    }



    /**
     * Takes a command string, either "submit" or "info", and returns a single message that
     * onPostExecute shows and parses.
     */
    private class P4Task extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... options) {
            String msg = "test";
            IOptionsServer server = null;

            // Fallback port used when none has been saved.
            if (p4port == null) {
                p4port = "perforce:1666";
            }

            try {
                server = ServerFactory.getOptionsServer("p4java://" + p4port, null);
                server.setUserName(p4user);
                server.connect();

                if (p4password != null) {
                    server.login(p4password);
                }
            } catch (Exception e) {
                msg = e.toString();
                return msg;
            }

            // Are we submitting a change?
            if (options[0] == "submit") {
                // Submit path: builds a client, a changelist and the file operations, then
                // submits; any exception becomes the message.
                try {
                    // Create a client
                    IClient client = new Client();
                    // The same fixed client name is registered on every submit, with a view that
                    // covers only the current timestamp folder.
                    client.setName("temp-client");
                    client.setOwnerName(p4user);
                    client.setRoot(clientRoot);
                    client.setServer(server);

                    // Create Depot Location
                    if (p4path.charAt(p4path.length() - 1) == '/') {
                        // Strips one trailing slash so the path joins cleanly; for example
                        // "//depot/x/" becomes "//depot/x".
                        p4path = p4path.substring(0, p4path.length() - 1);
                        }

                        // For example, p4path "//depot/navy-project" and timestamp "12345" give
                        // "//depot/navy-project/12345/".
                        String depotPath = p4path + "/" + timestamp + "/";
                        String description = "Timestamp: " + timestamp + "\nSubmitting files:\n ";

                        // Add client view mapping
                        server.setCurrentClient(client);
                        // Maps the depot folder onto the client root, so
                        // "//depot/navy-project/12345/12345-pic.jpg" corresponds to
                        // clientRoot/12345-pic.jpg, which is where the camera wrote.
                        ClientView.ClientViewMapping clientViewMapping = new ClientView.ClientViewMapping();
                        clientViewMapping.setLeft(depotPath + "...");
                        clientViewMapping.setRight("//" + client.getName() + "/...");
                        clientViewMapping.setType(IMapEntry.EntryType.INCLUDE);
                        ClientView clientView = new ClientView();
                        clientView.addEntry(clientViewMapping);
                        client.setClientView(clientView);
                        // The client is set as current first, so the changelist and file
                        // operations below run against it.
                        server.createClient(client);

                        // Create a changelist
                        IChangelist changeList = new Changelist(
                                -1,
                                client.getName(),
                                server.getUserName(),
                                ChangelistStatus.NEW,
                                new Date(),
                                description, false, (Server) server);
                        // Id -1 asks the server to assign a new number; the returned object
                        // replaces the local one so its id is real.
                        changeList = client.createChangelist(changeList);
                        int changelistId = changeList.getId();
                        AddFilesOptions opts = (new AddFilesOptions()).setChangelistId(changelistId);

                        // Add Files
                        String filepath = depotPath + timestamp + "-";

                        // Each included file is appended to the description, which the changelist
                        // receives through update before submit.
                        if (imageUri != null) {
                            description += timestamp + "-" + filename;
                            changeList.setDescription(description);
                            // The first submit of this timestamp adds the file as binary; after a
                            // successful submit the file already exists in the depot, so it is
                            // opened for edit instead.
                            if (picSubmitted == false) {
                                client.addFiles(FileSpecBuilder.makeFileSpecList(filepath + filename), false, changeList.getId(), "binary", false);
                            } else {
                                client.editFiles(FileSpecBuilder.makeFileSpecList(filepath + filename), false, false, changeList.getId(), "binary");
                            }

                        }


                        if (audioUri != null) {
                            description += "\n" + timestamp + "-" + audioFilename;
                            changeList.setDescription(description);
                            if (audioSubmitted == false) {
                                client.addFiles(FileSpecBuilder.makeFileSpecList(filepath + audioFilename), false, changeList.getId(), "binary", false);
                            } else {
                                client.editFiles(FileSpecBuilder.makeFileSpecList(filepath + audioFilename), false, false, changeList.getId(), "binary");
                            }

                        }

                        // update pushes the description to the server, and refresh reloads the
                        // changelist before it is submitted.
                        changeList.update();
                        changeList.refresh();
                        // msg is overwritten for each non-null entry, so the returned text comes
                        // from the last entry in the list.
                        List<IFileSpec> list = changeList.submit(null);

                        if (list != null) {
                            for (IFileSpec s : list) {
                                if (s != null) {
                                    if (s.getOpStatus() == FileSpecOpStatus.VALID) {
                                        // The depot path holds the file name, so this text carries
                                        // "pic" or "audio" for onPostExecute to find.
                                        msg = "\nSubmitted: " + s.getDepotPathString();
                                    } else if (s.getOpStatus() == FileSpecOpStatus.INFO) {
                                        msg = "INFO: " + s.getStatusMessage() + "\nFILES:" + changeList.getFiles(true).toString();
                                    } else if (s.getOpStatus() == FileSpecOpStatus.ERROR) {
                                        msg = "ERROR: " + s.getStatusMessage();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = e.toString();
                    }
                } else if (options[0] == "info") {
                    try {
                        // Info path: reports the server version, address and user from the
                        // connection opened above.
                        IServerInfo info = server.getServerInfo();
                        msg = "Version: " + info.getServerVersion() + "\nP4PORT: " + info.getServerAddress() + "\nP4USER: " + info.getUserName();
                    } catch (Exception e) {
                        msg = e.toString();
                    }

                }
                return msg;
            }

        @Override
         protected void onPostExecute(String result) {
                // Runs on the UI thread, so widgets and the submitted flags can be updated here
                // directly.
                pb.setVisibility(View.INVISIBLE);
                Context context = getApplicationContext();
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();

                // The result text alone decides the state: "Submitted" shows reset, and "audio" or
                // "pic" check a box and set the flag that switches the next submit to edit.
                if (result.contains("Submitted")) {
                    resetButton.setVisibility(View.VISIBLE);
                }

                if (result.contains("audio")) {
                    checkBoxAudio.setVisibility(View.VISIBLE);
                    checkBoxAudio.setChecked(true);
                    audioSubmitted = true;
                }

                if (result.contains("pic")) {
                    checkBoxPic.setVisibility(View.VISIBLE);
                    checkBoxPic.setChecked(true);
                    picSubmitted = true;
                }

                tv.setText(result);
            }
        }
}
