/*
 * Test helpers. They start the local server with the given tasks and point the app at it. They
 * also poll, while letting the main looper run, until the work behind a progress dialog has ended.
 */
package com.lordalin.odisea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.lordalin.odisea.preference.Preferences;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServidorOdisea;

public class PruebaOdisea {

	public static final String CLAVE = "00112233445566778899aabbccddeeff0123456789abcdef";

	// Starts the server replacement; the app gets its signing certificate, the server's address and the credentials
	public static HttpServer iniciarServidor( String... tareas ) throws IOException {
		String[] args = new String[ 4 + tareas.length ];
		// Port 0 lets the system pick a free port, which is read back below. The app's signature
		// is set to CLAVE, the server's own key text, so both sides derive the same key and IV.
		System.arraycopy( new String[] { "0", "obrero", "secreto", CLAVE }, 0, args, 0, 4 );
		System.arraycopy( tareas, 0, args, 4, tareas.length );
		HttpServer servidor = ServidorOdisea.iniciar( args );
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app.getPackageManager() ).getInternalMutablePackageInfo( app.getPackageName() ).signatures = new Signature[] { new Signature( CLAVE ) };
		PreferenceManager.getDefaultSharedPreferences( app ).edit()
			.putString( Preferences.URL_SERVIDOR, "http://localhost:" + servidor.getAddress().getPort() + "/" ).commit();
		Preferences.guardarCredenciales( app, "obrero", "secreto" );
		return servidor;
	}

	public static void esperar( BooleanSupplier condicion ) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 seconds. On timeout it just returns, and the
		// caller's asserts fail. Idling the main looper runs posted UI work such as task results.
		for ( int i = 0; i < 400 && !condicion.getAsBoolean(); i++ ) {
			Thread.sleep( 25 );
			ShadowLooper.idleMainLooper();
		}
	}

	// Waits for the task that showed the latest progress dialog
	public static void esperarTarea() throws InterruptedException {
		// Read once before waiting. With no dialog shown it is null, and the wait throws
		// NullPointerException.
		Dialog progreso = ShadowDialog.getLatestDialog();
		esperar( () -> !progreso.isShowing() );
	}
}
