/*
 * Covers the update check from two sides. The first test captures System.out, then checks that a
 * manual check from Settings reports the newest version. It gives the installed app and the
 * archive path matching signatures, offers a higher version, and restarts at LoadingPageActivity.
 * It then follows the notice dialog through the download to the installer intent printed to
 * standard output. The second test sets Start.server.versionCode directly and calls
 * VersionManager.checkUpdate for each value.
 */
package etc.obu.activity;

import static etc.obu.activity.Screens.SETTINGS;
import static etc.obu.activity.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import etc.obu.goetc.R;
import etc.obu.host.Start;
import etc.obu.util.VersionManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /** Job 1: equal version goes on and Settings says newest; a newer one: dialog, download, installer. */
    @Test
    public void aNewerServerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the printed intent can be searched at the end; autoflush makes
        // each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // mounted, and not at /storage/sdcard0
        Start host = Screens.launch();
        run(host, "wait 3", "tap market_home_icon");
        run(host, SETTINGS);
        run(host, "tap home_version_update_btn", "wait 2");
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // The phone's package manager: the app and the downloaded archive signed alike.
        PackageManager pm = host.app.getPackageManager();
        // The installed package and the archive info get the same Signature, so a signature
        // comparison between them matches.
        Signature sig = new Signature("30820102");
        shadowOf(pm).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] {sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = host.app.getPackageName();
        archive.signatures = new Signature[] {sig};
        // setPackageArchiveInfo ties the archive info to this exact path: external storage plus
        // /Download/GoEtc.apk.
        String apk = Environment.getExternalStorageDirectory() + "/Download/GoEtc.apk";
        shadowOf(pm).setPackageArchiveInfo(apk, archive);

        // After offer 2, the restart at the loading page shows the new-version dialog checked
        // below, whose message names V1.0.2.
        run(host, "offer 2", "start etc.obu.activity.LoadingPageActivity", "wait 3");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(notice).getTitle().toString());
        assertTrue(shadowOf(notice).getMessage().toString().contains("最新版本：V1.0.2"));
        // Accepting the notice opens the download dialog, whose progress bar is read once the
        // download has had three seconds.
        run(host, "dialog positive");
        Dialog download = ShadowDialog.getLatestDialog();
        ProgressBar bar = download.findViewById(R.id.update_progress);
        run(host, "wait 3");
        assertTrue(bar.getProgress() >= 99); // the last pass adds read()'s -1 at the end of the stream
        assertFalse(download.isShowing());
        assertTrue(new java.io.File(apk).isFile());
        // The printed text is matched through the package-archive MIME type, the type handed to
        // the installer with a VIEW action.
        assertTrue(printed.toString("UTF-8").contains("intent for the system: Intent { act=android.intent.action.VIEW"
                + " dat=file:///... typ=application/vnd.android.package-archive"));
    }

    /** The version rule: an update only when the server's code is above the installed one (1). */
    @Test
    public void onlyAHigherVersionCodeIsAnUpdate() throws Exception {
        Start host = Screens.launch();
        run(host, "wait 3");
        for (int code : new int[] {2, 0, 1}) { // ends at 1, as the other test expects
            // The installed code is 1, so 2 gives true while 0 and the equal 1 give false.
            Start.server.versionCode = code;
            assertEquals(code > 1, new VersionManager(host.top()).checkUpdate());
        }
    }
}
