package com.melvimex.toollery;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds app options, persisted to settings.cfg through object streams. The dirty flag keeps save()
 * from writing unchanged values; pendingRefresh marks changes to the column counts, preview or sort
 * mode for the display to pick up.
 */
public class AppSettings implements Serializable {

    /**
     * Starts false, so save() writes nothing until a setter or resetDefaults() marks a change.
     */
    private boolean    dirty = false;

    private boolean    enabled;
    private int        albumSetColumns;
    private int        previewMode;
    private int        albumColumns;
    private int        sortMode;
    private long       lastModified;
    private String     targetFolder;
    private int        maximumPixels;
    private int        jpegQuality;

    private Context    context;

    //Setting variables for real-time refresh
    private boolean pendingRefresh = false;
    /**
     * Only the column, preview and sort setters raise this; resetDefaults() and load() never
     * do, and it stays raised until clearPendingRefresh().
     */
    public boolean isPendingRefresh() {
        return pendingRefresh;
    }
    public void clearPendingRefresh() {
        pendingRefresh = false;
    }

    //Constructor
    public AppSettings(Context context) {
        this.context = context;
    }

    //Reset application settings to default values
    public void resetDefaults() {
        // Also refreshes lastModified, and sets dirty whether or not any value actually differed.
        lastModified = System.currentTimeMillis();

        enabled         = false;
        albumSetColumns = 2;
        previewMode     = 4;
        albumColumns    = 3;
        sortMode        = 5;
        targetFolder    = "Toollery";
        maximumPixels   = 1;
        jpegQuality     = 90;

        dirty = true;   //Set dirty, so the following save(..) function will save the settings to file
    }

    public void setAlbumSetColumns(final int value) {
        // Setting the current value is a no-op: with albumSetColumns 2, setAlbumSetColumns(2) leaves
        // both flags alone, setAlbumSetColumns(3) raises both.
        int oldValue = albumSetColumns;

        albumSetColumns = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != albumSetColumns) {
            dirty = true;
            pendingRefresh = true;
        }
    }

    public void setLastModified(final long value) {
        long oldValue = lastModified;

        lastModified = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != lastModified) {
            dirty = true;
        }
    }

    public void setTargetFolder(final String value) {
        // targetFolder starts null, so run load() or resetDefaults() before this setter; the
        // comparison reads the old value.
        String oldValue = targetFolder;

        targetFolder = value;

        //If there is a content change, then the dirty flag is set
        if ( !oldValue.equals(targetFolder) ) {
            dirty = true;
        }
    }

    public void setEnabled(final boolean value) {
        boolean oldValue = enabled;

        enabled = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != enabled) {
            dirty = true;
        }
    }

    //Load the configuration settings from local storage
    public void load() {
        File settings_file = new File(context.getFilesDir() + "/settings.cfg");   //The function uses the default files directory of the app
        if ( !settings_file.exists() ) {   //If there is not a settings file yet, the application creates one for the first time run
            resetDefaults();
            // Writes because resetDefaults() just set dirty.
            save();
            return;   //The procedure jumps out of this function
        }

        //Load the configuration file
        try (ObjectInputStream obj_input_stream = new ObjectInputStream(new FileInputStream(settings_file))) {

            // Reads must follow save()'s order exactly: long, boolean, four ints, the target folder
            // object, two ints. A file in another layout that throws here sends every setting back
            // to defaults.
            lastModified    = obj_input_stream.readLong();
            enabled         = obj_input_stream.readBoolean();
            albumSetColumns = obj_input_stream.readInt();
            previewMode     = obj_input_stream.readInt();
            albumColumns    = obj_input_stream.readInt();
            sortMode        = obj_input_stream.readInt();
            targetFolder    = (String)obj_input_stream.readObject();
            maximumPixels   = obj_input_stream.readInt();
            jpegQuality     = obj_input_stream.readInt();

            obj_input_stream.close();

            dirty = false;   //Reset the dirty flag
        }
        catch (Exception E) {
            E.printStackTrace();
            // resetDefaults() sets dirty, so the save() below replaces the unreadable file; values
            // already read are overwritten too.
            resetDefaults();
            save();
        }
    }

    public void setPreviewMode(final int value) {
        int oldValue = previewMode;

        previewMode = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != previewMode) {
            dirty = true;
            pendingRefresh = true;
        }
    }

    public void save() {
        //If there is no any content change, the save(..) function will jump out
        if ( !dirty ) {
            return;
        }

        File settings_file = new File(context.getFilesDir() + "/settings.cfg");

        // FileOutputStream truncates the old file; if writing fails, dirty stays set so a later
        // save() tries again.
        try (ObjectOutputStream obj_output_stream = new ObjectOutputStream(new FileOutputStream(settings_file))) {

            // This order is the file layout; load() must read back the same sequence.
            obj_output_stream.writeLong(lastModified);
            obj_output_stream.writeBoolean(enabled);
            obj_output_stream.writeInt(albumSetColumns);
            obj_output_stream.writeInt(previewMode);
            obj_output_stream.writeInt(albumColumns);
            obj_output_stream.writeInt(sortMode);
            obj_output_stream.writeObject(targetFolder);
            obj_output_stream.writeInt(maximumPixels);
            obj_output_stream.writeInt(jpegQuality);

            obj_output_stream.close();

            dirty = false;   //Reset the dirty flag
        }
        catch (IOException E) {
            E.printStackTrace();
        }
    }

    public void setAlbumColumns(final int value) {
        int oldValue = albumColumns;

        albumColumns = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != albumColumns) {
            dirty = true;
            pendingRefresh = true;
        }
    }

    public void setSortMode(final int value) {
        int oldValue = sortMode;

        sortMode = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != sortMode) {
            dirty = true;
            pendingRefresh = true;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getAlbumSetColumns() {
        return albumSetColumns;
    }

    public void setMaximumPixels(final int value) {
        final int oldValue = maximumPixels;

        maximumPixels = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != maximumPixels) {
            dirty = true;
        }
    }

    public int getPreviewMode() {
        return previewMode;
    }

    public void setJpegQuality(final int value) {
        final int oldValue = jpegQuality;

        jpegQuality = value;

        //If there is a content change, then the dirty flag is set
        if (oldValue != jpegQuality) {
            dirty = true;
        }
    }

    public int getAlbumColumns() {
        return albumColumns;
    }

    public int getSortMode() {
        return sortMode;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public int getMaximumPixels() {
        return maximumPixels;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }
}
