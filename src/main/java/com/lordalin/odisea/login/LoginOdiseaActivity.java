/*
 * Login screen: entrar stores the typed user and password, then replaces itself with the task
 * list, which reads them back from Preferences.
 */
package com.lordalin.odisea.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordalin.odisea.R;
import com.lordalin.odisea.preference.Preferences;
import com.lordalin.odisea.tareas.TareasOdiseaActivity;

public class LoginOdiseaActivity extends Activity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.login );
	}

	private String getTexto( int id ) {
		return ( ( TextView ) findViewById( id ) ).getText().toString();
	}

	/**
	 * The pair is saved before the next screen starts, because its requests read it from
	 * preferences. finish drops this screen from the back stack.
	 */
	public void entrar( View view ) {
		Preferences.guardarCredenciales( this, getTexto( R.id.txtUsuario ), getTexto( R.id.txtPassword ) );
		startActivity( new Intent( this, TareasOdiseaActivity.class ) );
		finish();
	}
}
