package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app from its launcher activity as a user would, waits for the panel
 * stand-in's answers, and after each test ends the app as a process end would (activities
 * paused and destroyed, the singletons dropped).
 */
public class AppDriver extends ExternalResource
{
	/** Each pairing names a new panel: the stand-in keeps its panels for the whole test run. */
	private static int sNextPairCode = 100000001;

	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<MainActivity> main;
	private boolean mMainResumed;

	@Override
	protected void before()
	{
		MainActivity.mCurrentPartition = PARTITIONS.PARTITION_1;
		MainActivity.mCurrentStateExpired = true;
	}

	@Override
	protected void after()
	{
		if (main != null)
		{
			if (mMainResumed)
				main.pause();
			main.stop().destroy();
		}
		idle();
		MultiDevEngine.getInstance(app).close();
		StateMgr.getInstance(app).close();
		DataBase.getInstance(app).close();
	}

	/** The main screen goes to the background (the engine stops listening to the panels). */
	public void pauseMain()
	{
		main.pause();
		mMainResumed = false;
	}

	public static synchronized String newPairCode()
	{
		return Integer.toString(sNextPairCode++);
	}

	public void setPin(String pin)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(SettingsActivity.PREF_AUTHENTICATION, true)
				.putString(SettingsActivity.PREF_AUTHENTICATION_PIN, pin).apply();
	}

	/** Opens the launcher activity; returns it, or MainActivity when it went on to it. */
	public Activity launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
		MainActivity next = startedMain();
		return next != null ? next : auth;
	}

	/** Builds the MainActivity that an activity has just started, if any. */
	public MainActivity startedMain()
	{
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			return null;
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		mMainResumed = true;
		layout();
		return main.get();
	}

	/** Starts the app with the PIN off; returns the main screen. */
	public MainActivity start()
	{
		Activity a = launch();
		assertEquals(MainActivity.class, a.getClass());
		return (MainActivity) a;
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the app's clock on (timers of the engine and the screens). */
	public void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until cond holds: the stand-in answers on its own thread. Then it lets
	 * the screen take what the answer's callbacks post to it, and lays the screen out.
	 */
	public void waitFor(String what, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
			sleep(10);
		}
		sleep(50);
		layout();
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Runs the screen's pending layout passes (they come with the next frames). */
	public void layout()
	{
		advance(100);
	}

	public void click(int id)
	{
		View v = main.get().findViewById(id);
		assertNotNull(v);
		v.performClick();
		idle();
	}

	/** The name of the drawable that an ImageView of the main screen shows. */
	public String drawableOf(int viewId)
	{
		ImageView v = (ImageView) main.get().findViewById(viewId);
		return app.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	public AlertDialog dialog()
	{
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String title(AlertDialog d)
	{
		return "" + shadowOf(d).getTitle();
	}

	/** Checks the title of the dialog on top, taps its OK and sees it open settings; returns the settings screen. */
	public SettingsActivity okOpensSettings(int titleId)
	{
		AlertDialog d = dialog();
		assertEquals(app.getString(titleId), title(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return startedSettings();
	}

	/** Types text into the edit field of the topmost dialog that has one, and taps its OK button. */
	public void typeAndOk(String text)
	{
		idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			Dialog d = shown.get(i);
			EditText field = d.isShowing() ? findEditText(d.getWindow().getDecorView()) : null;
			if (field != null)
			{
				field.setText(text);
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				return;
			}
		}
		fail("no dialog to type into");
	}

	private static EditText findEditText(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Taps the settings button (bt4); the main screen goes to the background. */
	public SettingsActivity openSettings()
	{
		click(R.id.bt4);
		return startedSettings();
	}

	/** Builds the settings screen that the main screen has just started for its result. */
	public SettingsActivity startedSettings()
	{
		idle();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(app).clearNextStartedActivities();
		main.pause().stop();
		mMainResumed = false;
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		idle();
		return s;
	}

	/** Leaves settings (Back, unless it finished itself); the main screen gets its result and resumes. */
	public void closeSettings(SettingsActivity s)
	{
		if (!s.isFinishing())
			s.onBackPressed();
		idle();
		shadowOf(main.get()).receiveResult(new Intent(app, SettingsActivity.class),
				shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		main.restart().start().resume();
		mMainResumed = true;
		idle();
	}

	/** Taps a preference in the settings list, as a user does. */
	public void clickPreference(SettingsActivity s, String key)
	{
		Preference pref = s.findPreference(key);
		ListView list = s.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
			{
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		fail("no preference " + key);
	}

	/** Adds a system through settings (name, user code, pair code) and waits until it is stored. */
	public int addSystem(String name, String pairCode)
	{
		SettingsActivity s = openSettings();
		clickPreference(s, SettingsActivity.ADD_NEW_SYSTEM);
		typeAndOk(name);
		typeAndOk("1234");
		typeAndOk(pairCode);
		closeSettings(s);
		final int hwId = Integer.parseInt(pairCode);
		waitFor("the system stored", () -> name.equals(DataBase.getInstance(app).getDevNameByHwId(Integer.toHexString(hwId)))
				&& !MainActivity.mCurrentStateExpired);
		return hwId;
	}
}
