/*
 * Routes each new NFC tag to a worker and passes the memory read or written back to the UI. The
 * worker depends on the fragment on screen: the memory-layout worker reads, and the quick-settings
 * worker writes unless that fragment is read-only. Results arrive through IWorker.NfcListener, are
 * cached in a static field shared with the fragments, and reach the UI thread through Handlers.
 */
package com.belvozo.cre.agedperfect.gui;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.WindowManager;

import com.belvozo.cre.agedperfect.ISO15693.NfcIso15693Tag;
import com.belvozo.cre.agedperfect.NLM001X.Memory;
import com.belvozo.cre.agedperfect.R;
import com.belvozo.cre.agedperfect.worker.IWorker;
import com.belvozo.cre.agedperfect.worker.NfcWorker_MemoryLayout;
import com.belvozo.cre.agedperfect.worker.NfcWorker_QuickSettings;

public class MainActivity extends IActivity implements IWorker.NfcListener
{
	/**
	 * Static so FragmentQuickSettings can prefill from it through getMem; null until the first
	 * read or write.
	 */
	private static Memory mem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Shows the given message in a Snackbar.
	 */
	public void showSnackbar(String message)
	{
		Snackbar.make(findViewById(R.id.main), message, Snackbar.LENGTH_LONG).show();
	}


	@Override
	void onNewTag(Tag tag)
	{
		// Nothing runs when setTag rejects the tag.
		if(NfcIso15693Tag.getInstance().setTag(tag))
		{
			if(currentFragment instanceof FragmentMemoryLayout)
			{
				nfcPool.execute(new NfcWorker_MemoryLayout(this));
			}
			else if(currentFragment instanceof FragmentQuickSettings)
			{
				if(((FragmentQuickSettings) currentFragment).readOnly())
				{
					nfcPool.execute(new NfcWorker_MemoryLayout(this));
				}
				else
				{
					nfcPool.execute(new NfcWorker_QuickSettings(this, (FragmentQuickSettings) currentFragment));
				}
			}
		}
	}

	@Override
	public void onTagDisconnected()
	{
		onTagDisconnectedHandler.sendEmptyMessage(0);
	}

	private final Handler onTagDisconnectedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			showSnackbar(getResources().getString(R.string.nfc_op_failed));
		}
	};

	@Override
	public void onReadMemory(Memory mem)
	{
		// The handler reads this static field, so it must be set before the message is posted.
		MainActivity.mem = mem;
		onReadMemoryHandler.sendEmptyMessage(0);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * views even when the listener is called from the nfcPool worker.
	 */
	private final Handler onReadMemoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			currentFragment.setMemoryContent(mem);
			showSnackbar("Detected " + NfcIso15693Tag.getInstance().getVersion());
		}
	};

	@Override
	public void onWriteMemory(Memory mem)
	{
		MainActivity.mem = mem;
		onWriteMemoryHandler.sendEmptyMessage(0);
	}

	private final Handler onWriteMemoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			vibrate();
			showSnackbar(getResources().getString(R.string.nfc_op_ok));
		}
	};


	public static Memory getMem()
	{
		return MainActivity.mem;
	}
}
