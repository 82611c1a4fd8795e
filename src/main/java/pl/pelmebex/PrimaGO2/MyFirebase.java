package pl.pelmebex.PrimaGO2;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Gives the push token that Firebase holds for this app instance; null while it has none.
 */
public class MyFirebase
{
	public String getDevToken()
	{
		return FirebaseInstanceId.getInstance().getToken();
	}
}
