/*
 * Runs as a short-lived activity that reads the stored remaining count from each copy, reconciles
 * the copies, and finishes with RESULT_OK when the count is above zero and RESULT_CANCELED
 * otherwise. The three exists methods fill the static check and version fields as a side effect.
 * getMinCheck and the version comparison then read those fields, so the exists calls must come
 * first. checkMinus later lowers every copy by one on a background thread. Any exception leaves
 * the activity open with RESULT_ERROR and an error dialog that can mail a built-up report.
 */
package com.alvinor.parisiti.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.UserDictionary;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps the remaining demo count in three places: the user dictionary,
 * the shared preferences and a file on external storage.
 */
public class Check extends Activity
{

	private static final String VERSION2_KEY = "version2Key";
	private static final String CHECK2_KEY = "check2Key";
	public static final String PARIS_ITI_PREFS = "ParisItiPrefs";

	public static final int CHECK_REQUEST_CODE = 0;
	public static final int RESULT_ERROR = 2;
	/**
	 * Both the starting count and the cap: onCreate resets any stored count above it back to this
	 * value.
	 */
	private static final int DEMO_BN = 10;
	/**
	 * After an app upgrade, a count below this is raised to this value.
	 */
	private static final int UPGRADE_RETRY = 2;
	private static final int DEFAULT_VERSION = 1;
	private static final String PARIS_ITI = "ParisIti";
	private static final String PARIS = "Paris";
	private static final String contactWhere = "name = 'ParisIti'";
	private static final String wordWhere = UserDictionary.Words.WORD + " = '" + PARIS_ITI + "'";
	private static final String wordWhere2 = UserDictionary.Words.WORD + " = '" + PARIS + "'";
	/**
	 * These statics hold what the exists methods last read, and start at defaults that do not
	 * lower the minimum when a copy is missing.
	 */
	private static int check1 = DEMO_BN;
	private static int version1 = DEFAULT_VERSION;
	private static int check2 = DEMO_BN;
	private static int version2 = DEFAULT_VERSION;
	private static int check3 = DEMO_BN;
	private static int version3 = DEFAULT_VERSION;
	/**
	 * Zero means the version code is not loaded yet; getVersion fills it once and caches it.
	 */
	private static int currentVersion = 0;

	private static final String FILEPATH = "/sdcard/";
	private static final String FILENAME = "thumb";

