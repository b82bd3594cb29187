/*
 * Loads the pending-task list off the UI thread and then refreshes the activity's list adapter.
 * onPreExecute shows a progress dialog, and doInBackground hands off to loadInBackground, which
 * fetches the items through the activity into the tareas field. onPostExecute calls
 * showLoadResult, which stamps the update time, shows any error the activity holds, copies the
 * fetched items into the adapter and dismisses the dialog. The tareas field is the only state
 * passed from the background step to the UI step. An authentication failure sends the user back to
 * the login screen instead.
 */
package com.lordalin.odisea.tareas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.lordalin.odisea.R;
import com.lordalin.odisea.login.LoginOdiseaActivity;
import com.lordalin.odisea.preference.Preferences;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.auth.AuthenticationException;

public class CargarTareasTask extends AsyncTask<String, Void, String> {
	final TareasOdiseaActivity activity;
	private ProgressDialog progressDialog;
	/**
	 * Starts empty, so when loading fails showLoadResult sees an empty list and leaves the
	 * adapter's items untouched.
	 */
	private ArrayList tareas;
	
	public CargarTareasTask( TareasOdiseaActivity activity ) {
		super();
		this.activity = activity;
		progressDialog = new ProgressDialog( this.activity );
		this.tareas = new ArrayList();
	}
	
	private void loadTareas() {
		try {
			
			tareas = activity.obtenerTareas();
			activity.listViewTareas = activity.findViewById( R.id.listViewListadoTareas );
			
		} catch( AuthenticationException ex ) {
			// On an authentication failure the session is closed, the stored credentials are
			// erased, the login screen is started and this activity finishes; tareas is left as it
			// was.
			activity.cerrarSesion();
			Preferences.borrarCredenciales( activity );
			Intent i = new Intent( activity.getBaseContext(), LoginOdiseaActivity.class );
			activity.startActivity( i );
			activity.finish();
		}
	}
	protected String loadInBackground( String... args ) {
		try {
			loadTareas();			
		} catch ( Exception e ) {
			// Load errors are ignored; the list keeps its previous content
		} catch ( Throwable t ) {
			
		}
		
		// Always null; the loaded items travel to the UI step through the tareas field instead.
		return null;
	}
		
	protected void showLoadResult( String response ) {
		activity.txtFechaUltimaActualizacion = activity.findViewById( R.id.txtFechaUltimaActualizacion );	
		activity.txtFechaUltimaActualizacion.setText( new Date().toLocaleString() );
		
		if ( activity.getError() != null ) {
			activity.mostrarAviso( activity.getString( R.string.tareas_pendientes_title ), activity.getError().getMessage() );
		}
		
		// Only a non-empty result replaces the adapter's items. An empty one keeps the old list,
		// but the adapter is still notified below.
		if ( ! tareas.isEmpty() ) {
			activity.adapter.tareas.clear();
			activity.adapter.tareas.addAll( tareas );
		}
		activity.adapter.notifyDataSetChanged();
		progressDialog.dismiss();		
	}
	
	@Override
	protected String doInBackground( String... args ) {
		return loadInBackground( args );
	}
	
	@Override
	protected void onPreExecute() {
		try {
			
			progressDialog.setTitle( activity.getResources().getString( R.string.tareas_pendientes_title ) );
			progressDialog.setMessage( activity.getResources().getString( R.string.cargando_label ) );
			progressDialog.show();
			
		} catch(Resources.NotFoundException e) {
			Log.e("ODTools", "Error al actualizar lista de tareas", e);
		}
	}
	
	@Override
	protected void onPostExecute( String response ) {
		showLoadResult( response );
	}
}
