/*
 * Covers small pieces the screens rely on: the player seek dialog's message, HandlerWrapper's
 * release, ThreadUtil.isInMainThread, the application class and the folder preference's default
 * summary. Handlers in these tests deliver to mCallback, which keeps copies of the messages in
 * mReceived for the assertions.
 */
package com.dalnonix.commentmoviecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.widget.NumberPicker;

import com.dalnonix.commentmoviecast.util.FileUtil;
import com.dalnonix.commentmoviecast.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SupportTest {
	private final List<Message> mReceived = new ArrayList<>();
	private final Handler.Callback mCallback = msg -> {
		// Message.obtain(msg) copies the message because Android recycles it once dispatch
		// returns, which would clear the fields the assertions read.
		mReceived.add(Message.obtain(msg));
		return true;
	};

	@Test
	public void seekDialogSendsTotalSeconds() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayerSeekDialog dialog = new PlayerSeekDialog(activity);
		dialog.setHandler(new HandlerWrapper(mCallback));
		dialog.show();
		((NumberPicker) dialog.findViewById(R.id.numpicker_player_seek_minutes)).setValue(2);
		((NumberPicker) dialog.findViewById(R.id.numpicker_player_seek_second)).setValue(30);
		dialog.findViewById(R.id.button_ok).performClick();
		ServerFixture.idle();
		assertEquals(1, mReceived.size());
		assertEquals(HandlerWrapper.MSG_ID_PLAYER_SEEK, mReceived.get(0).what);
		// 2 minutes and 30 seconds are sent as 2 × 60 + 30 = 150 seconds.
		assertEquals(150, mReceived.get(0).getData().getInt(PlayerSeekDialog.KEY_SEEK));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void handlerWrapperDropsMessagesAfterRelease() {
		HandlerWrapper handler = new HandlerWrapper(mCallback);
		handler.sendEmptyMessage(3);
		ServerFixture.idle();
		// Message 3 was delivered before release; message 4, sent after it, must never reach the
		// callback.
		handler.release();
		handler.sendEmptyMessage(4);
		ServerFixture.idle();
		assertEquals(1, mReceived.size());
		assertEquals(3, mReceived.get(0).what);
	}

	@Test
	public void isInMainThreadOnlyOnTheMainThread() throws Exception {
		assertTrue(ThreadUtil.isInMainThread());
		// Starts at true so the check passes only if the other thread actually stored false.
		final AtomicBoolean other = new AtomicBoolean(true);
		Thread thread = new Thread(() -> other.set(ThreadUtil.isInMainThread()));
		thread.start();
		thread.join();
		assertFalse(other.get());
	}

	@Test
	public void applicationIsComApplication() {
		assertEquals(ComApplication.class, RuntimeEnvironment.getApplication().getClass());
	}

	@Test
	public void folderPreferenceDefaultsToWorkDir() {
		// No folder has been saved in this test, so the summary shows the default, the work
		// folder.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference folder = activity.findPreference("filer_default_path");
		assertEquals(FileUtil.getWorkDir(activity), folder.getSummary().toString());
	}
}
