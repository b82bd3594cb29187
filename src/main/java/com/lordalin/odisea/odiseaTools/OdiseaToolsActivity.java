/*
 * Reads the document named by the encrypted link in the intent data on a worker thread. It then
 * hands the text to TesterActivity as the fichero extra, or shows an error dialog that ends the
 * screen.
 */
package com.lordalin.odisea.odiseaTools;

import android.content.Intent;
import android.os.Bundle;

import com.lordalin.odisea.R;
import com.lordalin.odisea.tester.TesterActivity;

public class OdiseaToolsActivity extends OdiseaActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		prepararCifrador();
	}

	@Override
	protected void onReady() {
		new Thread( () -> {
			String fichero;
			try {
				fichero = leerRespuesta( abrirUri( getIntent().getData() ) );
			} catch ( Exception e ) {
				fichero = "ERROR " + e.getMessage();
			}
			String respuesta = fichero;
			runOnUiThread( () -> {
				// Only the prefix is checked, so a caught exception and a server body such as
				// "ERROR: tarea desconocida" take the same dialog path.
				if ( respuesta.startsWith( "ERROR" ) ) {
					mostrarError( getString( R.string.errorEntrada ), respuesta, true );
				} else {
					startActivity( new Intent( this, TesterActivity.class ).putExtra( "fichero", respuesta ) );
					finish();
				}
			} );
		} ).start();
	}
}
