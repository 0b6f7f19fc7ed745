/*
 * Base of MainActivity: sets the main layout, whose tabs switch between the Quick Settings and
 * Memory Layout screens, and keeps the one on screen in currentFragment. While the activity is in
 * front, NFC foreground dispatch brings each tapped tag to onNewIntent, which hands it to onNewTag.
 * The workers run one at a time on nfcPool.
 */
package com.belvozo.cre.agedperfect.gui;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;

import com.belvozo.cre.agedperfect.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class IActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener
{
	private static final long VIBRATION_MS = 200;

	protected IFragment currentFragment;
	protected final ExecutorService nfcPool = Executors.newSingleThreadExecutor();

	private NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Adding the first tab selects it, so onTabSelected shows Quick Settings on start.
		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.addOnTabSelectedListener(this);
		tabs.addTab(tabs.newTab().setText(FragmentQuickSettings.TITLE));
		tabs.addTab(tabs.newTab().setText(FragmentMemoryLayout.TITLE));

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(nfcAdapter != null)
		{
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(nfcAdapter != null)
		{
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(tag != null)
		{
			onNewTag(tag);
		}
	}

	abstract void onNewTag(Tag tag);

	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		currentFragment = (tab.getPosition() == 0 ? new FragmentQuickSettings() : new FragmentMemoryLayout());
		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
		// unused
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
		// unused
	}

	/**
	 * A short vibration, given after a write.
	 */
	public void vibrate()
	{
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
	}
}
