/*
 * Opens the log page from Settings and reads the table it builds. The test checks the row count
 * and checks that timestamps never increase down the list. It also checks two known messages, an
 * error and an info line, for the colour of their type.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.SETTINGS;
import static etc.obu.activity.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import etc.obu.data.LogActivity;
import etc.obu.goetc.R;
import etc.obu.host.Start;

@RunWith(RobolectricTestRunner.class)
public class LogPageTest {
    /** Job 17: Settings' log button lists the newest rows (at most 100), newest first, coloured by type. */
    @Test
    public void listsTheNewestLogRowsColouredByType() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3", "tap market_home_icon");
        run(host, SETTINGS);
        run(host, "tap home_check_log_btn", "wait 2");
        assertEquals(LogActivity.class, host.top().getClass());
        TableLayout table = (TableLayout) host.view("log_table_layout");
        // The table has a spacer at each end, and each entry has a head row and a message row; for
        // example, 42 children give 20 entries.
        int entries = (table.getChildCount() - 2) / 2; // a spacer row, [time] tag + message per row, a spacer
        assertTrue(entries > 0 && entries <= 100);
        // "~" sorts after any digit or "[", so the first head always passes the order check.
        String previous = "~";
        int error = 0, info = 0;
        for (int i = 0; i < entries; i++) {
            // The first 21 characters are the bracketed timestamp, and comparing them as strings
            // orders them by time.
            String head = cell(table, 1 + 2 * i).getText().toString().substring(0, 21); // "[yyyy-MM-dd HH:mm:ss]"
            assertTrue(head.compareTo(previous) <= 0);
            previous = head;
            TextView msg = cell(table, 2 + 2 * i);
            // Only these two messages are colour-checked; other rows are just counted.
            if (msg.getText().toString().equals("mUserInfo=null")) {
                assertEquals(host.app.getResources().getColor(R.color.log_error_txt), msg.getCurrentTextColor());
                error++;
            } else if (msg.getText().toString().equals(">>>HomePageActivity>>>")) {
                assertEquals(host.app.getResources().getColor(R.color.log_tip_txt), msg.getCurrentTextColor());
                info++;
            }
        }
        // Needs at least one error row and one info row, so an empty or one-type log fails.
        assertTrue(error > 0 && info > 0);
    }

    /**
     * Each row holds its text view as the first child.
     */
    private static TextView cell(TableLayout table, int row) {
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(0);
    }
}
