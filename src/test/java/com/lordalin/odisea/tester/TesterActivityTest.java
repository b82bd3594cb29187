/*
 * Tests the signature screen with documents built in the test. A long enough stroke on the gesture
 * overlay enables accept. Accepting posts the signature to the server's respuesta path, which
 * writes it to the temp folder as firma-<ticket>.png.
 */
package com.lordalin.odisea.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lordalin.odisea.PruebaOdisea;
import com.lordalin.odisea.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith( RobolectricTestRunner.class )
public class TesterActivityTest {

	HttpServer servidor;

	@Before
	public void iniciar() throws Exception {
		// No tasks are needed; the server is used only for its respuesta path.
		servidor = PruebaOdisea.iniciarServidor();
	}

	@After
	public void parar() {
		servidor.stop( 0 );
	}

	private TesterActivity abrir( String fichero ) {
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), TesterActivity.class ).putExtra( "fichero", fichero );
		return Robolectric.buildActivity( TesterActivity.class, intent ).setup().get();
	}

	private String documento( String password ) {
		// Builds one line, the credentials and a reply URL on the test server. Any password other
		// than secreto is refused there with a 401.
		return "<odiseaTools><idTicket>T9</idTicket><linea1>Revisar caldera</linea1><usuario>obrero</usuario><password>" + password
			+ "</password><urlRespuesta>http://localhost:" + servidor.getAddress().getPort() + "/respuesta</urlRespuesta></odiseaTools>";
	}

	/**
	 * Draws one stroke from (20,20) in ten moves over 110 ms, scaled by paso. Paso 2 ends at
	 * (80,60), a 60 by 40 shift. Paso 10 ends at (320,220), still inside the 400 by 400 layout.
	 */
	private void trazar( GestureOverlayView overlay, int paso ) {
		overlay.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0 ) );
		for ( int i = 1; i <= 10; i++ ) {
			overlay.dispatchTouchEvent( MotionEvent.obtain( 0, i * 10, MotionEvent.ACTION_MOVE, 20 + i * 3 * paso, 20 + i * 2 * paso, 0 ) );
		}
		overlay.dispatchTouchEvent( MotionEvent.obtain( 0, 110, MotionEvent.ACTION_UP, 20 + 30 * paso, 20 + 20 * paso, 0 ) );
	}

	private void firmarYAceptar( TesterActivity activity ) throws Exception {
		View aceptar = activity.findViewById( R.id.aceptar );
		assertFalse( aceptar.isEnabled() );
		GestureOverlayView overlay = activity.findViewById( R.id.gestures_overlay );
		overlay.layout( 0, 0, 400, 400 );
		// A stroke shorter than the minimum is wiped and can't be accepted
		trazar( overlay, 2 );
		assertFalse( aceptar.isEnabled() );
		trazar( overlay, 10 );
		assertTrue( aceptar.isEnabled() );
		aceptar.performClick();
		PruebaOdisea.esperarTarea();
	}

	@Test
	public void firmaYEnviaLaFirma() throws Exception {
		File png = new File( System.getProperty( "java.io.tmpdir" ), "firma-T9.png" );
		// Removes any earlier file, so the check below can only read one written by this run.
		png.delete();
		TesterActivity activity = abrir( documento( "secreto" ) );
		assertEquals( View.VISIBLE, activity.findViewById( R.id.infoLinea_1 ).getVisibility() );
		// The document has only linea1, so the second line stays hidden.
		assertEquals( View.GONE, activity.findViewById( R.id.infoLinea_2 ).getVisibility() );

		firmarYAceptar( activity );

		assertTrue( activity.isFinishing() );
		byte[] datos = Files.readAllBytes( png.toPath() );
		// A PNG file begins with one non-ASCII byte followed by the letters PNG.
		assertEquals( "PNG", new String( datos, 1, 3, "US-ASCII" ) );
	}

	@Test
	public void envioRechazadoMuestraElError() throws Exception {
		TesterActivity activity = abrir( documento( "mala" ) );
		// Nothing drawn: rendering fails and the screen stays
		activity.addFirma( null );
		PruebaOdisea.esperarTarea();
		assertFalse( activity.isFinishing() );

		firmarYAceptar( activity );

		assertFalse( activity.isFinishing() );
		// With password mala the server answers 401, so the screen stays and its dialog is titled
		// errorEnviarFirma.
		assertEquals( activity.getString( R.string.errorEnviarFirma ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle() );
	}

	@Test
	public void documentoErroneoTerminaLaPantalla() {
		TesterActivity activity = abrir( "no es xml" );
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( activity.getString( R.string.errorEntrada ), shadowOf( aviso ).getTitle() );

		aviso.dismiss();
		// Dialog dismissal is delivered through the main looper, so the screen is finishing only
		// after the looper is idled.
		shadowOf( Looper.getMainLooper() ).idle();

		assertTrue( activity.isFinishing() );
	}
}