	private static final int ERROR_DIALOG = 0;
	private String errorReport = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{

			// Must run before getMinCheck and getMaxVersion, which read the static fields these
			// calls load.
			boolean check1Exists = check1Exists(this);
			boolean check2Exists = check2Exists(this);
			boolean check3Exists = check3Exists(this);

			int check = DEMO_BN;
			// First run: no copy exists, so each one is created with the full count.
			if (!check1Exists && !check2Exists && !check3Exists)
			{
				createCheck1(this, DEMO_BN);
				createCheck2(this, DEMO_BN);
				createCheck3(this, DEMO_BN);
				check = DEMO_BN;
			}
			else
			{
				// The result is discarded; the call only makes sure currentVersion is loaded
				// before the upgrade comparison below reads the field directly.
				getVersion(this);
				// Missing copies count as DEMO_BN, so only present ones can lower the result:
				// dictionary 7, prefs missing, file 5 gives min(7, 10, 5) = 5.
				check = getMinCheck(this, Boolean.valueOf(check1Exists), Boolean.valueOf(check2Exists), Boolean.valueOf(check3Exists));
				int maxVersion = getMaxVersion(version1, version2, version3);
				if (check > DEMO_BN)
				{
					check = DEMO_BN;
					if (!check1Exists)
					{
						createCheck1(this, check);
					}
					else
					{
						setCheck1(this, check);
					}
					if (!check2Exists)
					{
						createCheck2(this, check);
					}
					else
					{
						setCheck2(this, check);
					}
					if (!check3Exists)
					{
						createCheck3(this, check);
					}
					else
					{
						setCheck3(this, check);
					}
				}
				else if (maxVersion < currentVersion && check < UPGRADE_RETRY)
				{
					// Example: stored versions 3, 3 and 3, current version 4, count 0; the count
					// becomes 2 and is written everywhere, so the result is OK.
					check = UPGRADE_RETRY;

					if (!check1Exists)
					{
						createCheck1(this, check);
					}
					else
					{
						setCheck1(this, check);
					}
					if (!check2Exists)
					{
						createCheck2(this, check);
					}
					else
					{
						setCheck2(this, check);
					}
					if (!check3Exists)
					{
						createCheck3(this, check);
					}
					else
					{
						setCheck3(this, check);
					}
				}
				else
				{
					// Otherwise present copies keep their own values, even if higher, and only
					// missing ones are rebuilt with the minimum.
					if (!check1Exists)
					{
						createCheck1(this, check);
					}
					if (!check2Exists)
					{
						createCheck2(this, check);
					}
					if (!check3Exists)
					{
						createCheck3(this, check);
					}
				}
			}

			if (check > 0)
			{
				this.setResult(RESULT_OK);
			}
			else
			{
				this.setResult(RESULT_CANCELED);
			}
			this.finish();
		}
		catch (Exception ex)
		{
			// No finish here; the dialog buttons close the activity.
			Log.e("Check", ex.getMessage(), ex);
			this.setResult(RESULT_ERROR);
			generateBugReport(ex);
			this.showDialog(ERROR_DIALOG);
		}

	}

	/**
	 * Scans every dictionary word, comparing case-insensitively. The count word's frequency goes
	 * to check1 and the version word's frequency to version1. Returns true if either word is
	 * found, and false with a log when the cursor is null or empty.
	 */
	private static boolean check1Exists(Context ctx)
	{
		boolean toReturn = false;

		Cursor userDic = ctx.getContentResolver().query(UserDictionary.Words.CONTENT_URI, null, null, null, null);
		if (userDic != null && userDic.moveToFirst())
		{

			do
			{
				String name = userDic.getString(userDic.getColumnIndexOrThrow(UserDictionary.Words.WORD));
				if (PARIS_ITI.equalsIgnoreCase(name))
				{
					check1 = userDic.getInt(userDic.getColumnIndexOrThrow(UserDictionary.Words.FREQUENCY));
					toReturn = true;
				}
				if (PARIS.equalsIgnoreCase(name))
				{
					version1 = userDic.getInt(userDic.getColumnIndexOrThrow(UserDictionary.Words.FREQUENCY));
					toReturn = true;
				}
			}
			while (userDic.moveToNext());
			userDic.close();
		}
		else
		{
			Log.e("Check", "UserDictionary could not be retrieved");
			if (userDic != null)
			{
				userDic.close();
			}
		}
		return toReturn;
	}

	/**
	 * Stores the count and the app version code as the frequencies of two words. Exceptions are
	 * logged and swallowed, so callers never see a failed write.
	 */
	private static void createCheck1(Context ctx, int check)
	{
		try
		{
			UserDictionary.Words.addWord(ctx, PARIS_ITI, check, UserDictionary.Words.LOCALE_TYPE_ALL);
			int version = getVersion(ctx).intValue();
			UserDictionary.Words.addWord(ctx, PARIS, version, UserDictionary.Words.LOCALE_TYPE_ALL);
		}
		catch (IllegalArgumentException e)
		{
			Log.e("Check", "IllegalArgumentException", e);
		}
		catch (Exception e)
		{
			Log.e("Check", "Exception", e);
		}
	}

	private static int getCheck1()
	{
		return check1;
	}

	/**
	 * Clamps negatives to 0, removes the rows matching each word, then re-adds both words through
	 * createCheck1. Each query only tests whether a row matches; the delete removes all rows
	 * matching the selection.
	 */
	private static void setCheck1(Context ctx, int check)
	{
		if (check < 0)
		{
			check = 0;
		}

		Cursor userDic = ctx.getContentResolver().query(UserDictionary.Words.CONTENT_URI, null, wordWhere, null, null);
		if (userDic != null && userDic.moveToFirst())
		{

			do
			{
				ctx.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, wordWhere, null);
			}
			while (userDic.moveToNext());
			userDic.close();
		}
		else
		{
			Log.e("Check", "UserDictionary could not be retrieved");
			if (userDic != null)
			{
				userDic.close();
			}
		}

		Cursor userDic2 = ctx.getContentResolver().query(UserDictionary.Words.CONTENT_URI, null, wordWhere2, null, null);
		if (userDic2 != null && userDic2.moveToFirst())
		{

			do
			{
				ctx.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, wordWhere2, null);
			}
			while (userDic2.moveToNext());
			userDic2.close();
		}
		else
		{
			Log.e("Check", "UserDictionary could not be retrieved");
			if (userDic2 != null)
			{
				userDic2.close();
			}
		}
		createCheck1(ctx, check);
	}

	/**
	 * A stored -1, the default when the key is absent, means missing; the fields then fall back to
	 * DEMO_BN and DEFAULT_VERSION.
	 */
	private static boolean check2Exists(Context ctx)
	{
		boolean exists = false;
		SharedPreferences settings = ctx.getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
		if (settings != null)
		{
			check2 = settings.getInt(CHECK2_KEY, -1);
			version2 = settings.getInt(VERSION2_KEY, DEFAULT_VERSION);
			if (check2 == -1)
			{
				exists = false;
				check2 = DEMO_BN;
				version2 = DEFAULT_VERSION;
			}
			else
			{
				exists = true;
			}
		}
		return exists;
	}

	private static void createCheck2(Context ctx, int check)
	{
		SharedPreferences settings = ctx.getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
		int version = getVersion(ctx).intValue();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CHECK2_KEY, check);
		editor.putInt(VERSION2_KEY, version);

		// commit writes synchronously, so a later read in the same process sees the new values.
		editor.commit();
	}

	/**
	 * Same as createCheck2 except that a negative count is clamped to 0 first.
	 */
	private static void setCheck2(Context ctx, int check)
	{
		if (check < 0)
		{
			check = 0;
		}

		int version = getVersion(ctx).intValue();

		SharedPreferences settings = ctx.getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CHECK2_KEY, check);
		editor.putInt(VERSION2_KEY, version);

		editor.commit();
	}

	private static int getCheck2(Context ctx)
	{
		return check2;
	}

	/**
	 * The file's first byte is the count and its second the version. An empty file counts as
	 * missing. With a single byte, the second read returns -1, so version3 becomes -1. Any
	 * exception also yields false.
	 */
	private static boolean check3Exists(Context ctx)
	{
		boolean exists = false;
		try
		{
			File file = new File(Environment.getExternalStorageDirectory(), FILENAME);
			if (file.exists())
			{
				if (file.length() <= 0)
				{
					exists = false;
				}
				else
				{
					FileInputStream in = new FileInputStream(file);
					check3 = in.read();
					version3 = in.read();

					in.close();
					exists = true;
				}
			}
			else
			{
				exists = false;
			}
		}
		catch (Exception ex)
		{
			Log.e("Check", ex.getMessage(), ex);
			exists = false;
		}
		return exists;

	}

	/**
	 * write(int) keeps only the low 8 bits, so values are stored modulo 256: a version code of 300
	 * reads back as 44.
	 */
	private static void createCheck3(Context ctx, int check)
	{
		int version = getVersion(ctx).intValue();
		try
		{

			File file = new File(Environment.getExternalStorageDirectory(), FILENAME);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);

			fos.write(check);
			fos.write(version);
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			Log.e("Check", e.getMessage(), e);
		}
	}

	private static int getCheck3()
	{
		return check3;
	}

	/**
	 * Deletes any old file and rewrites it; a negative count becomes 0.
	 */
	private static void setCheck3(Context ctx, int check)
	{
		if (check < 0)
		{
			check = 0;
		}

		try
		{

			File file = new File(Environment.getExternalStorageDirectory(), FILENAME);
			if (file.exists())
			{
				file.delete();
			}
			createCheck3(ctx, check);
		}
		catch (Exception e)
		{
			Log.e("Check", e.getMessage(), e);
		}
	}

	/**
	 * A null flag triggers a fresh read of that copy. The local counts shadow the statics and stay
	 * DEMO_BN for missing copies.
	 */
	public static int getMinCheck(Context ctx, Boolean check1Exists, Boolean check2Exists, Boolean check3Exists)
	{
		int check1 = DEMO_BN;
		int check2 = DEMO_BN;
		int check3 = DEMO_BN;
		if (check1Exists == null)
		{
			check1Exists = Boolean.valueOf(check1Exists(ctx));
		}
		if (check2Exists == null)
		{
			check2Exists = Boolean.valueOf(check2Exists(ctx));
		}
		if (check3Exists == null)
		{
			check3Exists = Boolean.valueOf(check3Exists(ctx));
		}

		if (check1Exists)
		{
			check1 = getCheck1();
		}
		if (check2Exists)
		{
			check2 = getCheck2(ctx);
		}
		if (check3Exists)
		{
			check3 = getCheck3();
		}
		int tempCheck = Math.min(check1, check2);
		return Math.min(tempCheck, check3);
	}

	/**
	 * Reads the count from the preferences only, then writes that value minus one to all three
	 * copies. For example, a stored 3 sets every copy to 2, and 0 gives -1, which is clamped to 0.
	 * The writes run on a new thread, so the method returns before they finish.
	 */
	public static void checkMinus(Context ctx)
	{
		final int check = getCheck(ctx);
		final Context finalCtx = ctx;
		Log.d("Check", "check: " + check);
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				setCheck1(finalCtx, check - 1);
				setCheck2(finalCtx, check - 1);
				setCheck3(finalCtx, check - 1);
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{

		case ERROR_DIALOG:
			result = new AlertDialog.Builder(this).setTitle(R.string.unexpectedErrorMsg).setMessage(R.string.sendBugMessage).setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Check.this.finish();
				}
			}).setNegativeButton(getString(R.string.sendButton), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String body = "";
					if (errorReport != null && !"".equals(errorReport))
					{
						body = errorReport;
					}
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
					{ "bugreport@mail.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BugReport");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(emailIntent, "Email"));
					Check.this.finish();
				}

			}).create();
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * On any lookup failure the version is fixed at 1 and, being nonzero, is never looked up
	 * again.
	 */
	private static Integer getVersion(Context ctx)
	{
		if (currentVersion == 0)
		{
			PackageManager manager = ctx.getPackageManager();
			try
			{
				PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
				int versionCode = info.versionCode;
				Log.i("Check", "VersionCode: " + versionCode);
				currentVersion = versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e("Check", e.getMessage(), e);
				currentVersion = 1;
			}
			catch (Exception e)
			{
				Log.e("Check", e.getMessage(), e);
				currentVersion = 1;
			}
		}
		return currentVersion;
	}

	private static int getMaxVersion(int version1, int version2, int version3)
	{
		int tempVersion = Math.max(version1, version2);
		return Math.max(tempVersion, version3);
	}

	/**
	 * Defaults to DEMO_BN when the key is absent and also refreshes the static check2.
	 */
	public static int getCheck(Context ctx)
	{
		int result = DEMO_BN;
		SharedPreferences settings = ctx.getSharedPreferences(PARIS_ITI_PREFS, Context.MODE_PRIVATE);
		if (settings != null)
		{
			result = settings.getInt(CHECK2_KEY, DEMO_BN);
			check2 = result;
		}
		return result;
	}

	@SuppressWarnings("unused")
	private void generateBugReport(String extra)
	{
		addVersionBugReport();
		errorReport = errorReport + extra + "\n";
	}

	/**
	 * Appends the version, then the exception class, message, cause and one line per stack frame.
	 * Calls add to the existing report rather than replacing it.
	 */
	private void generateBugReport(Throwable t)
	{
		addVersionBugReport();
		errorReport = errorReport + t.getClass() + "\n";
		errorReport = errorReport + "Msg: " + t.getMessage() + "\n";
		errorReport = errorReport + "Cause: " + t.getCause() + "\n";
		for (StackTraceElement elem : t.getStackTrace())
		{
			errorReport = errorReport + elem.toString() + "\n";
		}
	}

	/**
	 * If the package lookup fails, the failure is logged and no version line is added.
	 */
	private void addVersionBugReport()
	{
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			int versionCode = info.versionCode;
			errorReport = errorReport + "Version: " + versionCode + "\n";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("Check", e.getMessage(), e);
		}
		catch (Exception e)
		{
			Log.e("Check", e.getMessage(), e);
		}
	}
}
