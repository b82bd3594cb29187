/*
 * Asks for a listed task to be deleted and removes it from the list only when the reply reports
 * success. deleteInBackground turns the row index in the first argument into the tarea field.
 * sendDeleteRequest builds the same kind of URI used to open a task (encrypted key, bav, bpl and
 * an encrypted uodt URL), opens it through the activity and reads the reply as text. The outcome
 * is kept in the deleted field, which showDeleteResult checks on the UI thread before changing the
 * adapter. The progress dialog from onPreExecute is dismissed either way.
 */
package com.lordalin.odisea.tareas;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lordalin.odisea.R;
import com.lordalin.odisea.cifrado.Cifrador;
import com.lordalin.odisea.preference.Preferences;

import java.io.IOException;
import java.io.InputStream;

public class EliminarTareaTask extends AsyncTask<String, Void, String> {

	final TareasOdiseaActivity activity;
	private ProgressDialog progressDialog;
	boolean deleted;
	Tarea tarea;

	public EliminarTareaTask( TareasOdiseaActivity activity ) {
		super();		
		this.activity = activity;
		progressDialog = new ProgressDialog( this.activity );
		// Stays false unless sendDeleteRequest returns true, so any failure leaves the list as it
		// was.
		deleted = false;
	}

	private boolean sendDeleteRequest( Tarea tarea ) throws IOException {
		StringBuffer paramsBuffer = new StringBuffer();
		String key = Cifrador.codificar( activity.cifrador.cifrar( tarea.getCodigo() ) );
		paramsBuffer.append( "?key=" + key ).
			append( "&bav=" + Preferences.getBav( activity ) ).
			append( "&bpl=" + Preferences.getBpl( activity ) );
		String url = activity.getUrlServidor() + activity.getString( R.string.servletUrlPeticionFichero ) + key;
		paramsBuffer.append( "&uodt=" + Cifrador.codificar( activity.cifrador.cifrar( url ) ) );
		// The URI is opened through the activity rather than started as a screen, so its reply can
		// be read here.
		InputStream deleteResponse = activity.abrirUri( Uri.parse( "droidln://widget/OdisetaTools.aodt" +  paramsBuffer.toString() ) );
		String deleteResult = activity.leerRespuesta( deleteResponse );

		// A null reply, or one that starts with ERROR, counts as failure; any other text counts as
		// success.
		return ( deleteResult != null && ! deleteResult.startsWith( "ERROR" ) );
	}

	protected String deleteInBackground( String... args ) {
		try {
			
			// args[0] is the adapter position as a decimal string. A bad index is caught and
			// logged, and deleted stays false.
			tarea = activity.adapter.tareas.get( Integer.parseInt( args[ 0 ] ) );
			deleted = sendDeleteRequest( tarea );
			
		} catch ( Exception e ) {
			Log.e("ODTools", "Error al eliminar tarea en background", e);
		} catch ( Throwable t ) {
			
		}
		return null;
	}

	protected void showDeleteResult( String response ) {
		TareasAdapter adapter = activity.adapter;
		if ( deleted ) {
			adapter.tareas.remove( tarea );
			// When the last task is gone, a placeholder from crearTareaVacia is added so the list
			// never ends up empty.
			if ( adapter.tareas.size() == 0 ) {
				adapter.tareas.add( activity.crearTareaVacia() );
			}
		}
		adapter.notifyDataSetChanged();
		progressDialog.dismiss();		
	}

	protected String doInBackground( String... args ) {
		return deleteInBackground( args );
	}

	@Override
	protected void onPreExecute() {
		try {
			
			progressDialog.setTitle( activity.getResources().getString( R.string.tareas_pendientes_title ) );
			progressDialog.setMessage( activity.getResources().getString( R.string.eliminando_label ) );
			progressDialog.show();
			
		} catch(Resources.NotFoundException e) {
			Log.e("ODTools", "Error al eliminar tarea", e);
		}
	}

	@Override
	protected void onPostExecute( String response ) {
		showDeleteResult( response );
	}

}
