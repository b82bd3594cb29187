/*
 * Static helpers over the app's default SharedPreferences: the saved login pair, the server base
 * URL, and version text from the package and the platform.
 */
package com.lordalin.odisea.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lordalin.odisea.R;

public class Preferences {

	/**
	 * Public, and the tests write the server URL through this key directly.
	 */
	public static final String URL_SERVIDOR = "urlServidor";

	private static SharedPreferences getPreferences( Context context ) {
		return PreferenceManager.getDefaultSharedPreferences( context );
	}

	public static String getBav( Context context ) {
		try {
			return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			return "";
		}
	}

	public static String getBpl( Context context ) {
		return Build.VERSION.RELEASE;
	}

	public static String getUsuario( Context context ) {
		return getPreferences( context ).getString( "usuario", null );
	}

	/**
	 * Returns null when nothing has been saved, or after borrarCredenciales.
	 */
	public static String getPassword( Context context ) {
		return getPreferences( context ).getString( "password", null );
	}

	public static void guardarCredenciales( Context context, String usuario, String password ) {
		// apply writes to disk later, but readers in this process see the new values at once.
		getPreferences( context ).edit().putString( "usuario", usuario ).putString( "password", password ).apply();
	}

	public static void borrarCredenciales( Context context ) {
		getPreferences( context ).edit().remove( "usuario" ).remove( "password" ).apply();
	}

	public static String getUrlServidor( Context context ) {
		// Falls back to the urlServidor string resource when nothing is stored. Paths are appended
		// to this value directly, so the slash between them has to come from one side.
		return getPreferences( context ).getString( URL_SERVIDOR, context.getString( R.string.urlServidor ) );
	}
}
