/*
 * End-to-end tests of the task screen against the local server, seeded with tasks T1 and T2. Each
 * activity is built with setup so that onPostCreate starts the load, and every step waits for the
 * progress dialog of the task it started.
 */
package com.lordalin.odisea.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lordalin.odisea.PruebaOdisea;
import com.lordalin.odisea.R;
import com.lordalin.odisea.login.LoginOdiseaActivity;
import com.lordalin.odisea.odiseaTools.OdiseaToolsActivity;
import com.lordalin.odisea.preference.Preferences;
import com.lordalin.odisea.tester.TesterActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith( RobolectricTestRunner.class )
public class TareasOdiseaActivityTest {

	HttpServer servidor;

	@Before
	public void iniciar() throws Exception {
		servidor = PruebaOdisea.iniciarServidor( "T1|Revisar caldera|Calle Mayor 3", "T2|Cambiar filtro" );
	}

	@After
	public void parar() {
		servidor.stop( 0 );
	}

	private TareasOdiseaActivity cargar( Intent intent ) throws Exception {
		TareasOdiseaActivity activity = Robolectric.buildActivity( TareasOdiseaActivity.class, intent ).setup().get();
		PruebaOdisea.esperarTarea();
		return activity;
	}

	private void eliminar( TareasOdiseaActivity activity ) throws Exception {
		// Long-presses row 0 with no row view; the listener reads only the position.
		activity.listViewTareas.getOnItemLongClickListener().onItemLongClick( activity.listViewTareas, null, 0, 0 );
		PruebaOdisea.esperarTarea();
	}

	@Test
	public void inicioDeSesionCargaLasTareas() throws Exception {
		LoginOdiseaActivity login = Robolectric.setupActivity( LoginOdiseaActivity.class );
		// Stored credentials are cleared first, so the load can only succeed with the ones typed
		// in.
		Preferences.borrarCredenciales( login );
		( ( TextView ) login.findViewById( R.id.txtUsuario ) ).setText( "obrero" );
		( ( TextView ) login.findViewById( R.id.txtPassword ) ).setText( "secreto" );
		login.findViewById( R.id.entrar ).performClick();

		TareasOdiseaActivity activity = cargar( shadowOf( login ).getNextStartedActivity() );

		// Rows show each task's second field, in the order the server was given them.
		assertEquals( "[Revisar caldera, Cambiar filtro]", activity.adapter.tareas.toString() );
		assertTrue( activity.txtFechaUltimaActualizacion.getText().length() > 0 );
	}

	@Test
	public void credencialesRechazadasLlevanAlLogin() throws Exception {
		// The server expects secreto, so the list request gets a 401. The test then expects the
		// screen to finish, login to open and the saved user to be gone.
		Preferences.guardarCredenciales( RuntimeEnvironment.getApplication(), "obrero", "mala" );

		TareasOdiseaActivity activity = cargar( null );

		assertTrue( activity.isFinishing() );
		assertEquals( LoginOdiseaActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
		assertNull( Preferences.getUsuario( activity ) );
	}

	@Test
	public void abrirTareaMuestraSuDocumento() throws Exception {
		TareasOdiseaActivity activity = cargar( null );

		// Opening row 0 takes T1 off the list. The started intent is then replayed in
		// OdiseaToolsActivity, which must reach TesterActivity with T1's document.
		activity.listViewTareas.performItemClick( null, 0, 0 );
		PruebaOdisea.esperarTarea();
		assertEquals( "[Cambiar filtro]", activity.adapter.tareas.toString() );

		Intent abrir = shadowOf( activity ).getNextStartedActivity();
		OdiseaToolsActivity tools = Robolectric.buildActivity( OdiseaToolsActivity.class, abrir ).setup().get();
		PruebaOdisea.esperar( tools::isFinishing );
		Intent tester = shadowOf( tools ).getNextStartedActivity();
		assertEquals( TesterActivity.class.getName(), tester.getComponent().getClassName() );
		assertTrue( tester.getStringExtra( "fichero" ).contains( "<idTicket>T1</idTicket><linea1>Revisar caldera</linea1>" ) );

		// The server gives each document once: the second time it answers ERROR
		OdiseaToolsActivity otra = Robolectric.buildActivity( OdiseaToolsActivity.class, abrir ).setup().get();
		PruebaOdisea.esperar( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
		assertTrue( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString().startsWith( "ERROR" ) );
		assertNull( shadowOf( otra ).getNextStartedActivity() );
	}

	@Test
	public void eliminarTareaSoloSiElServidorLaQuita() throws Exception {
		TareasOdiseaActivity activity = cargar( null );
		// Two screens load the same two tasks, so the second still shows both after the first has
		// removed them.
		TareasOdiseaActivity otra = cargar( null );

		eliminar( activity );
		assertEquals( "[Cambiar filtro]", activity.adapter.tareas.toString() );
		eliminar( activity );
		// With both tasks gone, only the placeholder row remains.
		assertEquals( "[" + activity.getString( R.string.sin_tareas ) + "]", activity.adapter.tareas.toString() );

		// The server no longer has it: it answers ERROR and the task stays
		eliminar( otra );
		assertEquals( "[Revisar caldera, Cambiar filtro]", otra.adapter.tareas.toString() );

		new CargarTareasTask( otra ).execute();
		// The main looper is not idled during the sleep, so the result can't be applied yet, even
		// if the request has finished.
		Thread.sleep( 500 );
		// The list changes on the UI thread only, when the task ends
		assertEquals( 2, otra.adapter.getCount() );
		PruebaOdisea.esperarTarea();
		// The server now holds no tasks, so the reload gives the single placeholder row.
		assertEquals( 1, otra.adapter.getCount() );
	}
}
