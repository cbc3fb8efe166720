/*
 * Stand-in for the android-file-chooser library (com.obsez.android.lib.filechooser): only the
 * ChooserDialog members the app calls. A dialog lists the folders and the files that pass the
 * filter, starting at the start file; tapping a folder lists it, the ".." row goes up one folder,
 * and tapping a file closes the dialog and calls Result.onChoosePath(path, file). Own code written
 * from the app's calls.
 *
 * Rows are inflated from the row layout given to withRowLayoutView and filled by view type, so the
 * stand-in needs no resource ids: the first ImageView (depth first) gets the folder or file icon,
 * the first TextView the name and the second TextView, when there is one, the date last modified
 * in the date format.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private FileFilter fileFilter;
    private String startFile;
    private int rowLayoutRes;
    private int titleRes;
    private int okRes;
    private int cancelRes;
    private int fileIconRes;
    private int folderIconRes;
    private String dateFormat;
    private Result result;

    private AlertDialog dialog;
    private File currentDir;
    private final List<File> entries = new ArrayList<>();
    private final EntryAdapter adapter = new EntryAdapter();

    public ChooserDialog() {
    }

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        this.startFile = startFile;
        return this;
    }

    public ChooserDialog withRowLayoutView(int layoutRes) {
        this.rowLayoutRes = layoutRes;
        return this;
    }

    /**
     * Title, OK and cancel texts. This chooser picks files by tapping them, so it shows no OK
     * button and okRes is kept unused.
     */
    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    /**
     * The two icons used for every file and every folder. resolveMime (choosing icons by file
     * type) is not done here.
     */
    public ChooserDialog withFileIconsRes(boolean resolveMime, int fileIconRes, int folderIconRes) {
        this.fileIconRes = fileIconRes;
        this.folderIconRes = folderIconRes;
        return this;
    }

    public ChooserDialog withDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    /**
     * Creates the dialog and lists the start folder: the start file itself when it is a folder,
     * else its folder; a path that does not exist starts at its nearest existing parent.
     */
    public ChooserDialog build() {
        File start = new File(startFile != null ? startFile : "/");
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        currentDir = start != null ? start : new File("/");
        loadEntries();

        final ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(entries.get(position)));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(listView);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (cancelRes != 0) {
            builder.setNegativeButton(cancelRes, (d, which) -> d.dismiss());
        }
        dialog = builder.create();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
        return this;
    }

    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            currentDir = entry;
            loadEntries();
            return;
        }
        dialog.dismiss();
        if (result != null) {
            result.onChoosePath(entry.getAbsolutePath(), entry);
        }
    }

    /**
     * Fills the list for currentDir: the parent folder as "..", then the folders, then the files,
     * each group by name ignoring case. Only entries the filter accepts are listed.
     */
    private void loadEntries() {
        entries.clear();
        final File parent = currentDir.getParentFile();
        if (parent != null) {
            entries.add(new ParentDir(parent));
        }
        final File[] files = fileFilter != null ? currentDir.listFiles(fileFilter) : currentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
            entries.addAll(Arrays.asList(files));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The parent folder, shown as "..".
     */
    private static class ParentDir extends File {
        ParentDir(File parent) {
            super(parent.getAbsolutePath());
        }
    }

    private static class RowViews {
        ImageView icon;
        TextView name;
        TextView date;
    }

    private static void collectViews(View view, RowViews rowViews) {
        if (view instanceof ImageView) {
            if (rowViews.icon == null) {
                rowViews.icon = (ImageView) view;
            }
        } else if (view instanceof TextView) {
            if (rowViews.name == null) {
                rowViews.name = (TextView) view;
            } else if (rowViews.date == null) {
                rowViews.date = (TextView) view;
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), rowViews);
            }
        }
    }

    private class EntryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RowViews rowViews;
            if (row == null) {
                row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
                rowViews = new RowViews();
                collectViews(row, rowViews);
                row.setTag(rowViews);
            } else {
                rowViews = (RowViews) row.getTag();
            }

            final File entry = entries.get(position);
            final boolean isParent = entry instanceof ParentDir;
            if (rowViews.icon != null) {
                rowViews.icon.setImageResource(entry.isDirectory() ? folderIconRes : fileIconRes);
            }
            if (rowViews.name != null) {
                rowViews.name.setText(isParent ? ".." : entry.getName());
            }
            if (rowViews.date != null) {
                if (isParent || dateFormat == null) {
                    rowViews.date.setText("");
                } else {
                    rowViews.date.setText(new SimpleDateFormat(dateFormat, Locale.getDefault())
                            .format(new Date(entry.lastModified())));
                }
            }
            return row;
        }
    }
}
