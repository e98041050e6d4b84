package browser.vpnbrowser_powerappsstudio.history;

import android.content.Context;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages visited, newest first, kept with Paper like the bookmarks.
 */
public class HistoryStore {
    private static final String KEY = "history";

    /** Paper is opened once, by AppClass. */
    public HistoryStore(Context context) {
    }

    public List<PageRecord> getAll() {
        return Paper.book().read(KEY, new ArrayList<PageRecord>());
    }

    public void add(PageRecord record) {
        List<PageRecord> records = getAll();
        records.add(0, record);
        Paper.book().write(KEY, records);
    }

    public void clearAll() {
        Paper.book().delete(KEY);
    }
}
