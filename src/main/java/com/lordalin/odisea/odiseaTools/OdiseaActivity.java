/*
 * Base for screens that talk to the Odisea server. A subclass's onCreate calls prepararCifrador,
 * which builds a Cifrador from the app's signing-certificate text. onPostCreate then calls onReady
 * only if that worked; otherwise an error dialog ends the screen once it is dismissed. Requests go
 * through enviarPeticion with Basic authentication on this screen's own client, and abrirUri opens
 * encrypted document links.
 */
package com.lordalin.odisea.odiseaTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lordalin.odisea.R;
import com.lordalin.odisea.cifrado.Cifrador;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class OdiseaActivity extends Activity {

	/**
	 * Static, so the key text is read once per process and shared by every screen.
	 */
	protected static String claveApp;
	public Cifrador cifrador;
	// Plain HTTP only: httpclient's SSL socket factory clashes with the platform's own org.apache.http.conn.ssl classes
	protected final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager( new PoolingHttpClientConnectionManager(
		RegistryBuilder.<ConnectionSocketFactory>create().register( "http", PlainConnectionSocketFactory.INSTANCE ).build() ) ).build();
	private Exception error;

	protected abstract void onReady();

	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		// This runs after onCreate, so a subclass that never called prepararCifrador, or whose key
		// text was missing, never gets onReady.
		if ( cifrador != null ) {
			onReady();
		}
	}

	protected String obtenerClave( PackageManager packageManager ) {
		try {
			Signature[] firmas = packageManager.getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES ).signatures;
			// Only the first signature is used. toCharsString gives its bytes as hex text, so the
			// key text is ASCII.
			return ( firmas == null || firmas.length == 0 ) ? null : firmas[ 0 ].toCharsString();
		} catch ( PackageManager.NameNotFoundException e ) {
			return null;
		}
	}

	protected void prepararCifrador() {
		if ( claveApp == null || "".equals( claveApp ) ) {
			claveApp = obtenerClave( getPackageManager() );
		}
		if ( claveApp == null || "".equals( claveApp ) ) {
			mostrarError( getString( R.string.errorEntrada ), getString( R.string.errorMsgEntrada ), true );
		} else {
			// The key is the first 16 characters and the IV the last 16. A key text shorter than
			// 16 characters throws here.
			cifrador = new Cifrador( claveApp.substring( 0, 16 ), claveApp.substring( claveApp.length() - 16 ) );
		}
	}

	protected String getValorTag( Element tag, String nombre ) {
		NodeList nodos = tag.getElementsByTagName( nombre );
		return nodos.getLength() == 0 ? null : nodos.item( 0 ).getTextContent();
	}

	/**
	 * The OK button has no listener and only dismisses the dialog. Finishing is tied to dismissal,
	 * so any way of closing the dialog ends the screen when terminar is true.
	 */
	public void mostrarError( String titulo, String mensaje, boolean terminar ) {
		new AlertDialog.Builder( this ).setTitle( titulo ).setMessage( mensaje )
			.setPositiveButton( android.R.string.ok, null )
			.setOnDismissListener( dialog -> {
				if ( terminar ) {
					finish();
				}
			} ).show();
	}

	public void mostrarAviso( String titulo, String mensaje ) {
		mostrarError( titulo, mensaje, false );
	}

	/**
	 * Sets RESULT_CANCELED only; the caller still has to finish.
	 */
	protected void abortarProceso() {
		setResult( RESULT_CANCELED );
	}

	/**
	 * A null stream is ignored, and a failed close is only logged, so callers never see an
	 * exception.
	 */
	public void cerrarStream( Closeable stream ) {
		try {
			if ( stream != null ) {
				stream.close();
			}
		} catch ( IOException e ) {
			Log.e( "ODTools", "Error al cerrar", e );
		}
	}

	public Exception getError() {
		return error;
	}

	public void setError( Exception error ) {
		this.error = error;
	}

	public void limpiarError() {
		error = null;
	}

	/**
	 * This is a blocking network call, so it must run off the main thread. The header carries
	 * Base64 of usuario:password, where a null user or password becomes the text null. Status
	 * codes are left for the caller to check.
	 */
	public HttpResponse enviarPeticion( String usuario, String password, String url, JSONObject json ) throws IOException {
		HttpPost post = new HttpPost( url );
		post.setHeader( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( usuario + ":" + password ).getBytes( "UTF-8" ) ) );
		post.setEntity( new StringEntity( json.toString(), ContentType.APPLICATION_JSON ) );
		HttpResponse resp = httpClient.execute( post );
		// Read whole, so that the connection goes back to the client
		resp.setEntity( new BufferedHttpEntity( resp.getEntity() ) );
		return resp;
	}

	public InputStream abrirUri( Uri uri ) throws IOException {
		// The query parameter uodt holds URL-safe Base64 of the encrypted URL. If the parameter is
		// missing, decoding null throws NullPointerException. The URL is opened with java.net.URL,
		// not through httpClient.
		String url = cifrador.descifrar( Cifrador.decodificar( uri.getQueryParameter( "uodt" ) ) );
		return new URL( url ).openStream();
	}

	public String leerRespuesta( InputStream stream ) throws IOException {
		// The stream has no declared length or charset, so all of it is read as UTF-8, and
		// EntityUtils closes it when done.
		return EntityUtils.toString( new InputStreamEntity( stream ), "UTF-8" );
	}
}
