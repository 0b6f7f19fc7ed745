package com.belvozo.cre.agedperfect.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvozo.cre.agedperfect.NLM001X.Block;
import com.belvozo.cre.agedperfect.NLM001X.Memory;
import com.belvozo.cre.agedperfect.R;
import com.nightonke.jellytogglebutton.JellyToggleButton;
import com.warkiz.widget.IndicatorSeekBar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.nfc.StandInNlmTag;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String NLM0011_UID = "0102030405B805E0";
    static final String NLM0010_UID = "0102030405B005E0";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The last memory read stays in a static field between tests.
        Field mem = MainActivity.class.getDeclaredField("mem");
        mem.setAccessible(true);
        mem.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Taps the tag on the activity in front and waits for its worker and the messages it sent. */
    static void tap(ActivityController<MainActivity> controller, StandInNlmTag tag) throws Exception {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.getTag()));
        controller.get().nfcPool.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tag whose block b holds the bytes b*16+0 .. b*16+3. */
    static StandInNlmTag tag(String uid, int blockCount) {
        byte[][] blocks = new byte[blockCount][4];
        for (int b = 0; b < blockCount; b++)
            for (int i = 0; i < 4; i++)
                blocks[b][i] = (byte) (b * 16 + i);
        return new StandInNlmTag(hex(uid), blocks);
    }

    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(MainActivity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private IndicatorSeekBar seekbar(int id) {
        return (IndicatorSeekBar) activity.findViewById(id);
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void untickReadOnly() {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(R.id.action_read_only));
    }

    @Test
    public void startsOnQuickSettingsAndSwitchesScreens() {
        assertTrue(activity.getSupportActionBar().isShowing());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(FragmentQuickSettings.TITLE, tabs.getTabAt(0).getText());
        assertEquals(FragmentMemoryLayout.TITLE, tabs.getTabAt(1).getText());
        assertTrue(activity.currentFragment instanceof FragmentQuickSettings);
        assertTrue(activity.findViewById(R.id.seekbar_frequency).isShown());

        selectTab(activity, 1);
        assertTrue(activity.currentFragment instanceof FragmentMemoryLayout);
        assertEquals(FragmentMemoryLayout.NO_DATA, text(R.id.H0X00_0));
        selectTab(activity, 0);
        assertTrue(activity.currentFragment instanceof FragmentQuickSettings);
    }

    @Test
    public void dispatchesTagsWhileInFrontAndIgnoresForeignOnes() throws Exception {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        selectTab(activity, 1);

        tap(controller, tag("0102030405060708", 18));
        assertNull(snackbar(activity));
        assertEquals(FragmentMemoryLayout.NO_DATA, text(R.id.H0X00_0));

        controller.pause();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void memoryLayoutShowsTheBytesRead() throws Exception {
        selectTab(activity, 1);
        tap(controller, tag(NLM0011_UID, 18));
        assertEquals("Detected NLM0011", snackbar(activity));
        assertEquals("00", text(R.id.H0X00_0));
        assertEquals("21", text(R.id.H0X02_1));
        assertEquals("B3", text(R.id.H0X0B_3));
        assertEquals(FragmentMemoryLayout.NO_DATA, text(R.id.H0X0F_2));
        assertEquals("10", text(R.id.H0X11_0));
        assertEquals(0, optionsMenu().size());

        tap(controller, tag(NLM0010_UID, 18));
        assertEquals("FF", text(R.id.H0X00_0));
        assertEquals("FF", text(R.id.H0X00_1));
        assertEquals("02", text(R.id.H0X00_2));
        assertEquals("FF", text(R.id.H0X01_3));
        assertEquals("FF", text(R.id.H0X02_0));
        assertEquals("30", text(R.id.H0X03_0));
    }

    @Test
    public void quickSettingsShowsTheSettingsRead() throws Exception {
        Memory memory = new Memory();
        for (int b = 0; b < 18; b++)
            memory.setRegister(new Block(b, 0));
        int freqReg = Memory.frequencyToFreqReg(20000);
        memory.writePwmFrequency(freqReg);
        memory.writeMonotony(Memory.Monotony.FALLING);
        memory.writeDutyCycleIMax(Memory.dutyCycleToDutyCycleReg(30, freqReg));
        memory.writeOperatingTime(102.5);
        memory.writeOnOffCount(7);
        for (int i = 0; i < 8; i++) {
            memory.writeCloTime(i, 15 - i);
            memory.writeCloDutyCycle(i, Memory.percentToCloDutyCycleReg(5 * i, Memory.Monotony.FALLING));
        }
        byte[][] blocks = new byte[18][];
        for (int b = 0; b < 18; b++)
            blocks[b] = memory.getRegister(b).getData();
        tap(controller, new StandInNlmTag(hex(NLM0011_UID), blocks));

        assertEquals("Detected NLM0011", snackbar(activity));
        assertEquals("102.50", text(R.id.edittext_operatinghours));
        assertEquals("7", text(R.id.edittext_onoffcount));
        assertEquals(20, seekbar(R.id.seekbar_frequency).getProgress());
        assertEquals("PWM frequency: 20 kHz", text(R.id.textview_frequency));
        assertEquals(30, seekbar(R.id.seekbar_dutycycle).getProgress());
        assertEquals("I-max duty cycle: 30 %", text(R.id.textview_dutycycle));
        assertTrue(((JellyToggleButton) activity.findViewById(R.id.toggleButton_monotony)).isChecked());
        assertEquals(13, ((Spinner) activity.findViewById(R.id.spinner_operatinghours_t2)).getSelectedItemPosition());
        assertEquals("\u2259" + 13 * 8192 + "h", text(R.id.tv_operatinghours_t2));
        assertEquals(10, seekbar(R.id.seekbar_dutycycle_t2).getProgress());
        assertEquals("10% ", text(R.id.textview_dutycycle_t2));
        assertEquals(35, seekbar(R.id.seekbar_dutycycle_t7).getProgress());
        assertFalse(activity.findViewById(R.id.seekbar_dutycycle_t7).isEnabled());
    }

    @Test
    public void quickSettingsWritesTheEnteredValues() throws Exception {
        untickReadOnly();
        assertTrue(activity.findViewById(R.id.edittext_operatinghours).isEnabled());
        ((EditText) activity.findViewById(R.id.edittext_operatinghours)).setText("12");
        ((EditText) activity.findViewById(R.id.edittext_onoffcount)).setText("34");
        seekbar(R.id.seekbar_frequency).setProgress(2);
        seekbar(R.id.seekbar_dutycycle).setProgress(40);
        activity.findViewById(R.id.toggleButton_monotony).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_operatinghours_t3)).setSelection(9);
        StandInNlmTag tag = tag(NLM0011_UID, 18);
        tap(controller, tag);

        assertEquals("Operation succeeded", snackbar(activity));
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Memory written = new Memory();
        for (int b = 0; b < 18; b++)
            written.setRegister(new Block(b, tag.getBlock(b)));
        assertEquals(12.0, written.readOperatingTime(), 0);
        assertEquals(34, written.readOnOffCount());
        assertEquals(13560, written.readPwmFrequency());
        assertEquals(5424, written.readDutyCycleIMax());
        assertEquals(Memory.Monotony.FALLING, written.readMonotony());
        assertEquals(9, written.readCloTime(3));
        assertEquals(35, Memory.cloDutyCycleRegToPercent(written.readCloDutyCycle(2), Memory.Monotony.FALLING));
        assertEquals(0xF0, tag.getBlock(15)[0] & 0xFF);

        selectTab(activity, 1);
        assertEquals("22", text(R.id.H0X09_2));
        assertEquals(FragmentMemoryLayout.NO_DATA, text(R.id.H0X0F_0));
    }

    @Test
    public void failedReadShowsFailure() throws Exception {
        selectTab(activity, 1);
        tap(controller, tag(NLM0011_UID, 12));
        assertEquals("Operation failed", snackbar(activity));
        assertEquals(FragmentMemoryLayout.NO_DATA, text(R.id.H0X00_0));
    }

    @Test
    public void editingUpdatesTheLabels() {
        untickReadOnly();
        seekbar(R.id.seekbar_frequency).setProgress(42);
        assertEquals("PWM frequency: 42 kHz", text(R.id.textview_frequency));
        seekbar(R.id.seekbar_dutycycle).setProgress(25);
        assertEquals("I-max duty cycle: 25 %", text(R.id.textview_dutycycle));
        ((Spinner) activity.findViewById(R.id.spinner_operatinghours_t1)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u2259" + 3 * 8192 + "h", text(R.id.tv_operatinghours_t1));

        IndicatorSeekBar row0 = seekbar(R.id.seekbar_dutycycle_t0);
        long now = SystemClock.uptimeMillis();
        row0.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row0.getWidth() - 1, 5, 0));
        row0.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, row0.getWidth() - 1, 5, 0));
        assertEquals(100, row0.getProgress());
        assertEquals("100% ", text(R.id.textview_dutycycle_t0));

        View toggle = activity.findViewById(R.id.toggleButton_monotony);
        toggle.performClick();
        assertEquals(35, seekbar(R.id.seekbar_dutycycle_t2).getProgress());
        assertEquals("35% ", text(R.id.textview_dutycycle_t2));
        toggle.performClick();
        assertEquals(64, seekbar(R.id.seekbar_dutycycle_t2).getProgress());
        assertEquals("64% ", text(R.id.textview_dutycycle_t2));

        EditText hours = (EditText) activity.findViewById(R.id.edittext_operatinghours);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        hours.requestFocus();
        imm.showSoftInput(hours, 0);
        activity.findViewById(R.id.edittext_onoffcount).requestFocus();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Menu menu = optionsMenu();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.add(Menu.NONE, 1, Menu.NONE, "other"));
        assertEquals("Unknown action", ShadowToast.getTextOfLatestToast());
    }
}
