/*
 * Keeps filters as two parallel lists, ids and names, in which index i of each list describes the
 * same filter. The pairs are stored in settings_f.cfg in the app's files directory as alternating
 * id and name lines. Both lists start null, so reset() must run before any add or load. load()
 * appends the file's pairs to the current lists and save() rewrites the whole file from them.
 * Removal drops the entry from both lists at once so they stay aligned.
 */
package com.melvimex.toollery;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class FilterSettings implements Serializable {

    private Context context;
    private ArrayList<Integer> filterIds;
    private ArrayList<String> filterNames;

    //Constructor
    public FilterSettings(Context db_context) {
        context = db_context;
    }

    public void reset() {
        filterIds = new ArrayList<Integer>();
        filterNames = new ArrayList<String>();
    }

    public void addFilterId(int fid) {
        filterIds.add(fid);
    }

    public void addFilterName(String fname) {
        filterNames.add(fname);
    }

    /**
     * A missing file leaves the lists as they were. Each loop pass consumes two lines: lines "7"
     * and "Sepia" add id 7 and name Sepia, while an odd last line adds its id with a null name. A
     * non-numeric id line makes parseInt throw, and reset() then clears every filter, including
     * pairs already read.
     */
    public void load() {
        File settingsFile = new File(context.getFilesDir() + "/settings_f.cfg"); //the function uses the default files directory of the app

        if (settingsFile.exists()) {   //The local storage contains setting file
            //Load the settings file into memory
            BufferedReader ReadBuf = null;
            try {
                ReadBuf = new BufferedReader(new FileReader(settingsFile));
                String line_str;
                while ( (line_str = ReadBuf.readLine()) != null ) {
                    String id_str = line_str;
                    String name_str = ReadBuf.readLine();

                    filterIds.add(Integer.parseInt(id_str));
                    filterNames.add(name_str);
                }

                Log.i("FilterSettings", "Filter-settings file was loaded successfully!");
            }
            catch (Exception E) {
                E.printStackTrace();
                reset();
                Log.i("FilterSettings", "Filter-settings file was NOT loaded. So, the settings were initialized.");
            }
            finally {
                if (ReadBuf != null) {
                    try {
                        ReadBuf.close();
                    }
                    catch (IOException E) {
                        E.printStackTrace();
                    }
                }
            }
        }
    }

    public void removeFilterAt(int idx) {
        filterIds.remove(idx);
        filterNames.remove(idx);
    }

    //Remove a filter from the ArrayList according to the filter-name
    public void removeFilterByName(String name) {
        int len = filterNames.size();
        // Only the first matching name is removed. The break also stops the loop before it indexes
        // past the end of the list, which is now one shorter.
        for (int i = 0; i < len; i ++) {
            if (filterNames.get(i).equals(name)) {
                removeFilterAt(i);
                break;
            }
        }
    }

    public int getFilterId(int idx) {
        return filterIds.get(idx);
    }

    public void save() {
        File settingsFile = new File(context.getFilesDir() + "/settings_f.cfg");
        BufferedWriter WriteBuf = null;

        try {
            WriteBuf = new BufferedWriter(new FileWriter(settingsFile));
            // The count comes from the names, so the id list must be at least as long. Each filter
            // writes its id line, then its name line, matching the order that load() reads them
            // back.
            int len = filterNames.size();
            for (int i = 0; i < len; i ++) {
                WriteBuf.write(filterIds.get(i).toString());
                WriteBuf.newLine();
                WriteBuf.write(filterNames.get(i));
                WriteBuf.newLine();
            }
        }
        catch (IOException E) {
            E.printStackTrace();
        }
        finally {   //Anyway, finally the following statements will be executed
            if (WriteBuf != null) {
                try {
                    WriteBuf.close();
                    // Success is logged only after close(), which flushes the buffer, returns
                    // without error.
                    Log.i("FilterSettings", "Filter-settings file was saved successfully!");
                }
                catch (IOException E) {
                    E.printStackTrace();
                }
            }
        }
    }

    public boolean hasFilterName(String name) {
        int len = filterNames.size();
        for (int i = 0; i < len; i ++) {
            if (filterNames.get(i).equals(name)) {
                return true;
            }
        }

        return false;
    }

    public int getFilterCount() {
        return filterNames.size();
    }

    public String getFilterName(int idx) {
        return filterNames.get(idx);
    }
}
