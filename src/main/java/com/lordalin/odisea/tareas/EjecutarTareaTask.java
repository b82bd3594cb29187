/*
 * Opens a task picked from the list in another screen, then removes that task from the list.
 * executeInBackground reads the row index from the first argument, looks the item up in the
 * activity's adapter and keeps it in the tarea field. openTarea starts OdiseaToolsActivity with a
 * data URI carrying the encrypted task code as key, the bav and bpl preferences, and an encrypted
 * request URL as uodt. showExecuteResult then removes that same item from the adapter, adding a
 * placeholder when the list becomes empty, and dismisses the dialog shown in onPreExecute.
 */
package com.lordalin.odisea.tareas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lordalin.odisea.R;
import com.lordalin.odisea.cifrado.Cifrador;
import com.lordalin.odisea.odiseaTools.OdiseaToolsActivity;
import com.lordalin.odisea.preference.Preferences;

public class EjecutarTareaTask extends AsyncTask<String, Void, String> {

	final TareasOdiseaActivity activity;
	private ProgressDialog progressDialog;
	Tarea tarea;

	public EjecutarTareaTask( TareasOdiseaActivity activity ) {
		super();
		this.activity = activity;
		progressDialog = new ProgressDialog( this.activity );
	}

	private void openTarea( Tarea tarea ) {
		Intent intent = new Intent( activity.getBaseContext(), OdiseaToolsActivity.class );
		StringBuffer paramsBuffer = new StringBuffer();
		// The code is encrypted with the activity's cifrador and then passed through
		// Cifrador.codificar. The same key goes into the query string and also at the end of the
		// request URL.
		String key = Cifrador.codificar( activity.cifrador.cifrar( tarea.getCodigo() ) );
		paramsBuffer.append( "?key=" + key ).
			append( "&bav=" + Preferences.getBav( activity ) ).
			append( "&bpl=" + Preferences.getBpl( activity ) );
		String url = activity.getUrlServidor() + activity.getString( R.string.servletUrlPeticionFichero ) + key;
		paramsBuffer.append( "&uodt=" + Cifrador.codificar( activity.cifrador.cifrar( url ) ) );
		intent.setData( Uri.parse( "droidln://widget/OdisetaTools.aodt" +  paramsBuffer.toString() ) );
		// The plain task code travels as an extra next to the encrypted copy in the URI.
		intent.putExtra( "codigoTarea",tarea.getCodigo() );
		activity.startActivity( intent );

	}

	protected String executeInBackground( String... args ) {
		try {
			
			// args[0] must be the adapter position as a decimal string. A non-number or an
			// out-of-range index is caught and logged, and nothing is opened.
			tarea = activity.adapter.tareas.get( Integer.parseInt( args[ 0 ] ) );
			openTarea( tarea );
			
		} catch ( Exception e ) {
			Log.e("ODTools", "Error al ejecutar tarea en background", e);
		} catch ( Throwable t ) {
			
		}
		return null;
	}

	protected void showExecuteResult( String response ) {
		TareasAdapter adapter = activity.adapter;
		// Runs whether or not opening the task succeeded.
		adapter.tareas.remove( tarea );
		if ( adapter.tareas.size() == 0 ) {
			// Keeps at least one row in the list by inserting the activity's empty placeholder
			// once the last task is removed.
			adapter.tareas.add( activity.crearTareaVacia() );
		}
		adapter.notifyDataSetChanged();
		progressDialog.dismiss();		
	}

	protected String doInBackground( String... args ) {
		return executeInBackground( args );
	}

	@Override
	protected void onPreExecute() {
		try {
			
			progressDialog.setTitle( activity.getResources().getString( R.string.tareas_pendientes_title ) );
			progressDialog.setMessage( activity.getResources().getString( R.string.cargando_label ) );
			progressDialog.show();
		} catch(Resources.NotFoundException e) {
			Log.e("ODTools", "Error al ejecutar tarea", e);
		}
	}

	@Override
	protected void onPostExecute( String response ) {
		showExecuteResult( response );
	}

}
