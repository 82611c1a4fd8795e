/*
 * Lets the user reach MainActivity only after entering a PIN, when the PIN option is enabled in
 * the default shared preferences. onCreate makes the window fullscreen and then checks
 * permissions. Because hasNeededPermissions returns true, it goes straight to
 * checkPinIfNecessaryAndDOBasicStuff. The permission path instead shows an explanation dialog,
 * sends a request, and the result either resumes the PIN check or finishes the activity. With the
 * PIN option enabled, a PIN layout checks input on an Enter release or a button tap. A match
 * starts MainActivity, and wrong entries are counted toward a warning dialog.
 */
package pl.pelmebex.PrimaGO2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationActivity extends Activity
{

	private static final String FIRST_START_AFTER_UPDATE = "isFirstStartAfterUpdate";

	/**
	 * Counts consecutive wrong PIN entries. It is reset each time the PIN screen is set up and
	 * whenever the warning dialog is shown.
	 */
	private int mIncorrectPinInputCount;

	private boolean mDoesNotHavePermissions;
	private static final int REQUEST_CODE_PERMISSIONS = 1;
	private final String[] PERMISSIONS_NEEDED ={};

	/**
	 * Holds the permissions that askPermissions requests. It must exist before
	 * hasNeededPermissions runs, because that method clears it.
	 */
	private List<String> mPermissionsNotGranted;
	/**
	 * Kept so that onPause can find this dialog and dismiss it.
	 */
	private AlertDialog permissionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before any setContentView, so the title bar is
		// removed here first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Created before hasNeededPermissions, which clears this list without a null check.
		mPermissionsNotGranted = new ArrayList<String>();

		if( !hasNeededPermissions () )
		{
			mDoesNotHavePermissions = true;
			permissionExplanationDialog();
		}
		else
		{
			checkPinIfNecessaryAndDOBasicStuff();
		}
	}

	private void checkPinIfNecessaryAndDOBasicStuff()
	{
		mIncorrectPinInputCount = 0;
		// Final so the anonymous listeners below can capture it. It is null when no PIN was ever
		// stored.
		final String mCorrectPin = PreferenceManager.getDefaultSharedPreferences(this).getString("Authentication_pin", null);
		// When this flag is false or missing, no PIN screen is built and the user goes directly to
		// MainActivity.
		boolean isUsePin = PreferenceManager.getDefaultSharedPreferences (this).getBoolean("Authentication",false);

		if( isUsePin )
		{
			// The theme and window features are set again before setContentView, which they must
			// precede to take effect.
			setTheme(R.style.AppTheme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.activity_authentication);

			final InputMethodManager mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			final EditText pinET = findViewById(R.id.pinET);
			pinET.requestFocus();
			// Numeric password input gives a digit keyboard and masks what is typed.
			pinET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

			pinET.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Both branches return false, which leaves the key to the EditText's normal
					// handling. An Enter press comes as a down and an up event; only the up one
					// checks the PIN, so a press counts once.
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
					{
						// Appending "" turns the Editable into a String for the comparison.
						checkIfPinIsCorrect(pinET,mCorrectPin,pinET.getText()+"",mInputManager,v);
						return false;
					}
					else
					{
						return false;
					}
				}
			});

			findViewById(R.id.pinBUTTON).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					checkIfPinIsCorrect(pinET,mCorrectPin,pinET.getText()+"",mInputManager,v);
				}
			});
		}
		else
		{
			startMainActivity();
		}
	}

	public void startMainActivity()
	{
		// Finishing first keeps this screen off the back stack, so Back from MainActivity does not
		// return to the PIN prompt. startActivity still runs, because finish only schedules the
		// destruction.
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	public void checkIfPinIsCorrect(EditText pinET,String mCorrectPin,String pin,InputMethodManager mInputMgr, View v)
	{
		// For digit-only input, equalsIgnoreCase matches exactly like equals.
		if(mCorrectPin.equalsIgnoreCase(pin))
		{
			// The keyboard is closed using the window token of the view that triggered the check,
			// either the EditText or the button.
			mInputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			startMainActivity();
		}
		else
		{
			// Trace from 0: wrong entries one to four raise the count to 1, 2, 3, 4 and clear the
			// field silently. The fifth sees 4, shows the warning and resets to 0, so the dialog
			// appears on every fifth consecutive miss.
			if(mIncorrectPinInputCount <= 3)
			{
				mIncorrectPinInputCount ++;
				pinET.setText("");
			}
			else
			{
				pinET.setText("");
				mIncorrectPinInputCount = 0;
				messageDialog(getResources().getString(R.string.authentication_pins_dont_match));
			}
		}
	}

	/**
	 * Shows a one-button dialog with the hint string as its title and s as its message. OK only
	 * dismisses it.
	 */
	protected void messageDialog (String s )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.authentication_hint));
		builder.setMessage(s);

		builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}


	private void permissionExplanationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.permissions_explanation_dialog));
		builder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				askPermissions();
			}
		});
		// Not cancellable, so Back or an outside touch cannot close it. Only OK closes it, and OK
		// goes on to request permissions.
		builder.setCancelable(false);

		permissionDialog = builder.create();
		permissionDialog.show();
	}

	/**
	 * Dismisses the explanation dialog only if it is showing, and then finishes the activity.
	 * Leaving the app during the explanation therefore ends this screen.
	 */
	private void hidePermissionExplanationDialog()
	{
		if( permissionDialog != null )
		{
			if( permissionDialog.isShowing() )
			{
				permissionDialog.dismiss();
				this.finish();
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Run before super.onPause so the dialog is dismissed while the activity is still active.
		hidePermissionExplanationDialog();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Proceeds only for this request code, and only if at least two results came back with the
		// first two granted. Any other outcome, including empty arrays from a cancelled request,
		// finishes the activity.
		if( requestCode == REQUEST_CODE_PERMISSIONS )
		{
			// If request is cancelled, the result arrays are empty.
			if( ( grantResults.length > 1 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) && ( grantResults[1] == PackageManager.PERMISSION_GRANTED ) )
			{
				checkPinIfNecessaryAndDOBasicStuff();
			}
			else
			{
				AuthenticationActivity.this.finish ();
			}
		}
	}

	private void askPermissions()
	{
		// toArray with a zero-length array returns a new array sized to the list.
		ActivityCompat.requestPermissions(this,mPermissionsNotGranted.toArray(new String[0]),REQUEST_CODE_PERMISSIONS);
	}

	private boolean hasNeededPermissions()
	{
		// Cleared so a repeated check does not keep stale entries.
		mPermissionsNotGranted.clear();

		// No runtime permissions are checked; always reported as granted.
		return( true );
	}
}
