package com.belvozo.cre.agedperfect.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.nfc.StandInNlmTag;

/**
 * The start, not a test (surefire's default run leaves it out): launches MainActivity in
 * Robolectric, its host here, shows the Memory Layout screen, taps the stand-in tag whose UID and
 * blocks come from the file that -Dtag names, and prints the Snackbar's text and the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tag"))))
            if (!line.isBlank() && !line.startsWith("#"))
                lines.add(line.trim());
        byte[][] blocks = new byte[lines.size() - 1][];
        for (int b = 0; b < blocks.length; b++)
            blocks[b] = MainActivityTest.hex(lines.get(b + 1));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainActivityTest.selectTab(activity, 1);
        MainActivityTest.tap(controller, new StandInNlmTag(MainActivityTest.hex(lines.get(0)), blocks));

        System.out.println("Snackbar: " + MainActivityTest.snackbar(activity));
        System.out.println("block   3  2  1  0");
        for (int b = 0; b < 18; b++) {
            StringBuilder row = new StringBuilder(String.format("0x%02X   ", b));
            for (int i = 3; i >= 0; i--) {
                int id = activity.getResources().getIdentifier(String.format("H0X%02X_%d", b, i), "id", activity.getPackageName());
                row.append(String.format("%2s ", ((TextView) activity.findViewById(id)).getText()));
            }
            System.out.println(row);
        }
    }
}
