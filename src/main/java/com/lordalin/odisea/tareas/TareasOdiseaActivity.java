/*
 * Task list screen. Once the cipher is ready it starts CargarTareasTask; a tap starts
 * EjecutarTareaTask and a long press EliminarTareaTask, each given the row position as text.
 * obtenerTareas is the blocking fetch, and its result is never empty.
 */
package com.lordalin.odisea.tareas;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.odisea.R;
import com.lordalin.odisea.odiseaTools.OdiseaActivity;
import com.lordalin.odisea.preference.Preferences;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TareasOdiseaActivity extends OdiseaActivity {

	ListView listViewTareas;
	TareasAdapter adapter;
	TextView txtFechaUltimaActualizacion;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.tareas );
		adapter = new TareasAdapter( this, new ArrayList<Tarea>() );
		listViewTareas = findViewById( R.id.listViewListadoTareas );
		listViewTareas.setAdapter( adapter );
		listViewTareas.setOnItemClickListener( ( parent, view, position, id ) ->
			new EjecutarTareaTask( this ).execute( String.valueOf( position ) ) );
		listViewTareas.setOnItemLongClickListener( ( parent, view, position, id ) -> {
			new EliminarTareaTask( this ).execute( String.valueOf( position ) );
			// Returning true consumes the long press, so no click is delivered for the same touch.
			return true;
		} );
		prepararCifrador();
	}

	@Override
	protected void onReady() {
		new CargarTareasTask( this ).execute();
	}

	/**
	 * Posts an empty JSON object with the saved pair and parses a JSON array of objects that have
	 * codigo and texto. A 401 leaves as AuthenticationException. Any other failure, including a
	 * missing key, is recorded with setError and rethrown as IllegalStateException.
	 */
	public ArrayList<Tarea> obtenerTareas() throws AuthenticationException {
		ArrayList<Tarea> tareas = new ArrayList<Tarea>();
		limpiarError();
		try {
			HttpResponse resp = enviarPeticion( Preferences.getUsuario( this ), Preferences.getPassword( this ),
				getUrlServidor() + getString( R.string.servletListaTareas ), new JSONObject() );
			int status = resp.getStatusLine().getStatusCode();
			if ( status == HttpStatus.SC_UNAUTHORIZED ) {
				throw new AuthenticationException( "Usuario no v\u00e1lido" );
			} else if ( status != HttpStatus.SC_OK ) {
				// This is thrown inside the try, so the catch below turns it into
				// IllegalStateException as well.
				throw new IOException( status + " - " + resp.getStatusLine().getReasonPhrase() );
			}
			JSONArray lista = new JSONArray( EntityUtils.toString( resp.getEntity(), "UTF-8" ) );
			for ( int i = 0; i < lista.length(); i++ ) {
				JSONObject tarea = lista.getJSONObject( i );
				tareas.add( new Tarea( tarea.getString( "codigo" ), tarea.getString( "texto" ) ) );
			}
		} catch ( IOException | JSONException e ) {
			setError( e );
			throw new IllegalStateException( e );
		}
		// For example, an answer of [] gives one row with the sin_tareas text and a null code.
		if ( tareas.isEmpty() ) {
			tareas.add( crearTareaVacia() );
		}
		return tareas;
	}

	public void cerrarSesion() {
		// Closes this screen's client; requests through it fail afterwards.
		cerrarStream( httpClient );
	}

	public Tarea crearTareaVacia() {
		return new Tarea( null, getString( R.string.sin_tareas ) );
	}

	public String getUrlServidor() {
		return Preferences.getUrlServidor( this );
	}
}
